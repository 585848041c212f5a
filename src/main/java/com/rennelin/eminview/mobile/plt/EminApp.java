/*
 * Gives one EminWebViewActivity a small set of app-level operations: leaving or backgrounding the
 * app, finishing screens by position, opening links, reading version data and looking up string
 * resources by name. Most methods hand off to the EminApplication singleton, which keeps the
 * shared activity list and the back result; the rest act on the wrapped activity. The urlParams
 * value is only stored here for whoever sets and reads it.
 */
package com.rennelin.eminview.mobile.plt;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.rennelin.eminview.mobile.rmsa.R;

public class EminApp {

    /**
     * The screen this object acts on; back, openUrl and the version lookups all need it to be
     * non-null.
     */
    private EminWebViewActivity activity = null;

    private String urlParams = null;

    public EminApp(EminWebViewActivity activity) {
        this.activity = activity;
    }

    public void exitApp() {
        EminApplication.getInstance().exit();
    }

    public void abortApp() {
        EminApplication.getInstance().abort();
    }

    public void backRun() {
        EminApplication.getInstance().backRun();
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    public void back() {
        activity.finish();
    }

    /**
     * The result is stored on the application before finishing, so the screen that becomes visible
     * can read it through getBackresult.
     */
    public void backForResult(String result) {
        EminApplication.getInstance().setBackresult(result);
        activity.finish();
    }

    public void setBackButtonFunc(String backButtonFunc) {
        activity.setBackButtonFunc(backButtonFunc);
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Counts from the oldest screen in the application's list, so index 0 finishes the first one
     * added.
     */
    public void finishActivityAsc(int index) {
        EminApplication.getInstance().finishActivityAsc(index);
    }

    /**
     * Counts from the newest screen, so index 0 finishes the most recently added one.
     */
    public void finishActivityDesc(int index) {
        EminApplication.getInstance().finishActivityDesc(index);
    }

    public int getActivityListSize() {
        return EminApplication.getInstance().getActivityListSize();
    }

    public int getVersionSdk(){
        return Build.VERSION.SDK_INT;
    }

    public int getVersionAppCode(){
        int i = 0;
        try {
            // If the package lookup fails, the exception is swallowed and 0 is returned.
            i = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {

        }
        return i;
    }

    public String getVersionAppName(){
        // Fallback text returned when the package lookup fails.
        String s = "未知版本号";
        try {
            s = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
        } catch (Exception e) {

        }
        return s;
    }

    public String getString(String name){
        String result = "";
        try {
            // Reads the static int field of R.string with the given name by reflection, which is
            // why getInt takes null; an unknown name throws and the method returns an empty
            // string.
            result = activity.getString(R.string.class.getDeclaredField(name).getInt(null));
        } catch (Exception e) {
            result = "";
            e.printStackTrace();
        }
        return result;
    }
}
