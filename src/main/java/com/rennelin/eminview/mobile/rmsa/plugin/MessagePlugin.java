/*
 * Pulls messages changed on the server since the last stored server time, merges them into the
 * local Message table, and signals unread ones to the user and the open pages. loadMessage reads
 * the 'dtime' Parameter row to pick the URL and the time. loadMessageImpl then makes the request,
 * updates the tables, posts a notification and calls JavaScript in the open web views. The result
 * is "success", the server's "e:" or "el:" string, or "el:" plus an exception message.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.rennelin.eminview.mobile.plt.EminApplication;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.rennelin.eminview.mobile.rmsa.R;
import com.rennelin.eminview.mobile.util.EminNotificationActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息控制器
 */

public class MessagePlugin {
	public static long interval=60*1000;
	
	/**
	 * 开启闹钟Service（空实现）
	 */
	public void uiStartAlarm(EminWebViewActivity webViewActivity,String params) {
	}
	
	/**
	 * 加载消息
	 */
	public String uiLoadMessage(EminWebViewActivity webViewActivity,String params) {
		return MessagePlugin.loadMessage(webViewActivity);
	}
	
	/**
	 * 开启闹钟Service（空实现）
	 */
	public static void startAlarm(Context context) {
	}
	
	/**
	 * 关闭闹钟Service（空实现）
	 */
	public static void cancelAlarm(Context context) {
	}
	
