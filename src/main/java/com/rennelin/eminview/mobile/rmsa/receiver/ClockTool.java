/*
 * Schedules and cancels the repeating wake-up alarm that starts ClockService. startClock and
 * stopClock build the same PendingIntent (same request code and target service), so stopClock
 * cancels exactly the alarm startClock set. The ui methods also set the login flag that
 * ClockService reads, and stopping drops the current connection.
 */
package com.rennelin.eminview.mobile.rmsa.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.rennelin.im.mina.client.DialogTool;

public class ClockTool {
	//定时器PendingIntent的请求码
	private static final int CLOCK_CODE_MSG = 10001;
	//重连时间
	private static final int interval = 300000;
	
	public void uiStartClock(EminWebViewActivity activity, String data){
		ClockService.ISACTIVITY = true;
		startClock(activity);
	}
	
	public void uiStopClock(EminWebViewActivity activity, String data){
		ClockService.ISACTIVITY = false;
		stopClock(activity);
		DialogTool.disconnect();
	}
	
	public static void startClock(Context context){
		Intent intent = new Intent(context, ClockService.class);
		PendingIntent pi = PendingIntent.getService(
			context, CLOCK_CODE_MSG, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) 
				context.getSystemService(Context.ALARM_SERVICE);
		// A trigger time of 0 is already past, so the first alarm fires at once and then roughly
		// every interval.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
			0, interval, pi);
	}
	
	public static void stopClock(Context context){
		Intent intent = new Intent(context, ClockService.class);
		PendingIntent pi = PendingIntent.getService(
			context, CLOCK_CODE_MSG, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) 
				context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
}
