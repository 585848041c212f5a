/*
 * Connects web-page calls to the EMChatManager chat client. It logs the current user in and out
 * and opens the one-to-one chat, group chat and chat history screens. Phone numbers from the JSON
 * params are turned into chat user names with the same arithmetic on key. loginHX and
 * forwordActivity must therefore keep that arithmetic identical, or the names will not match.
 * Static fields keep the last parsed user and group values between calls.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import android.content.Intent;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ChatAllHistoryActivity;
import com.rennelin.eminview.mobile.plt.EminApplication;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 环信控制器
 */

public class HXPlugin {
	private final static String TAG="HXPlugin";
	public static String currentUsername;
	private static String groupId;
	private static String groupName;
	private static String toUserId;
	private static String toUserName;
	/*12位cellnumber加密密钥*/
	Long key  = 66399688912L;

	/**
	 * 环信登录（和rms登录成功后执行登录）
	 */
	public void loginHX(EminWebViewActivity webViewActivity,String params) {
		try {
			JSONObject jsonObject= new JSONObject(params);
			/*当前用户cellnumber*/
			currentUsername = jsonObject.getString("cellnumber");
			/*环信当前用户名称*/
			Long n = Long.parseLong(currentUsername);
			/*用key换算环信用户名*/
			n = n+ key<<3;
			final String easeMobUser = "eminrms_"+n.toString();
			Log.i(TAG, "本人" +easeMobUser);
			EMChatManager.getInstance().login(easeMobUser,"PASSWORD_PLACEHOLDER",new EMCallBack() {//回调
				@Override
				public void onSuccess() {
					// The user name and password are stored in the application only after the chat
					// login succeeds. A failure only logs.
					EminApplication.getInstance().setUserName(easeMobUser);
					EminApplication.getInstance().setPassWord("PASSWORD_PLACEHOLDER");
					Log.i(TAG, "====================" +"登录环信成功！");
				}
				
				@Override
				public void onProgress(int progress, String status) {
					
				}
				
				@Override
				public void onError(int code, String message) {
					Log.i(TAG, "====================" +"登录环信失败！");
				}
			});
		} catch (JSONException e) {
			// If the JSON is malformed or a key is missing, the stack trace is printed and no chat
			// login is attempted.
			e.printStackTrace();
		}
	}
	
	/**
	 * 环信退出（和rms退出后执行退出）
	 */
	public void logoutHX(EminWebViewActivity webViewActivity,String params) {
		EMChatManager.getInstance().logout(new EMCallBack() {
			@Override
			public void onSuccess() {
				Log.i(TAG, "====================" +"退出环信成功！");
			}
			@Override
			public void onProgress(int progress, String status) {}
			@Override
			public void onError(int code, String message) {}
		});
	}

	/**
	 * 跳转环信Activity（环信聊天）
	 */
	public void forwordActivity(EminWebViewActivity webViewActivity,String params) {
		try {
			/*取出参数*/
			JSONObject jsonObject = new JSONObject(params);
			/*环信聊天对方id*/
			toUserId = jsonObject.getString("cellnumber");
			/*环信聊天对方昵称*/
			toUserName = jsonObject.getString("nickName");
			/*用key换算环信用户名*/
			Long n = Long.parseLong(toUserId);
			// This is the same mapping as in loginHX, so the target id equals the chat name the
			// other user logged in with.
			n = n+ key<<3;
			final String easeMobUserTo = "eminrms_"+n.toString();
			Log.i(TAG, "对方" +easeMobUserTo);
			/*环信Activity跳转*/
			Intent intent = new Intent();
			intent.putExtra("userId", easeMobUserTo);  
			intent.putExtra("userNickName", toUserName);
		    intent.setClass(webViewActivity, ChatActivity.class);
		    webViewActivity.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 跳转环信Activity（环信群聊）
	 */
	public void forwordGroupActivity(EminWebViewActivity webViewActivity,String params) {
		try {
			/*取出参数*/
			JSONObject jsonObject = new JSONObject(params);
			/*群ID*/
			groupId = jsonObject.getString("groupId");
			/*群名称*/
			groupName = jsonObject.getString("groupName");
			Log.i(TAG, groupId);
			/*环信Activity跳转*/
			Intent intent = new Intent();
			// Group ids are passed as given, with no key mapping, unlike the one-to-one chat.
			intent.putExtra("groupId", groupId);  
			intent.putExtra("groupName", groupName);  
			/*聊天类型：群聊*/
			intent.putExtra("chatType", 2);
		    intent.setClass(webViewActivity, ChatActivity.class);
		    webViewActivity.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 跳转环信Activity（聊天历史记录）
	 */
	public void forwordChatHistoryActivity(EminWebViewActivity webViewActivity,String params) {
		/*环信Activity跳转*/
		Intent intent = new Intent();
	    intent.setClass(webViewActivity, ChatAllHistoryActivity.class);
	    webViewActivity.startActivity(intent);
	}
}
