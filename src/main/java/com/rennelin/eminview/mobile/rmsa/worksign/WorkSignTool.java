/*
 * Computes and schedules the next attendance reminder. initSettingParam loads the settings once
 * from the database into static fields: sign-in and sign-out times, working weekdays and lead
 * minutes. setting picks the next target time relative to ctime and passes that time minus the
 * lead to settingMsg, which sets a one-shot alarm that starts WorkSignService. That service calls
 * settingNext, which waits out the lead plus ten seconds and calls setting again, so the reminders
 * chain one after another.
 */
package com.rennelin.eminview.mobile.rmsa.worksign;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.rennelin.eminview.mobile.plt.EminDbHelper;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkSignTool {
	/**
	 * Becomes true only when every setting has loaded; after that, setting skips reading SysParam.
	 */
	public static Boolean finishinit = false;
	/**
	 * Weekday numbers compared against DAY_OF_WEEK-1; the first entry is used as the week's first
	 * working day and the last as its final one.
	 */
	public static String[] workingDay = null;	//周几
	public static String signin = null;	//上班打卡时间
	public static String signout = null;	//下班打卡时间
	public static Integer aheadtime = null; //提前提醒时间
	
	/**
	 * 设置打卡定时提醒
	 * @param context
	 * @param ctime
	 */
	public static void setting(Context context, Long ctime){
		if(finishinit || initSettingParam()){
			//当前时间
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(ctime);
			//默认时间
			Calendar signIn = Calendar.getInstance();
			signIn.setTimeInMillis(ctime);
			signIn.set(Calendar.SECOND, 0);
			signIn.set(Calendar.MILLISECOND, 0);
			Calendar signOut = Calendar.getInstance();
			signOut.setTimeInMillis(ctime);
			signOut.set(Calendar.SECOND, 0);
			signOut.set(Calendar.MILLISECOND, 0);
			
			//默认时分
			signIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(signin.split(":")[0]));
			// Times are split on ':' into hour and minute; for example, "08:30" gives 8 and 30.
			signIn.set(Calendar.MINUTE, Integer.parseInt(signin.split(":")[1]));
			signOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(signout.split(":")[0]));
			signOut.set(Calendar.MINUTE, Integer.parseInt(signout.split(":")[1]));
			
			//当前日期是否在工作日中
			int dayofweek = signIn.get(Calendar.DAY_OF_WEEK)-1;
			boolean indayofweek = false;
			for(String day : workingDay){
				if(Integer.valueOf(day) == dayofweek){
					indayofweek = true;
					break;
				}
			}
			
			//定时器启动提醒的提前提醒时间
			try {
				EminDbHelper dbh = EminDbHelper.getInstance();
			    JSONObject p = new JSONArray(
			    	dbh.selectSql("SELECT * FROM Parameter WHERE id='wsremind'")).getJSONObject(0);
			    // The lead is read again on each call so a changed setting takes effect; if the
			    // read fails, the previously loaded value stays.
			    aheadtime = p.getInt("value");
			} catch (Exception e) {
				e.printStackTrace();
			}
			//提前提醒时间（毫秒）
			Long tt = aheadtime * 60000l;
			
			//如果不在工作日，取下一个工作日的时间设置闹钟
			if(!indayofweek){
				// Moves to the first listed working day of this calendar week, and one week on
				// when that day is not after now.
				signIn.set(Calendar.DAY_OF_WEEK, Integer.valueOf(workingDay[0])+1);
				if(!signIn.after(now))signIn.add(Calendar.DAY_OF_MONTH, 7);
				signIn.add(Calendar.MINUTE, -aheadtime);
				
				settingMsg(context, signIn.getTimeInMillis(), "上下班");
				return;
			}
			
			/**
			 * 取最新的一个时间，并设置提醒
			 * 1、如果当前时间在上班时间之前，时间差大于提前提醒时间则提前提醒，否则立即提醒
			 * 2、如果当前时间在上班时间之后，下班时间之前，同样处理下班时间
			 * 3、如果当前时间在下班时间之后，并且今天不是工作日的最后一天，设置明天上班的提醒
			 * 4、其它情况，取下一周的第一天的时间设置闹钟
			 */
			if(ctime < signIn.getTimeInMillis()){
				// Example: ctime 08:00, sign-in 09:00, lead 10 min. The gap of 3600000 ms exceeds
				// tt of 600000, so the alarm is set for 08:50. At 08:55 the gap of 300000 is not
				// larger, so the alarm fires now.
				if(signIn.getTimeInMillis() - ctime > tt){
					signIn.add(Calendar.MINUTE, -aheadtime);
					
					settingMsg(context, signIn.getTimeInMillis(), "上下班");
				}else{
					settingMsg(context, System.currentTimeMillis(), "上下班");
				}
			}else if(ctime > signIn.getTimeInMillis() &&
					ctime < signOut.getTimeInMillis() ){
				if(signOut.getTimeInMillis() - ctime > tt){
					signOut.add(Calendar.MINUTE, -aheadtime);
					
					settingMsg(context, signOut.getTimeInMillis(), "上下班");
				}else{
					settingMsg(context, System.currentTimeMillis(), "上下班");
				}
			}else{
				//当前日期是否工作日的最后一天
				if(now.get(Calendar.DAY_OF_WEEK)-1 != Integer.valueOf(workingDay[workingDay.length-1])){
					signIn.add(Calendar.DAY_OF_MONTH, 1);
					signIn.add(Calendar.MINUTE, -aheadtime);
					
					settingMsg(context, signIn.getTimeInMillis(), "上下班");
				}else{
					// Jumps to the first listed working day of this week, then one week ahead.
					signIn.set(Calendar.DAY_OF_WEEK, Integer.valueOf(workingDay[0])+1);
					signIn.add(Calendar.DAY_OF_MONTH, 7);
					signIn.add(Calendar.MINUTE, -aheadtime);
					
					settingMsg(context, signIn.getTimeInMillis(), "上下班");
				}
			}
		}
	}
	
	public static void setting(Context context){
		setting(context, System.currentTimeMillis());
	}
	
	public static void settingNext(final Context context){
		new Thread(){
			@Override
			public void run() {
				try {
					EminDbHelper dbh = EminDbHelper.getInstance();
					JSONObject p = new JSONArray(dbh.selectSql("SELECT * FROM Parameter WHERE id='wsremind'")).getJSONObject(0);
					aheadtime = p.getInt("value");
					// Sleeping past the lead plus 10 s moves "now" beyond the target the alarm was
					// set for, so setting picks the next one; a lead of 10 min sleeps 610000 ms.
					sleep(aheadtime * 60 * 1000 + 10 * 1000);
					
					setting(context, System.currentTimeMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}
	
	/**
	 * 启动自定义服务显示提醒
	 * @param context
	 * @param startTime
	 * @param type
	 */
	private static void settingMsg(Context context, Long startTime, String type){
		Intent intent = new Intent(context, WorkSignService.class);
		intent.putExtra("type", type);
		// The same service and request code give the same PendingIntent each time, so
		// AlarmManager.set replaces any earlier reminder and only one is pending.
		PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) 
				context.getSystemService(Context.ALARM_SERVICE);
		// A one-shot wake-up alarm; the repetition comes from the settingNext chain.
		am.set(AlarmManager.RTC_WAKEUP, startTime, pi);
	}
	
	private static boolean initSettingParam(){
		try {
			EminDbHelper dbh = EminDbHelper.getInstance();
		    JSONArray ps1 = new JSONArray(dbh.selectSql("SELECT * FROM SysParam"
		    		+ " WHERE code IN('AttendanceSignin','AttendanceSignout','WorkingDay')"));
		    for(int i=0;i<ps1.length();i++){
		    	JSONObject p = ps1.getJSONObject(i);
		    	if("AttendanceSignin".equals(p.getString("code"))){
		    		// Only the part after the first "-" is kept as the time; for example,
		    		// "x-08:30" gives "08:30".
		    		signin = p.getString("value").split("-")[1];
		    	}else if("AttendanceSignout".equals(p.getString("code"))){
		    		signout = p.getString("value").split("-")[1];
		    	}else{
		    		// Any other row, the WorkingDay one, is split on commas into weekday numbers,
		    		// such as "1,2,3,4,5".
		    		workingDay = p.getString("value").split(",");
		    	}
		    }
		    
			//签到提醒的提前提醒时间
		    JSONObject p = new JSONArray(
			    	dbh.selectSql("SELECT * FROM Parameter WHERE id='wsremind'")).getJSONObject(0);
			aheadtime = p.getInt("value");
		} catch (Exception e) {
			// Any failure clears every setting and reports false, so setting schedules nothing.
			e.printStackTrace();
			workingDay = null;
			signin = null;
			signout = null;
			aheadtime = null;
			return false;
		}
		
		if(workingDay==null || "".equals(workingDay) || 
				signin==null || "".equals(signin) || 
				signout==null || "".equals(signout) || 
				aheadtime==null || "".equals(aheadtime)){
			// Leaves finishinit false, so the next setting call reloads from the database.
			return false;
		}else{
			finishinit = true;
			return true;
		}
	}
}
