/*
 * Opens the sign-in page. If the sign-in page is already the current page, it is first closed; if
 * the settings page is current, that page and the one beneath it are closed, so the newly loaded
 * sign-in page does not stack on them.
 */
package com.rennelin.eminview.mobile.rmsa.worksign;

import android.annotation.SuppressLint;

import com.rennelin.eminview.mobile.plt.EminApp;
import com.rennelin.eminview.mobile.plt.EminApplication;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

public class WorkSignActivity extends EminWebViewActivity {
	/**
	 * Set when the application has no URL yet; onPause then clears the URL again when this
	 * activity finishes.
	 */
	private boolean isclear = false;
	
	@SuppressLint("SdCardPath")
	@Override
	protected void init() {
		String url = "";
		EminApp eminapp = new EminApp(this);
        
        if(EminApplication.getInstance().getUrl() != null){
        	//当前是签到页面，则关闭该页面
        	url = eminapp.getString("page_base_dir")
        			+"www/page/person/workSignin.html";
        	// The check is made only when a URL is present; both page paths are built from the
        	// page_base_dir setting.
        	if(url.equals(
        			EminApplication.getInstance().getThisPageUrl())){
        		EminApplication.getInstance().finishActivityDesc(0);
        	//若是设置页面，还会后退一次
        	}else{
        		url = eminapp.getString("page_base_dir")
            			+"www/page/person/workSigninSetting.html";
        		if(url.equals(
        				EminApplication.getInstance().getThisPageUrl())){
        			EminApplication.getInstance().finishActivityDesc(0);
        			EminApplication.getInstance().finishActivityDesc(1);
        		}
        	}
        }else{
        	isclear = true;
        }
        
        url = eminapp.getString("page_base_dir")
    			+"www/page/person/workSignin.html";
		super.loadUrl(url);
	}
	
	@Override
	protected void onPause() {
		// isFinishing tells a close apart from a pause caused by another screen, so the URL is
		// kept while this activity only goes to the background.
		if(isclear && this.isFinishing()){
			EminApplication.getInstance().setUrl(null);
		}
		super.onPause();
	}
}
