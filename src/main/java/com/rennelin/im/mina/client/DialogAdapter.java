/*
 * Handles messages from the instant-messaging server on the client side of a MINA session, storing
 * them locally and raising notifications and web-page callbacks. messageReceived first deletes the
 * pending DialogResponse row whose seq the reply carries, then branches on message type. A login
 * reply resends every locally pending message; OFM carries a batch of offline messages and PUSH a
 * simple notice. Every other type is a chat message that is acknowledged, stored through treate
 * and announced through notice. userid is loaded lazily from the User table by messageReceived and
 * read later by notice.
 */
package com.rennelin.im.mina.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rennelin.eminview.mobile.plt.EminApplication;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.plt.EminNoticeService;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.rennelin.eminview.mobile.rmsa.R;
import com.rennelin.eminview.mobile.util.AppLog;
import com.rennelin.im.mina.message.IMDto;
import com.rennelin.im.mina.message.IMResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogAdapter extends IoHandlerAdapter
{

	private Context context = null;
	private Long userid = null;
	
	/**
	 * Replies of this type are ignored, like heartbeats.
	 */
	private static final String ERROR_MSGTYPE = "ERROR";
	/**
	 * Maps chat types to notification text. TEXT maps to null so the message content itself is
	 * shown, and types missing from the map raise no notification at all.
	 */
	private final Map<String,String> msgtype = new HashMap<String,String>(){
		private static final long serialVersionUID = 5269910508439512524L;
		{
			//留言不需要转义
			put("TEXT",null);
			put("IMG","发来一张图片");
			put("AUDIO","发来一段声音");
			put("VIDEO","发来一段视频");
			put("FILE","发来一个附件");
		}
	};
	public DialogAdapter(Context context)  
	{
		this.context = context;
	}
	
	@Override
	public void messageReceived(IoSession session, Object message) 
			throws Exception 
	{
		
		//接收服务器端向客户端发送的信息
        IMResponse response = (IMResponse) message;
        EminDbHelper dbh = EminDbHelper.getInstance();
        AppLog.debug("Dialog","[收]"+response.getMsgType()+"-"+response.getContent());
        // Removes the locally stored row with the same seq, doubling quotes for the SQL literal,
        // so that message is not resent at the next login; seq is then cleared so it is not stored
        // again with this response.
        if(response.getSeq() != null && !"".equals(response.getSeq()))
        	dbh.executeSqls(new String[]{"DELETE FROM DialogResponse WHERE seq='"+response.getSeq().replace("'", "''")+"'"});
        response.setSeq(null);
        
        // After login, every DialogResponse row with a non-empty seq is rebuilt as an IMDto and
        // sent again.
        if("login".equalsIgnoreCase(response.getMsgType()))
        {
        	//从本地库里查找要重发的消息
        	String localMsg = dbh.selectSql("SELECT * FROM DialogResponse WHERE seq<>''");
        	JSONArray localMsgs = new JSONArray(localMsg);
        	if(localMsgs.length() > 0)
        	{
        		for(int i=0;i<localMsgs.length();i++)
        		{
        			JSONObject jo = localMsgs.getJSONObject(i);
        			IMDto imdto = new IMDto();
                	imdto.setTargetType(jo.getString("targetType"));
            		imdto.setTargetId(jo.getLong("targetId"));
            		imdto.setMsgType(jo.getString("msgType"));
            		if(jo.has("content"))
            			imdto.setContent(jo.getString("content"));
            		if(jo.has("mediaName"))
            			imdto.setFileName(jo.getString("mediaName"));
            		if(jo.has("seq"))
            			imdto.setSeq(jo.getString("seq"));
            		// Rows with a media name hold a local file path in content; the file is
            		// uploaded first with a 60-second timeout, and the returned name replaces
            		// content before sending.
            		if(jo.has("mediaName") && !"".equals(jo.getString("mediaName")))
            		{
            			String msgserver_ip = context.getString(R.string.msgserver_ip);
            			Integer msgserverres_port = Integer.valueOf(context.getString(R.string.msgserverres_port));
            			String app_code = context.getString(R.string.app_code);
            			String server_ip = context.getString(R.string.server_ip);
            			EminHttpRequest ehr = new EminHttpRequest(context);
            			String fname = ehr.uploadFilesTimeout("http://"+msgserver_ip+":"+msgserverres_port+"/IMServer/resource!upload?app="+app_code+"&host="+server_ip, jo.getString("content"),60*1000);
            			imdto.setContent(fname);
            		}
            		DialogTool.send(context, imdto);
        		}
        	}
        }else if(DialogTool.HEARTBEAT_MESSAGE.equalsIgnoreCase(response.getMsgType()) || ERROR_MSGTYPE.equalsIgnoreCase(response.getMsgType())){

        }else if("DataDic".equalsIgnoreCase(response.getMsgType())){

        }else if("OFM".equalsIgnoreCase(response.getMsgType())){
        	// OFM content is a JSON array of offline messages. Each entry's msgId is moved to id,
        	// treate then replaces id with the time value and stores the entry, and its nested
        	// content object goes to the Message table.
        	JSONArray ja = new JSONArray(response.getContent());
        	int msgcount = 0;
        	if(ja.length() == 0)
        		return;
        	for(int i=0;i<ja.length();i++){
				JSONObject jo = ja.getJSONObject(i);
				jo.put("id",jo.getString("msgId"));
				jo.remove("msgId");
				treate(jo);
				JSONObject jo1 = jo.getJSONObject("content");
				// An empty nested content only lights the red point and a non-empty one is
				// counted. One summary notice follows with the count, even when it is zero.
				if(jo1.has("content")){
					if("".equals(jo1.getString("content"))){
						displayRedpoint();
					}else{
						msgcount++;
					}
				}
				saveMessage(jo1);
			}
			notice(null, null, "categoryCode", context.getString(R.string.app_name), "你有"+msgcount+"条新消息");
        }else if("PUSH".equalsIgnoreCase(response.getMsgType())){
        	// PUSH is acknowledged with PUSHRECEIVE carrying its msgId before it is saved.
        	if(response.getMsgId() != null)
        	{
        		IMDto imdto = new IMDto();
        		imdto.setMsgType("PUSHRECEIVE");
        		imdto.setContent(response.getMsgId().toString());
        		DialogTool.send(context, imdto);
        	}
        	JSONObject jo = new JSONObject(response.getContent());
        	//简单通知，如：个人待办等
        	saveMessage(jo);
        	// With a categoryCode and non-empty content, notice starts the notice service
        	// directly. Otherwise non-empty content goes through the per-activity path, and the
        	// red point is shown either way; a missing content key throws JSONException.
        	if(jo.has("categoryCode") && !"".equals(jo.getString("content")))
        	{
        		notice(null, null, "categoryCode", context.getString(R.string.app_name), jo.getString("content"));
        	}else{
        		if(!"".equals(jo.getString("content")))notice(null, null, null, context.getString(R.string.app_name), jo.getString("content"));
				displayRedpoint();
        	}
        }else{
        	
        	// userid comes from the first User row on the first chat message; with no user row the
        	// message is dropped without being stored.
        	if(userid == null)
        	{
        		String s = dbh.selectSql("SELECT id FROM User");
				JSONArray ja = new JSONArray(s);
				if(ja.length() == 0)return;
				userid = ja.getJSONObject(0).getLong("id");
        	}
        	// Only messages from someone else are acknowledged with MSGRECEIVE.
        	if(userid.longValue() != response.getFromId().longValue() && response.getMsgId() != null)
        	{
        		IMDto imdto = new IMDto();
        		imdto.setMsgType("MSGRECEIVE");
        		imdto.setContent(response.getMsgId().toString());
        		DialogTool.send(context, imdto);
        	}
        	
        	JSONObject jo = new JSONObject();
        	jo.put("fromId", response.getFromId());
        	jo.put("targetType", response.getTargetType());
        	jo.put("targetId", response.getTargetId());
        	jo.put("msgType", response.getMsgType());
        	jo.put("content", response.getContent());
        	jo.put("mediaName", response.getMediaName());
        	jo.put("time", response.getTime());
        	// seq was cleared above, and JSONObject.put with a null value removes the key, so
        	// stored chat rows carry no seq.
        	jo.put("seq", response.getSeq());
        	treate(jo);
        	
        	// The type is uppercased with the default locale before the map lookup.
        	if(msgtype.containsKey(response.getMsgType().toUpperCase(Locale.getDefault())))
        	{
        		String content = msgtype.get(response.getMsgType().toUpperCase(Locale.getDefault()));
        		if(content == null)content = response.getContent();
				notice(response.getFromId(), response.getTargetId(), response.getTargetType(), context.getString(R.string.app_name), content);
        	}
        }
        
	}
	
	@Override
	public void sessionCreated(IoSession session) 
			throws Exception 
	{
		AppLog.debug("Dialog","sessionCreated");
	}
	
	@Override
	public void sessionOpened(IoSession session)
			throws Exception 
	{
		AppLog.debug("Dialog","sessionOpened");
	}
	
	@Override
	public void sessionClosed(IoSession session) 
			throws Exception 
	{
		AppLog.debug("Dialog","sessionClosed");
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception 
	{
		AppLog.debug("Dialog","sessionId:"+session.getId()+",become idle:"+status.toString());
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) 
			throws Exception 
	{
		// Builds one log entry from the session's fromId attribute, the cause message and each
		// stack frame, each part ended by </br>.
		StringBuffer em = new StringBuffer("fromId："+session.getAttribute("fromId")+",");
		em.append(cause.getMessage()+"</br>");
		StackTraceElement[] tes = cause.getStackTrace();
		for(StackTraceElement te:tes)
		{
			em.append(te.toString()+"</br>");
		}
		AppLog.debug("Dialog",em.toString());
	}
	
	@Override
	public void messageSent(IoSession session, Object message) 
			throws Exception 
	{
		
	}
	//最近会话-消息提示
	private void notice(Long fromId,Long targetId,String targetType,String title,String content) throws JSONException
	{
		
		// Category notices (both ids null and targetType "categoryCode") go straight to
		// EminNoticeService. Otherwise every open activity is cast to EminWebViewActivity and its
		// page gets dialogNewmsg called if defined. For chat messages the sender's name is
		// prefixed, and for groups the team name as well, e.g. team T and sender P give
		// "T-P:text".
		if(fromId == null && targetId == null && "categoryCode".equals(targetType))
		{
			Intent service = new Intent(context,EminNoticeService.class);
			service.putExtra("msgid", EminNoticeService.MSGID_DIALOG);
			service.putExtra("title", title);
			service.putExtra("msg", content);
			service.putExtra("icon", R.drawable.ic_launcher);
			service.putExtra("clazz", "com.rennelin.eminview.mobile.util.EminNotificationActivity");
			context.startService(service);
		}else{
			List<Activity> activites = EminApplication.getInstance().getActivityList();
			if(activites.size()>0)
			{
				for(Activity a:activites)
				{
					final EminWebViewActivity activity = (EminWebViewActivity)a;
					if(activity != null && activity.webView != null)
					{
						activity.runOnUiThread(new Runnable(){
							public void run(){
								// Checked again inside the runnable because it runs later on the
								// UI thread.
								if(activity != null && activity.webView != null)
								{
									activity.webView.loadUrl("javascript:if(typeof dialogNewmsg=='function')dialogNewmsg();");
								}
							}
						});
					}
				}
			}
			EminDbHelper dbh = EminDbHelper.getInstance();
			if(targetId != null)
			{
				
				// Relies on messageReceived having loaded userid; messages the user sent
				// themselves raise no notification.
				if(userid.longValue() == fromId.longValue())return;
				String name = "";
				String s = dbh.selectSql("SELECT * FROM Person WHERE id='"+fromId+"'");
				JSONArray ja = new JSONArray(s);
				if(ja.length() > 0)
				{
					name = ja.getJSONObject(0).getString("name");
				}
				if("group".equals(targetType))
				{
					String s1 = dbh.selectSql("SELECT * FROM Team WHERE id='"+targetId+"'");
					JSONArray ja1 = new JSONArray(s1);
					if(ja1.length() > 0)
					{
						name = ja1.getJSONObject(0).getString("name") + "-" + name;
					}
				}
				content = name + ":" + content;
			}
			
			Intent service = new Intent(context,EminNoticeService.class);
			service.putExtra("msgid", EminNoticeService.MSGID_DIALOG);
			service.putExtra("title", title);
			service.putExtra("msg", content);
			service.putExtra("icon", R.drawable.ic_launcher);
			service.putExtra("clazz", "com.rennelin.eminview.mobile.util.EminNotificationActivity");
			
			context.startService(service);
		}
		
	}
	
	/**
	 * Asks every open web page to call displayRedPoint if it defines one.
	 */
	private void displayRedpoint(){
		List<Activity> as = EminApplication.getInstance().getActivityList();
		for(Activity a:as){
			final EminWebViewActivity ea = (EminWebViewActivity)a;
			if(ea != null && ea.webView != null){
				ea.runOnUiThread(new Runnable(){
					public void run(){
						if(ea != null && ea.webView!= null){
							ea.webView.loadUrl("javascript:if(typeof displayRedPoint=='function'){displayRedPoint();}");
						}
					}
				});
			}
		}
	}
	private void treate(JSONObject jo) throws JSONException{
		// The time value becomes id, so time must be present and numeric or getLong throws; the
		// row lands in DialogResponse, the same table the login branch reads for resending.
		jo.put("id", jo.getLong("time"));
		JSONArray ja = new JSONArray();
		ja.put(jo);
		//先放到DialogResponse表里
		EminDbHelper.getInstance().insertJsonArray("DialogResponse",ja);
	}
	private void saveMessage(JSONObject jo) throws JSONException{
		// Changes the passed object in place before inserting it into Message, dropping categoryId
		// and status and marking newStatus "1".
		jo.remove("categoryId");
		jo.remove("status");
		jo.put("newStatus", "1");
		JSONArray ja = new JSONArray();
		ja.put(jo);
		EminDbHelper.getInstance().insertJsonArray("Message", ja);
	}
}
