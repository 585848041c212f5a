/*
 * A process-wide instance that reads and writes int values in the private "RMS" preferences file.
 * The first context passed to getInstance is kept, and later contexts are ignored. A missing key
 * reads as 0, and setInt writes with commit.
 */
package com.rennelin.eminview.mobile.plt;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * preferences storage
 */
public class EminSharedPref {
	private final String BASE_SPACE = "RMS";
	private static EminSharedPref esp = null;
	private Context context = null;
	
	public static final String PAGE_VERSION = "pageVersion";
	
	private EminSharedPref(Context context){
		this.context = context;
	}
	public static EminSharedPref getInstance(Context context){
		if(null==esp)
			esp = new EminSharedPref(context);
		return esp;
	}
	
	public int getInt(String key){
		SharedPreferences sp = context.getSharedPreferences(BASE_SPACE, Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}
	public void setInt(String key,int value){
		SharedPreferences sp = context.getSharedPreferences(BASE_SPACE, Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putInt(key, value);
		et.commit();
	}
}
