/*
 * Shows native toasts, a progress spinner, and input, alert and confirm dialogs on behalf of the
 * page in an EminWebViewActivity. It reports the user's choice back by loading a javascript: URL
 * that calls a page function named by the caller. Everything that displays UI first checks that
 * the activity is not finishing, then posts its work with runOnUiThread, so it can be started from
 * any thread. One ProgressDialog made in the constructor is shared by progressStart and
 * progressStop. The typed input methods differ only in the InputType flags they pass to
 * InputDialog.
 */
package com.rennelin.eminview.mobile.plt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

public class EminDialog {

	/**
	 * Cached instance tied to one activity; getInstance builds a new one when a different activity
	 * asks, so it does not hand back dialogs bound to an earlier activity.
	 */
	private static EminDialog eminDialog = null;
	private EminWebViewActivity activity = null;
	private ProgressDialog dialog = null;

	public EminDialog(EminWebViewActivity activity) {
		super();
		this.activity = activity;
		// Not cancelable, so the spinner stays until progressStop is called; a second
		// progressStart only changes the message of this same dialog.
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
	}
	
	public static EminDialog getInstance(EminWebViewActivity activity){
		if (eminDialog == null || eminDialog.activity != activity) {
			eminDialog = new EminDialog(activity);
		}
		return eminDialog;
	}
	
