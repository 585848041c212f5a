/*
 * Runs an EminHttpRequest on a new background thread, then hands its string result to the page in
 * the activity's WebView on the UI thread. Results prefixed "e:" or "el:" go to
 * httpAsynErrorResult, and all others go to httpAsynSuccessResult.
 */
package com.rennelin.eminview.mobile.plt;

import org.json.JSONObject;

public class EminHttpAsynRequest {

	private  EminWebViewActivity activity = null ;
    /**
     * Empty until a request finishes; getResultString returns it without waiting, so it may still
     * hold an earlier request's result.
     */
    private String resultString = "";
    
    public EminHttpAsynRequest(EminWebViewActivity activity) {
		super();
		this.activity = activity;
	}
    
    public void loadString(final String requestMethod, final String url,
                            final String params) {
        new Thread() {
            public void run() {
                final String result = new EminHttpRequest(activity).loadString(requestMethod, url, params);
                resultString = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both prefixes are tested because "el:" does not start with "e:".
                        // JSONObject.quote turns the result into a quoted, escaped JavaScript
                        // string literal.
                        if (result.startsWith("e:") || result.startsWith("el:")) {
                            if(activity != null){
                                if(activity.webView!=null){
                                    activity.webView.loadUrl("javascript:httpAsynErrorResult(" + JSONObject.quote(result) + ");");
                                }
                            }
                        } else {
                            if(activity != null){
                                if(activity.webView!=null){
                                    activity.webView.loadUrl("javascript:httpAsynSuccessResult(" + JSONObject.quote(result) + ");");
                                }
                            }
                        }
                    }
                });
                super.run();
            }
        }.start();
    }
    
    public String getResultString(){
    	return resultString;
    }
}
