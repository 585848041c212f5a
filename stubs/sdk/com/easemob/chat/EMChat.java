/*
 * Stand-in for the chat SDK (com.easemob), which no registry serves: only the members the app calls,
 * written from the app's calls. See README.md, "Stand-ins".
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		EMChatManager.getInstance().init(context.getApplicationContext());
	}

	/** Until the app says it is ready, received messages are kept but not announced. */
	public void setAppInited() {
		EMChatManager.getInstance().appInited = true;
	}
}
