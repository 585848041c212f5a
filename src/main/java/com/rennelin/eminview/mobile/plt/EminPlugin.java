/*
 * Lets the web view call Java by reflection. The named class is loaded, a new instance is made,
 * and the named method is called with (EminWebViewActivity, String). A call without callbacks
 * returns the result string or an error text. With callbacks, the outcome is passed to the named
 * JavaScript function on the UI thread. The static c remembers the last loaded class so that
 * onActivityResult can forward to it.
 */
package com.rennelin.eminview.mobile.plt;

import android.content.Intent;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public class EminPlugin {
	
	/**
	 * Shared by all instances. It is overwritten by every exec as soon as Class.forName succeeds,
	 * even if the method lookup fails afterwards.
	 */
	public static Class<?> c = null;
	
	private EminWebViewActivity activity = null;
	public EminPlugin(EminWebViewActivity activity){
		this.activity = activity;
	}
	public String execute(String clazz, String method, String params){
		return exec(clazz, method, params, null, null);
	}
	public void executeForFunc(String clazz, String method, String params, final String successFunc, final String errorFunc){
		exec(clazz, method, params, successFunc, errorFunc);
	}
	private String exec(String clazz, String method, String params, final String successFunc, final String errorFunc){
		
		boolean asyn = false;//是否异步调用
		// Naming either callback makes the call asynchronous. Only the JavaScript dispatch is
		// posted to the UI thread; the method itself still runs on the caller's thread.
		if(successFunc!=null || errorFunc!=null){
			asyn = true;
		}
		
		String rtn = null;
		try{
			c = Class.forName(clazz);
			if(asyn){
				final Object result = c.getMethod(method,EminWebViewActivity.class,String.class).invoke(c.newInstance(),activity,params);
				
				activity.runOnUiThread(new Runnable(){
					public void run() {
						// The result is quoted as a JavaScript string literal, and a null result
						// is sent as "". On success rtn stays null, so no error callback is fired.
						activity.webView.loadUrl("javascript:"+successFunc+"("+JSONObject.quote(result==null?"":result.toString())+");");
					}});
				
			}else{
				Object result = c.getMethod(method,EminWebViewActivity.class,String.class).invoke(c.newInstance(),activity,params);
				if(result!=null)rtn = result.toString();
			}
		}catch(ClassNotFoundException e){
			rtn = "ClassNotFound : "+clazz;
			e.printStackTrace();
		}catch(IllegalArgumentException e){
			rtn = e.getMessage();
			e.printStackTrace();
		}catch(IllegalAccessException e){
			rtn = e.getMessage();
			e.printStackTrace();
		}catch(InvocationTargetException e){
			rtn = e.getTargetException().toString();
			e.printStackTrace();
		}catch(NoSuchMethodException e){
			rtn = "NoSuchMethod : "+method;
			e.printStackTrace();
		}catch(InstantiationException e){
			rtn = e.getMessage();
			e.printStackTrace();
		}catch(Exception e){
			rtn = e.getMessage();
			e.printStackTrace();
		}
		// Each error text is also sent to errorFunc, and it is returned as well.
		if(asyn && rtn!=null){
			final String error = rtn;
			activity.runOnUiThread(new Runnable(){
				public void run() {
					activity.webView.loadUrl("javascript:"+errorFunc+"("+JSONObject.quote(error)+");");
				}});
		}
		return rtn;
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		try{
			// Calls onActivityResult on a new instance of the last loaded class, so fields of the
			// earlier instance are not seen. A null c throws, and the exception is caught and
			// printed.
			c.getMethod("onActivityResult",EminWebViewActivity.class,int.class,int.class,Intent.class).invoke(c.newInstance(),activity,requestCode,resultCode,data);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
