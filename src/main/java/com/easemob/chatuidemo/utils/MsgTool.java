/*
 * Fetches older chat messages from the app's server and turns them into chat SDK message objects,
 * and converts between phone numbers and chat account codes. loadOldByType sends a GET request
 * with the message type, the other party, the current user and a time, then passes each JSON
 * element to createMsg. createMsg uses phoneToCode to fill in the sender and, for one-to-one
 * chats, the recipient. phoneToCode and codeToPhone apply inverse arithmetic with the same
 * ENCRYPT_KEY, so a code made by one is turned back by the other.
 */
package com.easemob.chatuidemo.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.rmsa.R;
import com.rennelin.eminview.mobile.rmsa.plugin.HXPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgTool {
    
    /**
     * Added to the number before shifting; codeToPhone subtracts it after shifting back, so both
     * methods must use the same value.
     */
    private static final long ENCRYPT_KEY = 66399688912L;
    
	public static List<EMMessage> loadOldByType(Context context, String type, String username, Long time){
        EminHttpRequest ehr = new EminHttpRequest(context);
        String url = "http://" + context.getString(R.string.server_ip) +
                ":" + context.getString(R.string.server_port) + "/meris/easemob-msg!mobileLoadOldMsgByOther";
        // The data parameter is a JSON-like string in single quotes; time is written bare, so a
        // null time becomes the text null.
        String rtn = ehr.loadString("GET", url, "data={'type':'"+type+"'," +
                "'name':'"+username+"','mine':'"+ HXPlugin.currentUsername+"'," +
                "'time':"+time+"}");
        List<EMMessage> ms = new ArrayList<>();
        // If parsing fails partway, the messages already added are still returned; on a parse
        // failure at the start the list is empty.
        try{
            JSONArray ja = new JSONArray(rtn);
            int len = ja.length();
            for(int i=0;i<len;i++){
            	EMMessage msg = createMsg(ja.getJSONObject(i));
            	if(msg != null)ms.add(msg);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ms;
    }
    
    /**
     * Builds a message from one JSON element with fields type, msg or url, chatType, toCode,
     * fromCode and timestamp; any exception, including a missing field, makes it return null,
     * which the caller skips.
     */
    private static EMMessage createMsg(JSONObject jo){
        try{
        	EMMessage msg = null;
            if("txt".equals(jo.getString("type"))){
                msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
                TextMessageBody body = new TextMessageBody(jo.getString("msg"));
                msg.addBody(body);
            }else if("img".equals(jo.getString("type"))){
                msg = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
                ImageMessageBody body = new ImageMessageBody(new File(jo.getString("url")));
                msg.addBody(body);
            }
            msg.setChatType("chat".equals(jo.getString("chatType")) ? EMMessage.ChatType.Chat : EMMessage.ChatType.GroupChat);
            // Only one-to-one chats convert toCode through phoneToCode; for group chats toCode is
            // used as the group id unchanged.
            msg.setTo(
            		"chat".equals(jo.getString("chatType")) ? phoneToCode(jo.getString("toCode")) : jo.getString("toCode"));
            msg.setFrom(phoneToCode(jo.getString("fromCode")));
            msg.setMsgTime(jo.getLong("timestamp"));
            return msg;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    //转换方式当在转换手机号时
    public static String phoneToCode(String phone){
        // Adding the key and then shifting left by 3 (multiplying by 8) gives the digits after the
        // eminrms_ prefix; a non-numeric phone throws NumberFormatException.
        Long n = Long.parseLong(phone);
        n += ENCRYPT_KEY;
        n <<= 3;
        return "eminrms_"+n.toString();
    }

    //转换方式当在转换删除环信前缀时
    public static String codeToPhone(String code){
        // Only a code containing an underscore is converted, using the digits after the first
        // underscore; any other string is returned as is.
        if(code.indexOf("_")>-1){
            Long n = Long.parseLong(code.split("_")[1]);
            // The right shift by 3 and the subtraction undo phoneToCode in reverse order, which
            // holds while (phone + key) * 8 fits in a long.
            n >>=3;
            n-=ENCRYPT_KEY;
            return String.valueOf(n);
        }else{
            return code;
        }
    }
}
