/*
 * Caches whether an active network is available and refreshes that cache on every connectivity
 * broadcast. After each refresh it restarts the reconnect alarm so ClockService checks again.
 */
package com.rennelin.eminview.mobile.rmsa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennelin.eminview.mobile.util.AppLog;

public class NetstateReceiver extends BroadcastReceiver {
	/**
	 * Null means unknown, and the next getNetAvailable call then queries ConnectivityManager.
	 */
	private static Boolean netAvailable = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Clearing the cache forces a fresh query; without it, the first result would be kept for
		// the life of the process.
		netAvailable = null;
		getNetAvailable(context);
		AppLog.debug("Net", "网络"+(netAvailable ? "开启" : "关闭"));
		ClockTool.startClock(context);
	}
	
	public static boolean getNetAvailable(Context context){
		if(null == netAvailable){
	    	ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni != null && ni.isAvailable()){
				netAvailable = true;
			}else{
				netAvailable = false;
			}
		}
		return netAvailable;
	}
}
