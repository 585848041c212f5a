/*
 * Gets a single device location for the web page. startLocation checks for a network, creates and
 * configures the location client once per plugin instance, and starts it. The listener stops the
 * client after the first non-empty fix and calls returnLocation. That call looks up a formatted
 * address by HTTP reverse geocoding, falls back to the client's own address, and sends a
 * pipe-joined string to the page function locationResult. The activity field is set by
 * startLocation and read later by these callbacks.
 */
package com.rennelin.eminview.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.text.NumberFormat;

import org.json.JSONObject;

public class GpsLocationPlugin {
	/**
	 * These offsets are subtracted from the client's latitude and longitude before the
	 * reverse-geocoding request.
	 */
	private final double DVALUE_LAT = 0.006; // 纬度距离差
	private final double DVALUE_LNG = 0.0065; // 经度距离差

	private final String URL_AMAP = "http://restapi.amap.com/v3/geocode/regeo";
	private final String URL_AMAP_PARAM = "key=YOUR_AMAP_KEY&location=";
	private EminWebViewActivity activity = null;
	private LocationClient mLocationClient = null;

	public String startLocation(EminWebViewActivity activity, String params) {
		String checkStr = "";

		// 检查网络是否可用
		ConnectivityManager mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

		// With no active network the method returns "nonet" and starts nothing; otherwise it
		// returns "" and the position arrives later.
		if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
			checkStr += "nonet";
		}

		if (!"nonet".equals(checkStr)) {
			this.activity = activity;
			// The client and listener are built only on the first call; later calls restart the
			// same client.
			if (mLocationClient == null) {
				mLocationClient = new LocationClient(activity);
				MyLocationListenner myListener = new MyLocationListenner();
				mLocationClient.registerLocationListener(myListener);
				setLocationOption(mLocationClient);
			}
			mLocationClient.start();
		}

		return checkStr;
	}

	private void setLocationOption(LocationClient mLocationClient) {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setAddrType("all"); // 返回的定位结果包含地址信息
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A scan span makes the client deliver fixes every 5000 ms until the listener calls
		// stop().
		option.setScanSpan(5000); // 设置发起定位请求的间隔时间为5000ms
		option.disableCache(true); // 禁用本地缓存
		option.setPoiNumber(5); // 最多返回POI个数
		option.setPoiDistance(1000); // poi查询距离
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息

		mLocationClient.setLocOption(option);
		
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix with zero latitude, zero longitude and no address is ignored, and the client
			// keeps running.
			if (location.getLatitude() != 0 || location.getLongitude() != 0 || location.getAddrStr() != null) {
				mLocationClient.stop();
				returnLocation(location);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private void returnLocation(BDLocation location) {
		NumberFormat nf = NumberFormat.getInstance(); // 隐藏科学计算法
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(10);
		String rtn = "";
		// Only a positive longitude or latitude produces a result; otherwise rtn stays "" and the
		// page gets an empty string.
		if (location != null && (location.getLongitude() > 0 || location.getLatitude() > 0)) {
			String address = null;

			try {
				// Longitude comes before latitude, e.g. 116.4065 and 39.916 are sent as about
				// 116.4,39.91.
				String param = URL_AMAP_PARAM + (location.getLongitude() - DVALUE_LNG) + "," + (location.getLatitude() - DVALUE_LAT);
				String response = new EminHttpRequest(activity).loadString("GET", URL_AMAP, param);
				// Any failure in the request or in parsing leaves address null, so the client's
				// own address is used.
				address = new JSONObject(response).getJSONObject("regeocode").getString("formatted_address");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The result is time|longitude|latitude|address. Grouping is off and up to 10 fraction
			// digits are kept, so no thousands separators or scientific notation appear.
			rtn = location.getTime() + "|" + nf.format(location.getLongitude()) + "|" + nf.format(location.getLatitude()) + "|" + (address == null ? location.getAddrStr() : address);
		}
		final String result = rtn;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The argument is wrapped in double quotes, which escapeJs escapes along with
				// single quotes.
				activity.webView.loadUrl("javascript:locationResult(\"" + escapeJs(result) + "\");");
			}
		};
		activity.runOnUiThread(runnable);
	}

	// 转义以便嵌入javascript字符串
	private static String escapeJs(String s) {
		return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

}
