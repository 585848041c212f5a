package com.rennelin.eminview.mobile.plt;

public class EminHttpAsynRequest {

	private  EminWebViewActivity activity = null ;
    private String resultString = "";
    
    public EminHttpAsynRequest(EminWebViewActivity activity) {
		super();
		this.activity = activity;
	}
    
    public void loadString(final String requestMethod, final String url,
                            final String params) {
        new Thread() {
            public void run() {
                resultString = new EminHttpRequest(activity).loadString(requestMethod, url, params);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resultString.startsWith("e:") || resultString.startsWith("el:")) {
                            if(activity != null){
                                if(activity.webView!=null){
                                    activity.webView.loadUrl("javascript:httpAsynErrorResult(httpasyn.getResultString());");
                                }
                            }
                        } else {
                            if(activity != null){
                                if(activity.webView!=null){
                                    activity.webView.loadUrl("javascript:httpAsynSuccessResult(httpasyn.getResultString());");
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