	/**
	 * 加载消息
	 */
	public static String loadMessage(Context context) {
		String rtn="";
		
		try{
			EminDbHelper dbh=EminDbHelper.getInstance();
			
			String serverip=context.getString(R.string.server_ip);
			String serverport=context.getString(R.string.server_port);
			String loadMsgUrl="http://"+serverip+":"+serverport+"/rms/system/message!mobileLoadMessageNew";
			// "0" means no stored time. It selects the Old URL and marks the inserted rows
			// newStatus "0", so a first load does not count them as unread.
			String lastLoadTime="0";
			
			try{
				// 取得最近一次加载消息的服务器时间
				JSONArray ja=new JSONArray(dbh.selectSql("SELECT * FROM Parameter WHERE id='dtime'"));
				if(ja.length()>0){
					lastLoadTime=ja.getJSONObject(0).getString("value");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if("0".equals(lastLoadTime)){
				loadMsgUrl="http://"+serverip+":"+serverport+"/rms/system/message!mobileLoadMessageOld";
			}
			
			rtn=loadMessageImpl(context,dbh,loadMsgUrl,lastLoadTime);
		}catch(Exception e){
			e.printStackTrace();
			rtn="el:"+e.getMessage();
		}
		
		return rtn;
	}
	
	/**
	 * 加载消息
	 */
	private static String loadMessageImpl(Context context,EminDbHelper dbh,String loadMsgUrl,String lastLoadTime) throws JSONException{
		String rtn="";
		
		// 加载消息
		EminHttpRequest req=new EminHttpRequest(context);
		rtn=req.loadString("GET", loadMsgUrl, "data="+lastLoadTime);
		if(!(rtn.startsWith("e:") || rtn.startsWith("el:"))){
			JSONArray j=new JSONArray(rtn);
			
			// 更新本地Message
			if(j.length()>0){
				JSONArray ja=new JSONArray();
				// 更新本地消息
				StringBuffer ids=new StringBuffer();
				for(int i=0;i<j.length();i++){
					// Every returned id is collected, but only rows with status <= 0 are kept for
					// reinsertion. For example, id 5 with status 0 and id 7 with status 1 are both
					// deleted, and only 5 comes back, so a positive status removes a message
					// locally.
					ids.append("'"+j.getJSONObject(i).getLong("id")+"',");
					if(j.getJSONObject(i).getInt("status")<=0){
						JSONObject jo=j.getJSONObject(i);
						jo.remove("status");
						ja.put(jo);
					}
				}
				// Any collected id adds at least "'n'," to the buffer, so this holds whenever j
				// had rows. Only the trailing comma is removed.
				if(ids.length()>2){
					ids.deleteCharAt(ids.lastIndexOf(","));
					dbh.executeSqls(new String[]{"DELETE FROM Message WHERE id IN ("+ids.toString()+")"});
				}
				// 更新本地消息
				for(int i=0;i<ja.length();i++){
					// Rows loaded after the first load get newStatus "1", which is what the unread
					// query below counts.
					ja.getJSONObject(i).put("newStatus",("0".equals(lastLoadTime)?"0":"1"));
				}
				dbh.insertJsonArray("Message",ja);
				
				// 从数据库取lastModifyTime最大的一条消息，得到最大的lastModifyTime
				JSONArray mst=new JSONArray(dbh.selectSql("SELECT * FROM Message ORDER BY lastModifyTime DESC LIMIT 0,1"));
				// If the Message table is empty, the previous time is kept, so the next request
				// asks from the same point.
				String s1=(mst.length() > 0 ? mst.getJSONObject(0).getString("lastModifyTime") : lastLoadTime);
				// 更新Parameter表中的dtime为最大的lastModifyTime（转义单引号）
				String[] sqls=new String[]{
					"UPDATE Parameter SET value='"+s1.replace("'", "''")+"' WHERE id='dtime'"
				};
				dbh.executeSqls(sqls);
			}
		
			// This runs even when the server returned no rows, so a notification repeats while
			// rows with newStatus '1' and non-empty content remain.
			String s="SELECT * FROM Message WHERE content<>'' AND newStatus='1'";
			JSONArray ms=new JSONArray(dbh.selectSql(s));
			if(ms.length()>0){
				//获取应用名称
				String appName = context.getString(R.string.app_name);
				//创建Notification管理对象
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				//创建Notification对象
				Notification notification=new Notification();
				//自定义通知图标
				notification.icon=R.drawable.ic_launcher;
				//自定义前端显示
				String rs = null;
				if (ms.length() == 1) {
					// 去掉消息内容中的HTML标签
					Pattern p = Pattern.compile("<(\\S*?)[^>]*>.*?| <.*? />");
					Matcher m = p.matcher(ms.getJSONObject(0).getString("content"));
					rs = ms.getJSONObject(0).getString("content");
					while (m.find()) {
						rs = rs.replace(m.group(), "");
					}
					notification.tickerText = appName
							+ "提醒："
							+ rs.replaceAll("&nbsp;", "");
				} else {
					// With more than one unread row, only the count is shown, e.g. "您有3条未读消息。".
					notification.tickerText=appName+"提醒："+"您有"+ms.length()+"条未读消息。";
				}
				//自定义通知声音
				notification.defaults=Notification.DEFAULT_SOUND;
				//点击后自动清除通知
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				//创建Intent意图
				Intent intent = new Intent(context,EminNotificationActivity.class);
				//让Intent通过PendingIntent触发
				PendingIntent pendingIntent = PendingIntent.getActivity(context,0, intent, PendingIntent.FLAG_ONE_SHOT);
				//最后通知的标题，内容，意图
				if (ms.length() == 1) {
					notification.setLatestEventInfo(context, appName
							+ "提醒", rs.replaceAll("&nbsp;", ""), pendingIntent);
				} else {
					notification.setLatestEventInfo(context, appName
							+ "提醒", "您有" + ms.length()
							+ "条未读消息。", pendingIntent);
				}
				
				//发出通知 通知id为1，新通知会替换旧通知
				manager.notify(1, notification);
				
				// 通知主界面前端
				final Activity activity=EminApplication.getInstance().getMainActivity();
				// The webView check is repeated inside the Runnable because the activity may
				// change before the UI thread runs it.
				if(activity!=null && ((EminWebViewActivity)activity).webView!=null){
					// 有未读消息，通知前端加在一条消息
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(activity!=null && ((EminWebViewActivity)activity).webView!=null){
								((EminWebViewActivity)activity).webView.loadUrl("javascript:loadOneNewMessage();");
							}
						}
					});
				}
			}
			
			// Every listed activity is cast to EminWebViewActivity. Each page that defines
			// displayRedPoint gets the call on every successful load, whether or not unread rows
			// exist.
			for(Activity a:EminApplication.getInstance().getActivityList()){
				final EminWebViewActivity ea=(EminWebViewActivity)a;
				if(ea!=null && ea.webView!=null){
					// 通知前端加在一条消息或有未读消息
					ea.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(ea!=null && ea.webView!=null){
								ea.webView.loadUrl("javascript:if(typeof displayRedPoint=='function'){displayRedPoint();}");
							}
						}
					});
				}
			}
			
			rtn="success";
		}else{
			// The error string is printed and returned unchanged to the caller.
			System.out.println("==========="+rtn);
		}
		
		return rtn;
	}
}
