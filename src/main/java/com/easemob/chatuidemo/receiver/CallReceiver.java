/*
 * Turns a call broadcast into a single chat with the caller: the "from" extra (an IM code) becomes
 * userId and its phone form becomes the title; a broadcast without "from" is ignored.
 */
package com.easemob.chatuidemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.utils.MsgTool;

/**
 * 来电广播：打开与来电人的聊天页面
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String from = intent.getStringExtra("from");
		if (from == null) {
			return;
		}
		Intent chat = new Intent(context, ChatActivity.class);
		chat.putExtra("userId", from);
		chat.putExtra("userNickName", MsgTool.codeToPhone(from));
		// Required because a receiver's context is not an activity, and starting an activity from
		// it needs a new task.
		chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chat);
	}
}
