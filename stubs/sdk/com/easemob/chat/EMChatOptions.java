/*
 * Stand-in for the chat SDK (com.easemob), which no registry serves: only the members the app calls,
 * written from the app's calls. See README.md, "Stand-ins".
 */
package com.easemob.chat;

/** What the SDK's own new-message notification is built from. */
public class EMChatOptions {
	OnNotificationClickListener clickListener;
	OnMessageNotifyListener notifyListener;

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		this.clickListener = listener;
	}

	public void setNotifyText(OnMessageNotifyListener listener) {
		this.notifyListener = listener;
	}
}
