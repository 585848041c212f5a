/*
 * Hosts the app's web pages in a WebView and connects them to native code through JavaScript
 * bridge objects and gesture callbacks. onCreate picks the start page in this order: a URL already
 * held in EminApplication, the bundled asset index, a downloaded index in the files directory, or
 * an init page. A background thread meanwhile fetches and unzips a newer page bundle. Opening
 * another page stores its URL in EminApplication and starts a new instance of this activity, which
 * reads that URL back in onCreate.
 */
package com.rennelin.eminview.mobile.plt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.rennelin.eminview.mobile.rmsa.R;
import com.rennelin.eminview.mobile.util.FileZipTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class EminWebViewActivity extends Activity {
	/**
	 * Creation time in milliseconds, set in onCreate; onDestroy passes it to finishActivity to
	 * identify this instance.
	 */
	public Long thisindex = null; 
	public WebView webView = null;
	public EminApp eminapp = new EminApp(this);
	private EminPlugin eminPlugin = new EminPlugin(this);
	/**
	 * Name of a page JavaScript function that takes over the back key; while null, the back key
	 * closes the activity.
	 */
	private String backButtonFunc = null;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview);

		webView = (WebView)findViewById(R.id.webview);
		
		// Must run before the URL is read below, because subclasses decide here whether a stored
		// URL is kept or cleared.
		init();
		
		thisindex = System.currentTimeMillis();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = this.getApplicationContext().getCacheDir().getAbsolutePath();
		webView.getSettings().setDatabasePath(cacheDirPath);
		webView.getSettings().setGeolocationDatabasePath(cacheDirPath);
		webView.getSettings().setAppCachePath(cacheDirPath);
		
        // 滚动条覆盖在内容之上
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// 手势事件
		webView.setOnTouchListener(new View.OnTouchListener() {
			private float x = 0f;
			private float y = 0f;
			private long downTime = 0l;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						x = event.getRawX();
						y = event.getRawY();
						downTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						float dx = event.getRawX() - x;
						float dy = event.getRawY() - y;
						// Each swipe needs its main axis to be more than twice the other. For
						// example, dx=120 and dy=40 within 500 ms gives slideright, since 120 > 50
						// and 120 > 80. Only the right swipe is time-limited, and vertical swipes
						// need more than 200 px.
						if ( (System.currentTimeMillis() - downTime) < 500 && dx > 50 && dx > Math.abs(dy) * 2) {
							((WebView) v).loadUrl("javascript:if(typeof slideright=='function'){slideright();}");
						} else if (dy > 200 && dy > Math.abs(dx) * 2) {
							((WebView) v).loadUrl("javascript:if(typeof slidedown=='function'){slidedown();}");
						} else if (dx < -50 && -dx > Math.abs(dy) * 2) {
							((WebView) v).loadUrl("javascript:if(typeof slideleft=='function'){slideleft();}");
						} else if (dy < -200  && -dy > Math.abs(dx) * 2) {
							((WebView) v).loadUrl("javascript:if(typeof slideup=='function'){slideup();}");
						}
						break;
				}
				return false; // 如果返回true，原webview的touch事件将被覆盖
			}
		});

		webView.setWebViewClient(new EminWebViewClient(this));
		webView.setWebChromeClient(EminWebChromeClient.getInstance(this));

		// HTTP通讯
		webView.addJavascriptInterface(new EminHttpRequest(this), "httpurlreq"); 
		
		// Database Helper
		webView.addJavascriptInterface(EminDbHelper.getInstance(),
				"emindb");

		// 异步Http通讯
		webView.addJavascriptInterface(new EminHttpAsynRequest(this),
				"httpasyn");
		// 对话框
		webView.addJavascriptInterface(new EminDialog(this),
				"emindialog");
		
		// plugin
		webView.addJavascriptInterface(eminPlugin, "eminplugin");

		// App
		webView.addJavascriptInterface(eminapp, "eminapp");
		
		// A query string is split off and handed to eminapp. For example, "a.html?x=1" keeps
		// "?x=1", including the '?', as params and loads "a.html".
		String url = EminApplication.getInstance().getUrl();
		if(url!=null){
			if(url.contains("?")){
				String ps = url.substring(url.indexOf("?"));
				eminapp.setUrlParams(ps);
				url = url.substring(0, url.indexOf("?"));				
			}
			webView.loadUrl(url);
		}else if("file:///android_asset/".equals(eminapp.getString("page_base_dir"))){
			String mainUrl = eminapp.getString("page_base_dir") + "www/page/index.html";
			EminApplication.getInstance().setMainUrl(mainUrl);
			// Records the page as the current URL in EminApplication before the WebView loads it,
			// so later navigation starts from it.
			loadUrl(mainUrl);
			webView.loadUrl(mainUrl);
		}else{
			// Starts the update thread without waiting for it, so the checks below see whatever is
			// on disk now.
			initPages();
			String initUrl = "www/page/index.html";
			File f = new File(getFilesDir().getPath()+"/"+initUrl);
			if(f.exists()){
				initUrl = eminapp.getString("page_base_dir") + initUrl;
				EminApplication.getInstance().setMainUrl(initUrl);
				loadUrl(initUrl);
				webView.loadUrl(initUrl);
			}else{
				// No pages have been unpacked yet; this page waits for initPageFinished, which the
				// update thread calls after unzipping.
				webView.loadUrl("file:///android_asset/init.html");
			}
		}
		
		
		EminApplication.getInstance().addActivity(this);
	}
	
	private void initPages(){
		final EminWebViewActivity activity =this;
		new Thread() {
					@Override
					public void run() {
						Context context = EminWebViewActivity.this.getApplicationContext();
						try
						{
							
							String ip = getString(R.string.server_ip);
							String port = getString(R.string.server_port);
							String checkUrl = "http://" + ip + ":" + port + "/meris/system!pagedown?appcode=rms";
							
							EminHttpRequest hq = new EminHttpRequest(context);
							String rtn = hq.loadString("GET", checkUrl, null);
							// If the reply is not a number, nv stays 0 and cannot exceed a stored
							// version of 0 or more, so nothing is downloaded.
							int nv=0;
							try {
								nv = Integer.valueOf(rtn);
							} catch (Exception e) {
								e.printStackTrace();
							}

							EminSharedPref bsp = EminSharedPref.getInstance(context);
							int v = bsp.getInt(EminSharedPref.PAGE_VERSION);
							
							
							
							// Downloads only when the server version is newer. For example, a
							// stored 3 and a server 5 fetch "5.zip" using "&version=5".
							if( nv > v ){
								String downUrl = checkUrl + "&version=" + nv;
								
								String rootDir = context.getFilesDir().getPath();
								
								InputStream is = new URL(downUrl).openConnection().getInputStream();
								File zip = new File(rootDir + "/" + nv + ".zip");							

								// Removes a partial zip from an earlier failed attempt so the new
								// download starts from an empty file.
								if(zip.exists()){
									zip.delete();
								}
								zip.createNewFile();
								
								FileOutputStream os = new FileOutputStream(zip);
								// 写到本地
								// 创建一个Buffer字符串
								byte[] bs = new byte[1024];
								// 每次读取的字节长度
								int len;
								// 开始读取
								while ( (len = is.read(bs)) != -1) {
									os.write(bs, 0, len);
								}
								os.close();
								is.close();
								
								// 应用解压的方法
								FileZipTool.unzipFile(zip, rootDir);
								
								// 成功以后保存新版本号
								bsp.setInt(EminSharedPref.PAGE_VERSION, nv);
								
								// 完成后初始化页面
								activity.runOnUiThread(new Runnable() {
						            public void run() {
						            	 webView.loadUrl("javascript:if(typeof initPageFinished=='function'){initPageFinished();}");
						            }
						        });
								
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}.start();
		
	}

	protected void init() {
		// With no pending URL, falls back to the main page recorded when the index was first
		// loaded.
		if (EminApplication.getInstance().getUrl() == null) {
			EminApplication.getInstance().setUrl(EminApplication.getInstance().getMainUrl());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		// Another screen can leave a JavaScript function name as a back result. It is called
		// through setTimeout 100 ms after returning and then cleared so it runs only once.
		if(!"".equals(EminApplication.getInstance().getBackresult())){
			String backFunc = EminApplication.getInstance().getBackresult();
			webView.loadUrl("javascript:if(typeof " + backFunc +"=='function')setTimeout('"+backFunc+"()',100)");
			EminApplication.getInstance().setBackresult("");
		}
		super.onRestart();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		// Blanks the page before the reference is dropped and this instance is removed from the
		// application's list.
		webView.loadData("", "text/html", "UTF-8");
		webView = null;
		EminApplication.getInstance().finishActivity(thisindex);
		super.onDestroy();
	}
	
	/**
	 * Records the URL only; the caller still loads it into the WebView.
	 */
	protected void loadUrl(String url){
		EminApplication.getInstance().setUrl(url);
    }

	protected void newActivity(){
				startActivity(new Intent(EminWebViewActivity.this, EminWebViewActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		eminPlugin.onActivityResult(requestCode, resultCode,data);
	}
	
	/**
	 * Listen for hardware buttons.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// The back key is always consumed. The page's function runs when one is registered;
		// otherwise the activity is removed from the application's list and closed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(backButtonFunc!=null){
				webView.loadUrl("javascript:if(typeof " + backButtonFunc +"=='function')" + backButtonFunc + "();");
			}else{
				EminApplication.getInstance().removeThisActivity();
				finish();
			}
			return true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			System.out.println("============landscape");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			System.out.println("============portrait");
		} else {
			System.out.println("============" + newConfig.orientation);
		}

		super.onConfigurationChanged(newConfig);

	}
	
	

	public String getBackButtonFunc() {
		return backButtonFunc;
	}

	public void setBackButtonFunc(String backButtonFunc) {
		this.backButtonFunc = backButtonFunc;
	}
	
}
