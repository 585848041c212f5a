/*
 * Stand-in for the chat SDK (com.easemob), which no registry serves: only the members the app calls,
 * written from the app's calls. See README.md, "Stand-ins".
 */
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.easemob.EMCallBack;

import java.util.Hashtable;
import java.util.HashSet;
import java.util.Set;

/**
 * Sign-in answers through the callback (the chat service itself is not rebuilt); conversations are
 * kept in memory. The receive... methods are the chat server's side: the start and the tests call them.
 */
public class EMChatManager {
	public static final int NOTIFY_ID = 341;

	private static final EMChatManager instance = new EMChatManager();

	private Context context;
	private final EMChatOptions options = new EMChatOptions();
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private final Set<String> notifiedFrom = new HashSet<String>();
	private int notifiedCount = 0;
	private String currentUser;
	boolean appInited = false;

	public static EMChatManager getInstance() {
		return instance;
	}

	void init(Context context) {
		this.context = context;
		appInited = false;
		conversations.clear();
		// lowest priority: the SDK's own notification, shown when no app receiver aborted the broadcast
		IntentFilter filter = new IntentFilter(getNewMessageBroadcastAction());
		filter.setPriority(-1000);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				EMMessage message = getMessage(intent.getStringExtra("msgid"));
				if (message != null) {
					notifyMessage(message);
				}
			}
		}, filter);
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + context.getPackageName();
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg." + context.getPackageName();
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg." + context.getPackageName();
	}

	public String getIncomingCallBroadcastAction() {
		return "easemob.incomingcall.invite." + context.getPackageName();
	}

	public void login(String username, String password, EMCallBack callback) {
		if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
			callback.onError(-1, "username or password is empty");
			return;
		}
		currentUser = username;
		callback.onSuccess();
	}

	public void logout(EMCallBack callback) {
		currentUser = null;
		conversations.clear();
		callback.onSuccess();
	}

	public EMConversation getConversation(String username) {
		return conversation(username, false);
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	public EMMessage getMessage(String msgId) {
		if (msgId == null) {
			return null;
		}
		for (EMConversation c : conversations.values()) {
			EMMessage m = c.getMessage(msgId);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	public void sendMessage(EMMessage message) {
		if (message.getFrom() == null) {
			message.setFrom(currentUser);
		}
		conversation(message.getTo(), message.getChatType() == EMMessage.ChatType.GroupChat).addMessage(message);
	}

	/** A message from the chat server: stored, then announced as the SDK does (cmd or new message). */
	public void receiveMessage(EMMessage message) {
		boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
		// cmd messages are not chat lines: they only go to the cmd broadcast
		if (message.getType() != EMMessage.Type.CMD) {
			conversation(group ? message.getTo() : message.getFrom(), group).addMessage(message);
		}
		if (!appInited) {
			return;
		}
		Intent intent;
		if (message.getType() == EMMessage.Type.CMD) {
			intent = new Intent(getCmdMessageBroadcastAction());
			intent.putExtra("message", message);
		} else {
			intent = new Intent(getNewMessageBroadcastAction());
		}
		intent.putExtra("from", message.getFrom());
		intent.putExtra("msgid", message.getMsgId());
		context.sendOrderedBroadcast(intent, null);
	}

	/** The chat server's delivery receipt for a message this user sent. */
	public void receiveAck(String from, String msgId) {
		Intent intent = new Intent(getAckMessageBroadcastAction());
		intent.putExtra("from", from);
		intent.putExtra("msgid", msgId);
		context.sendOrderedBroadcast(intent, null);
	}

	/** A call from another user. */
	public void receiveCall(String from) {
		Intent intent = new Intent(getIncomingCallBroadcastAction());
		intent.putExtra("from", from);
		intent.putExtra("type", "voice");
		context.sendBroadcast(intent);
	}

	private EMConversation conversation(String key, boolean group) {
		synchronized (conversations) {
			EMConversation c = conversations.get(key);
			if (c == null) {
				c = new EMConversation(key, group);
				conversations.put(key, c);
			}
			// a conversation made before its first message becomes a group with its first group message
			c.group |= group;
			return c;
		}
	}

	private void notifyMessage(EMMessage message) {
		notifiedFrom.add(message.getFrom());
		notifiedCount++;
		OnMessageNotifyListener texts = options.notifyListener;
		Intent click = options.clickListener == null ? null : options.clickListener.onNotificationClick(message);
		if (click == null) {
			click = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		int icon = texts == null ? 0 : texts.onSetSmallIcon(message);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
				.setContentTitle(texts == null ? "" : texts.onSetNotificationTitle(message))
				.setContentText(texts == null ? "" : texts.onNewMessageNotify(message))
				.setTicker(texts == null ? "" : texts.onLatestMessageNotify(message, notifiedFrom.size(), notifiedCount))
				.setContentIntent(PendingIntent.getActivity(context, NOTIFY_ID, click, PendingIntent.FLAG_CANCEL_CURRENT))
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
	}
}
