/*
 * Runs each time the reconnect alarm fires. It decides once per process whether a user is logged
 * in, by whether the User table has any rows. If a user is logged in and the network is up, it
 * opens the message connection on a background thread; otherwise it cancels the alarm so it stops
 * firing.
 */
package com.rennelin.eminview.mobile.rmsa.receiver;

import android.content.Intent;

import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminService;
import com.rennelin.im.mina.client.DialogTool;

import org.json.JSONArray;

public class ClockService extends EminService {
	/**
	 * Null means not yet decided and triggers the database check; ClockTool's ui methods set it to
	 * true or false directly, which skips that check.
	 */
	public static Boolean ISACTIVITY = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(null == ISACTIVITY){
	    	try {
				EminDbHelper dbh = EminDbHelper.getInstance();
			    JSONArray us = new JSONArray(dbh.selectSql("SELECT * FROM User"));
			    if(us.length() > 0){
			    	ISACTIVITY = true;
			    }else{
			    	ISACTIVITY = false;
			    }
			} catch (Exception e) {
				// A failed read of the table counts as not logged in, so the alarm is cancelled
				// below.
				ISACTIVITY = false;
				e.printStackTrace();
			}
    	}
    	//若未登录或无网络，则停止定时器
    	if(ISACTIVITY && NetstateReceiver.getNetAvailable(
    			this.getApplicationContext())){
    		//后台线程中建立通讯连接
    		new Thread(){
				@Override
				public void run() {
					DialogTool.connect(getApplicationContext());
				}
    		}.start();
    	}else{
    		ClockTool.stopClock(getApplicationContext());
    	}
		return super.onStartCommand(intent, flags, startId);
    }
}
