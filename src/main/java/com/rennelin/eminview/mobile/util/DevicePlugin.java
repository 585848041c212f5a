/*
 * Reads the phone number, IMSI and IMEI through TelephonyManager. It returns them as one
 * comma-joined string for a web page or as a three-element array. Each value is cached in a field
 * and fetched again only while the cached value is missing or looks invalid, so one instance
 * reuses earlier results. If the standard call gives no usable IMSI, it tries two dual-SIM
 * interfaces by reflection, reading the first slot and then the second.
 */
package com.rennelin.eminview.mobile.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 设备信息获取
 */
public class DevicePlugin {

	/**
	 * 手机卡号/手机IMSI/手机IMEI
	 */
	private String cellnumber = null;
	private String imsi = null;
	private String imei = null;

	public String getNumberImsiImei(EminWebViewActivity activity,String params){
		// 获取设备信息
		String cellnumber = getCellNumber(activity);
		String imsi = getDeviceImsi(activity);
		String imei = getDeviceImei(activity);
		// Joined as number,imsi,imei. A missing value appears as the word null.
		String rtn = cellnumber + "," + imsi + "," + imei;
		return rtn;
	}
	
	public String[] getPhoneImsiImei(Context context){
		String cellnumber = getCellNumber(context);//手机号
		String imsi = getDeviceImsi(context);//IMSI
		String imei = getDeviceImei(context);//IMEI
		return new String[]{cellnumber, imsi, imei};
	}
	
	public String getInboxSMS(EminWebViewActivity activity,String params){
		return null;
	}
	
	/**
	 * 获取手机号码
	 * 
	 * @return
	 */
	private String getCellNumber(Context context) {
		// The number is also fetched again when the cached text is empty or is the literal string
		// null.
		if (cellnumber == null || "".equals(cellnumber) || "null".equals(cellnumber)) {
			TelephonyManager tm = getTelephonyManager(context);
			cellnumber = tm.getLine1Number();
		}
		return cellnumber;
	}

	/**
	 * 获取Imsi
	 * 
	 * @return
	 */
	private String getDeviceImsi(Context context) {
		// An IMSI shorter than five characters counts as missing at every step below.
		if (imsi == null || imsi.length() < 5) {
			TelephonyManager tm = getTelephonyManager(context);
			imsi = tm.getSubscriberId();
		}

		// 双卡的android系统
		if (imsi == null || imsi.length() < 5) {
			try {
				// Uses the multi-SIM telephony service if the platform has one: slot 0 first, then
				// slot 1.
				Class msr = Class.forName("android.telephony.MSimTelephonyManager");
				Object obj = context.getSystemService("phone_msim");

				Method md;
				md = msr.getMethod("getSubscriberId", new Class[] { int.class });

				imsi = (String) md.invoke(obj, new Object[] { Integer.valueOf(0) });// 0:sim1
																					// card,
																					// 1:sim2
																					// card

				if (imsi == null || imsi.length() < 5) {
					imsi = (String) md.invoke(obj, new Object[] { Integer.valueOf(1) });
				}
			} catch (Exception e3) {
				// Any reflection failure, such as the class not existing, clears imsi and moves on
				// to the next approach.
				imsi = null;
			}
		}

		if (imsi == null || imsi.length() < 5) {
			try {
				// 双卡的另一种调用方式
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Second dual-SIM route: reads the SIM ids from the internal Phone constants and
				// calls getSubscriberIdGemini for each id.
				Class c = Class.forName("com.android.internal.telephony.Phone");
				Field fields1 = c.getField("GEMINI_SIM_1");
				fields1.setAccessible(true);
				int mSimId1 = (Integer) fields1.get(null);
				Method m = TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", int.class);
				imsi = (String) m.invoke(tm, mSimId1);
				if (imsi == null || imsi.length() < 5) {
					Field fields2 = c.getField("GEMINI_SIM_2");
					fields2.setAccessible(true);
					int mSimId2 = (Integer) fields2.get(null);
					imsi = (String) m.invoke(tm, mSimId2);
				}
			} catch (Exception e2) {
				imsi = null;
			}
		}

		// A short value left from the last attempt is returned as null rather than as an invalid
		// IMSI.
		if (imsi != null && imsi.length() < 5) {
			imsi = null;
		}

		return imsi;
	}

	/**
	 * 获取设备IMEI
	 * 
	 * @return String
	 */
	private String getDeviceImei(Context context) {
		// Uses the same caching rule as the phone number.
		if (imei == null || "".equals(imei) || "null".equals(imei)) {
			TelephonyManager tm = getTelephonyManager(context);
			imei = tm.getDeviceId();
		}
		return imei;
	}

	private TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
}
