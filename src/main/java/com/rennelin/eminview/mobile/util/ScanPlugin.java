/*
 * Launches an external ZXing barcode scanner from a web-view activity and hands the decoded text
 * back to the page's JavaScript. scan first calls initZxing, which checks whether the scanner
 * package is installed. If it is not, initZxing queues a prompt on the UI thread to copy a bundled
 * APK from assets to external storage and open the package installer. scan starts the scan intent
 * only when that check passed. The host activity must forward its results to onActivityResult
 * here, which matches REQUEST_CODE and calls the page's eminSuccessFunc with the decoded text.
 */
package com.rennelin.eminview.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class ScanPlugin
{
	/**
	 * Passed to startActivityForResult and checked again in onActivityResult, so the activity must
	 * hand results through with this code unchanged.
	 */
	public static final int REQUEST_CODE = 80808;
	/**
	 * params is not read. When the scanner is missing, initZxing has already queued its install
	 * dialog and nothing else happens, so the page never gets a callback for that call.
	 */
	public void scan(final EminWebViewActivity activity, final String params)
	{
		boolean isZxingExist = initZxing(activity);
		if(isZxingExist){
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			// The activity start and any fallback dialog run on the UI thread, since Android
			// dialogs must be shown there.
			Runnable runnable = new Runnable(){
				public void run(){
					try{
						activity.startActivityForResult(intent, REQUEST_CODE);
					}catch( ActivityNotFoundException e ){
						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);  
						dialog.setTitle("没找到可用的扫描软件");
						dialog.setMessage("请点击\"下载\"，联网下载并安装后再扫一扫。");
				        dialog.setPositiveButton( "下载", new DialogInterface.OnClickListener() {
					        public void onClick( DialogInterface dlg, int i ) {
					            dlg.dismiss();
					            try{
					            	Intent in = new Intent( Intent.ACTION_VIEW );
					            	EminDbHelper dbh = EminDbHelper.getInstance();
					            	// The download address is built from the serverip and
					            	// serverport rows of the local Parameter table.
					            	String serverip = dbh.selectSql("select value from Parameter where id='serverip'");
					            	String serverport = dbh.selectSql("select value from Parameter where id='serverport'");
					            	in.setData( Uri.parse("http://"+serverip+":"+serverport+"/meris/apks/BarcodeScanner4.1.apk") );
									activity.startActivity(in);
								}catch(ActivityNotFoundException e1){
									// If nothing can open the http link, this falls back to an
									// app-store search for the scanner package.
									Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android") );
									activity.startActivity(intent);
								}
					        }
				        } );
				        dialog.setNegativeButton( "算了", new DialogInterface.OnClickListener() {
					        public void onClick( DialogInterface dlg, int i ) {
					            dlg.dismiss();
					        }
				        } );
				        dialog.create();
				        dialog.show(); 
					}
				}
			};
			activity.runOnUiThread(runnable);
		}
	}
	/**
	 * Returns true when the package manager knows the scanner package and false otherwise; on
	 * false it has also queued an install prompt, so callers show their own UI only on true.
	 * GET_UNINSTALLED_PACKAGES also matches a package that was removed but kept its data.
	 */
	private boolean initZxing(final EminWebViewActivity activity){
		boolean flag = true;
		try{
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo("com.google.zxing.client.android", PackageManager.GET_UNINSTALLED_PACKAGES);
			System.out.println("============" + info.className);
		}catch(PackageManager.NameNotFoundException nnfe){
			System.out.println("============没有安装");
			//安装在线程执行
			Runnable runnable = new Runnable(){
				public void run(){
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);  
			        dialog.setTitle("请安装扫描软件");
			        dialog.setMessage("您还没安装指定的扫描软件,是否要安装。");
			        dialog.setPositiveButton( "安装", new DialogInterface.OnClickListener() {
				        public void onClick( DialogInterface dlg, int i ) {
				            dlg.dismiss();
				            // The bundled APK is copied to the root of external storage so the
				            // installer can open it through a file URI; any IOException here, such
				            // as missing storage, ends in a toast asking for an SD card.
				            String apkname = Environment.getExternalStorageDirectory() + "/zxing.apk";
				            try{
				            	InputStream is = activity.getAssets().open("zxing.apk");
								FileOutputStream fos = new FileOutputStream(apkname);
								byte[] buffer = new byte[1024]; 
								int len = 0; 
								// Copies in 1 KB chunks until read returns -1 at end of stream.
								while ((len = is.read(buffer)) != -1)
								{
									fos.write(buffer, 0, len);
								}
								fos.flush();
			
								is.close(); 
								fos.close(); 
								
								Intent intent = new Intent(); 
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
								intent.setAction(Intent.ACTION_VIEW); 
								intent.setDataAndType(Uri.fromFile(new File(apkname)), "application/vnd.android.package-archive"); 
								activity.startActivity(intent); 
							}catch(IOException io){
								Toast.makeText(activity, "请插入SD卡后再安装", Toast.LENGTH_SHORT).show();
							}
				        }
			        });
			        dialog.setNegativeButton( "算了", new DialogInterface.OnClickListener() {
				        public void onClick( DialogInterface dlg, int i ) {
				            dlg.dismiss();
				        }
			        });
			        dialog.create();
			        dialog.show();
		        }
			};
			activity.runOnUiThread(runnable);
			// flag is cleared as soon as the dialog is posted, before the user answers it.
			flag = false;
		}
		return flag;
	}
	
	public void onActivityResult(final EminWebViewActivity activity, int requestCode, int resultCode, Intent intent) 
	{
		// Cancelled scans and results for other request codes are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode==REQUEST_CODE) 
		{
			// String.valueOf turns a missing extra into the text null, which reaches the page as
			// the string "null".
			String contents = intent.getStringExtra("SCAN_RESULT");
			// pass the scan result as an escaped JS string literal
			activity.webView.loadUrl("javascript:eminSuccessFunc("+JSONObject.quote(String.valueOf(contents))+");");
		}
	}
}