	/**
	 * toast显示
	 * @param params
	 */
	public void toast(final String params) {
		if(activity.isFinishing()==false){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, params, Toast.LENGTH_SHORT).show();
				}
			};
			this.activity.runOnUiThread(runnable);
		}
	
	}

	/**
	 * 进度条开始
	 * @param params
	 */
	public void progressStart(final String params) {
		if(activity.isFinishing()==false){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					dialog.setMessage(params);
					dialog.show();
				}
			};
			this.activity.runOnUiThread(runnable);
		}
	
	}
	/**
	 * 进度条结束
	 */
	public void progressStop() {
		// Cancels the shared spinner directly, without the finishing check and runOnUiThread used
		// by the other methods.
		dialog.cancel();
	}
	
	/**
	 * 数字输入框
	 * @param title            标题
	 * @param defVal           默认值
	 * @param message          提示消息
	 * @param successFuncName  成功回调函数
	 * @param errorFuncName    失败回调函数
	 * @throws JSONException
	 */
	public  void numberInputDialog(String title,String defVal,String message,String successFuncName,String errorFuncName) throws JSONException {
		InputDialog( InputType.TYPE_CLASS_NUMBER, title, defVal, message, successFuncName, errorFuncName);
	}
	
	/**
	 * 数字输入框
	 * @param title            标题
	 * @param defVal           默认值
	 * @param message          提示消息
	 * @param successFuncName  成功回调函数
	 * @param errorFuncName    失败回调函数
	 * @throws JSONException
	 */
	public  void numberSignedInputDialog(String title,String defVal,String message,String successFuncName,String errorFuncName) throws JSONException {
		// FLAG_SIGNED lets the number keyboard accept a leading minus sign.
		InputDialog( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, title, defVal, message, successFuncName, errorFuncName);
	}
	
	/**
	 * 数字输入框
	 * @param title            标题
	 * @param defVal           默认值
	 * @param message          提示消息
	 * @param successFuncName  成功回调函数
	 * @param errorFuncName    失败回调函数
	 * @throws JSONException
	 */
	public  void decimalInputDialog(String title,String defVal,String message,String successFuncName,String errorFuncName) throws JSONException {
		// The decimal types are the ones whose text the watcher in InputDialog cuts to two
		// fractional digits.
		InputDialog( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, title, defVal, message, successFuncName, errorFuncName);
	}
	
	/**
	 * 数字输入框
	 * @param title            标题
	 * @param defVal           默认值
	 * @param message          提示消息
	 * @param successFuncName  成功回调函数
	 * @param errorFuncName    失败回调函数
	 * @throws JSONException
	 */
	public  void decimalSignedInputDialog(String title,String defVal,String message,String successFuncName,String errorFuncName) throws JSONException {
		InputDialog( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, title, defVal, message, successFuncName, errorFuncName);
	}
	
	
	/**
	 * 电话输入框
	 * @param title            标题
	 * @param defVal           默认值
	 * @param message          提示消息
	 * @param successFuncName  成功回调函数
	 * @param errorFuncName    失败回调函数
	 * @throws JSONException
	 */
	public  void phoneInputDialog(String title,String defVal,String message,String successFuncName,String errorFuncName) throws JSONException {
		InputDialog( InputType.TYPE_CLASS_PHONE, title, defVal, message, successFuncName, errorFuncName);
	}
	
	/**
	 * 文本输入框
	 * @param title            标题
	 * @param defVal           默认值
	 * @param message          提示消息
	 * @param successFuncName  成功回调函数
	 * @param errorFuncName    失败回调函数
	 * @throws JSONException
	 */
	public  void textInputDialog(String title,String defVal,String message,String successFuncName,String errorFuncName) throws JSONException {
		InputDialog( InputType.TYPE_CLASS_TEXT, title, defVal, message, successFuncName, errorFuncName);
	}
	
	/**
	 * 密码输入框
	 * @param title            标题
	 * @param defVal           默认值
	 * @param message          提示消息
	 * @param successFuncName  成功回调函数
	 * @param errorFuncName    失败回调函数
	 * @throws JSONException
	 */
	public  void passwordInputDialog(String title,String defVal,String message,String successFuncName,String errorFuncName) throws JSONException {
		// InputDialog compares against this exact flag combination to add the extra delay on
		// confirm and the cancel callback.
		InputDialog( InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, title, defVal, message, successFuncName, errorFuncName);
	}
	
	/**
	 * 输入框
	 * @param type             输入框类型
	 * @param title            标题
	 * @param value            默认值
	 * @param msg              提示消息
	 * @param successFuncName  成功回调函数
	 * @param errorFuncName    失败回调函数
	 * @throws JSONException
	 */
	private  void InputDialog(final int type, final String title,final String value,final String msg,final String successFuncName,final String errorFuncName) throws JSONException {
		if(activity.isFinishing()==false){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final EditText input = new EditText(activity);
					input.setInputType(type);
					input.setText(value);
					// The cursor goes after the default value, so typing appends to it.
					input.setSelection(input.length());
					AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(title).setView(input)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							// The keyboard is hidden and the thread waits 300 ms before the page
							// callback runs, with 200 ms more for password dialogs. Backslashes
							// are doubled before quotes are escaped, so the backslash added for a
							// quote is not doubled again: typed a'b\c is passed as 'a\'b\\c'.
							imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							try { Thread.sleep(300); } catch (Exception e) { System.out.println(e.getMessage()+e.getLocalizedMessage()); }	
							if(type==(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)){
								try { Thread.sleep(200); } catch (Exception e) { System.out.println(e.getMessage()+e.getLocalizedMessage()); }	
							}
							// 转义反斜杠和单引号，保证输入内容作为JS字符串传递
							activity.webView.loadUrl("javascript:"+successFuncName+"('" + input.getText().toString().trim().replace("\\", "\\\\").replace("'", "\\'") + "');");
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							try { Thread.sleep(300); } catch (Exception e) { System.out.println(e.getMessage()+e.getLocalizedMessage()); }	
							// Only password dialogs report a cancel, by calling errorFuncName with
							// no argument; other input types close without any callback.
							if(type==(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)){
								activity.webView.loadUrl("javascript:"+errorFuncName+"();");
							}
						}
					});
					//文本输入框过滤特殊字符，小数输入框最多保留两位小数
					input.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							String currstr = input.getText().toString();
							// Only the exact plain-text type strips double quotes, single quotes,
							// backslashes and slashes; the password type fails this comparison.
							// setText re-enters this listener, but the second pass finds nothing
							// to strip, so the equals check ends the loop.
							if(type==InputType.TYPE_CLASS_TEXT){
								currstr = currstr.replaceAll("\"", "");
								currstr = currstr.replaceAll("'", "");
								currstr = currstr.replaceAll("\\\\", "");
								currstr = currstr.replaceAll("/", "");
								if(!currstr.equals(input.getText().toString())){
									input.setText(currstr);
								}
							}else if(type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) ||type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)){
								// The split is on a literal dot. With exactly one dot and more
								// than two digits after it the text is cut, e.g. 3.14159 becomes
								// 3.14, and the cursor moves to the end.
								String strs[] = currstr.split("\\.");
								if(strs.length==2 && strs[1].length()>2 ){
									input.setText(strs[0]+"."+strs[1].substring(0,2));
									input.setSelection(input.length());
								}
							}
						}
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
						public void afterTextChanged(Editable s) {}
					});
					// A null or empty msg leaves the dialog without a message line.
					if(msg!=null && !"".equals(msg)){
						alert.setMessage(msg);
					}
					AlertDialog dialog = alert.show();
					// Makes the keyboard appear as soon as the dialog opens.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					
				}
			};
			this.activity.runOnUiThread(runnable);
		}
	}
	
	/**
	 * 提示框
	 * @param title      标题
	 * @param msg        内容
	 * @param btnname    按钮名称
	 * @param rtnFunc    点击按钮后回调的JS方法名
	 */
	public void alert(final String title,final String msg,final String btnname,final String rtnFunc){
		if(activity.isFinishing()==false){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
					.setPositiveButton(btnname, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// rtnFunc is the only callback and takes no arguments; closing the
							// dialog any other way calls nothing on the page.
							activity.webView.loadUrl("javascript:"+rtnFunc+"()");
							
						}
					});
					alert.show();
				}
			};
			this.activity.runOnUiThread(runnable);
		}
	}
	
	/**
	 * 对话框
	 * @param title      标题
	 * @param msg        内容
	 * @param btnnames   按钮名称  多个按钮用逗号隔开，第三个按钮为中间按钮
	 * @param rtnFunc    点击按钮后回调的JS方法名
	 */
	public void confirm(final String title,final String msg,final String btnnames,final String rtnFunc){
		if(activity.isFinishing()==false){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// btnnames needs at least two comma-separated names. Exactly three adds a
					// neutral button, while four or more leave it out.
					String  btnname[] = btnnames.split(",");
					AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
					.setPositiveButton(btnname[0], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// whichButton is negative for dialog buttons (BUTTON_POSITIVE -1,
							// BUTTON_NEGATIVE -2, BUTTON_NEUTRAL -3), so negating it passes 1, 2
							// or 3. With "OK,Cancel", tapping Cancel calls rtnFunc(2).
							activity.webView.loadUrl("javascript:"+rtnFunc+"("+(-whichButton)+")");
						}
					}).setNegativeButton(btnname[1], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							activity.webView.loadUrl("javascript:"+rtnFunc+"("+(-whichButton)+")");
						}
					});
					if(btnname.length == 3){
						alert.setNeutralButton(btnname[2], new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								activity.webView.loadUrl("javascript:"+rtnFunc+"("+(-whichButton)+")");
							}
						});
					}
					alert.show();
				}
			};
			this.activity.runOnUiThread(runnable);
		}
	}
}
