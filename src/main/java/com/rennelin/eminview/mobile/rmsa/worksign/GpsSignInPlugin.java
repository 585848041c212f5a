/*
 * Handles sign-in requests from the web page. signIn checks for a network, then starts a location
 * client. On the first fix that has coordinates or an address, the client's listener stops it and
 * calls returnLocation. returnLocation reverse-geocodes the shifted coordinates over HTTP, builds
 * a "time|lng|lat|address" string and passes it to the page's JavaScript signInResult on the UI
 * thread. The activity field used there is set by signIn, so a callback reports to the activity of
 * the latest call; remind and remindBg only reschedule the reminder alarm.
 */
package com.rennelin.eminview.mobile.rmsa.worksign;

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

public class GpsSignInPlugin {
	//获取本地GPS坐标相对于百度坐标的偏移值
	private final double DVALUE_LAT = 0.006;
	private final double DVALUE_LNG = 0.0065;
	
	private final String URL_AMAP = "http://restapi.amap.com/v3/geocode/regeo";
	private final String URL_AMAP_PARAM = "key=YOUR_AMAP_KEY&location=";
	private EminWebViewActivity activity = null;
	private LocationClient mLocationClient = null;
	
	public String remind(EminWebViewActivity activity, String data){
		WorkSignTool.setting(activity);
		return "success";
	}
	
	public String remindBg(Context context, String data){
		WorkSignTool.setting(context);
		return "success";
	}
	
	public String signIn(EminWebViewActivity activity, String data){
		String checkStr = "";
		
		//检测网络
		ConnectivityManager mConnectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo == null || !mNetworkInfo.isAvailable()){
			// Returned to the page: "nonet" when there is no usable network, or an empty string
			// once the location lookup has started, because the real result arrives later through
			// JavaScript.
			checkStr += "nonet";
		}
		
		if(!"nonet".equals(checkStr)){
			this.activity = activity;
			// The client and its listener are created once per plugin instance; later calls only
			// start the client again.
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
	
	private void setLocationOption(LocationClient mLocationClient){
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		// Asks for a fix every 5000 ms until the listener stops the client.
		option.setScanSpan(5000);
		option.disableCache(true);
		option.setPoiNumber(5);
		option.setPoiDistance(1000);
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		mLocationClient.setLocOption(option);
	}
	
	private void returnLocation(BDLocation location){
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(10);
		String rtn = "";
		if (location != null) {
			// Unless the longitude or latitude is positive, rtn stays empty and the page still
			// receives an empty string.
			if (location.getLongitude() > 0 || location.getLatitude() > 0) {
				String address = null;
				try{
					String param = URL_AMAP_PARAM + 
							(location.getLongitude()-DVALUE_LNG)+","+
							(location.getLatitude()-DVALUE_LAT);
					String rtn1 = new EminHttpRequest(activity).loadString(
							"GET", URL_AMAP, param);
					address = new JSONObject(rtn1).getJSONObject(
							"regeocode").getString("formatted_address");
				}catch(Exception e){
					e.printStackTrace();
				}
				// Example: time T, longitude 116.4 and latitude 39.9 give "T|116.4|39.9|addr". The
				// formatter drops grouping and keeps up to 10 decimals, and the location's own
				// address is used when the lookup fails.
				rtn = location.getTime() + "|" + nf.format(location.getLongitude())
						+ "|" + nf.format(location.getLatitude()) + "|" +
						(null == address ? location.getAddrStr() : address);
			}
		}
		
		final String rtn1 = rtn;
		// WebView calls must run on the UI thread; JSONObject.quote turns the result into an
		// escaped JavaScript string literal.
		Runnable runnable = new Runnable(){//主线程接受话返回消息
			@Override
			public void run() {
				activity.webView
						.loadUrl("javascript:signInResult("+JSONObject.quote(rtn1)+");");
			}
		};
		activity.runOnUiThread(runnable);
	}
	
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Fixes with zero coordinates and no address are ignored, and the client keeps
			// scanning.
			if(location.getLatitude() != 0 || 
					location.getLongitude() != 0 ||
					location.getAddrStr() != null){
				mLocationClient.stop();
				returnLocation(location);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
	}
}
