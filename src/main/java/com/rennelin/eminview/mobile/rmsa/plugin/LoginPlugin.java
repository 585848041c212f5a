/*
 * Logs in automatically using the first stored User row. On success it rewrites the User table
 * with the profile the server returns. It returns "success", the server's own string starting "e:"
 * or "el:", "e:-1" when no user is stored, or "el:" plus an exception message.
 * ClockService.ISACTIVITY is set to true on success and to false on an "e:-1" reply.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import android.content.Context;

import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.rmsa.receiver.ClockService;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录接口
 */

public class LoginPlugin {
	/**
	 * 云平台登录
	 */
	public static String login(Context context,String serverip,int serverport) {
		String rtn="";
		try{
			EminDbHelper dbh=EminDbHelper.getInstance();
			
			// 未登录过，返回登录失败，跳转登录页面
			JSONArray us=new JSONArray(dbh.selectSql("SELECT imsi,password,cellnumber FROM User"));
			if(us.length()>0){
				// 自动登录
				String url="http://"+serverip+":"+serverport+"/meris/person!mobileAutoLogin";
				// Only the first row is sent, as JSON with imsi, password and cellnumber,
				// URL-encoded into the data field.
				String data=us.getJSONObject(0).toString();
				EminHttpRequest eminHttpRequest=new EminHttpRequest(context);
				rtn=eminHttpRequest.loadString("POST", url, "data="+URLEncoder.encode(data));
				// Any reply that does not start with "e:" or "el:" is parsed as the user JSON. A
				// body that does not parse falls into the catch below.
				if(!(rtn.startsWith("e:") || rtn.startsWith("el:"))){
	 				// 自动登录成功，更新本地User
					dbh.executeSqls(new String[]{"UPDATE User SET valid=0"});
					JSONArray us1=new JSONArray();
					JSONObject u1=new JSONObject(rtn);
					JSONObject u=new JSONObject();
					u.put("id",u1.getString("id"));
					u.put("name",u1.getJSONObject("person").getString("name"));
					u.put("sex", u1.getJSONObject("person").getString("gender"));
					u.put("orgId",u1.getJSONObject("organize").getString("id"));
					u.put("orgName",u1.getJSONObject("organize").getString("name"));
					u.put("companyId",u1.getJSONObject("company").getString("id"));
					u.put("companyName",u1.getJSONObject("company").getString("name"));
					u.put("password",u1.getJSONObject("person").getString("password"));
					u.put("cellnumber",u1.getJSONObject("person").getString("mobilephone"));
					u.put("imsi",u1.getJSONObject("person").getString("imsi"));
					u.put("imei",u1.getJSONObject("person").getString("imei"));
					// 保存到User表中
					us1.put(u);
					dbh.insertJsonArray("User", us1);

					dbh.executeSqls(new String[]{"DELETE FROM User WHERE valid=0"});
					
					// 开启后台服务
					ClockService.ISACTIVITY = true;
					
					rtn="success";
				}else if(rtn.startsWith("e:-1")){
					// 自动登录失败，清空User表，返回登录失败，跳转登录页面
					dbh.executeSqls(new String[]{"DELETE FROM User"});
					
					// 关闭后台服务
					ClockService.ISACTIVITY = false;
				}
			}else{
				rtn="e:-1";
			}
		}catch(Exception e){
			e.printStackTrace();
			// An exception here, including one from parsing a success reply after valid=0 was
			// already set, turns into "el:" plus its message.
			rtn="el:"+e.getMessage();
		}
		return rtn;
	}
}
