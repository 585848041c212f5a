/*
 * Shows one conversation, single or group, as a list of "sender: text" rows and sends typed text
 * into it. onCreate takes the chat type and conversation key from the intent extras and draws the
 * local conversation at once. It then loads older messages on a background thread and redraws with
 * them placed first. While resumed, the page publishes itself in activityInstance and registers
 * two high-priority receivers that take this conversation's new messages and acks out of the
 * ordered broadcast; onPause undoes both. refresh() rebuilds the list, and sending, new messages,
 * resuming and the older-message load all end in it.
 */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.utils.MsgTool;
import com.rennelin.eminview.mobile.rmsa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页面：单聊（userId、userNickName）或群聊（groupId、groupName、chatType=2）
 */
public class ChatActivity extends Activity {

	/**
	 * Values of chatType and of the "chatType" extra; the branches below treat anything other than
	 * CHATTYPE_SINGLE as a group chat.
	 */
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;

	/** 正在显示的聊天页面 */
	public static ChatActivity activityInstance = null;

	private int chatType;
	/**
	 * Conversation key: the user's IM code for single chats, the group ID for group chats;
	 * incoming messages and acks are matched against it.
	 */
	private String toChatUsername;
	/**
	 * Starts empty so refresh works before the server load finishes; it is replaced whole, never
	 * appended to.
	 */
	private List<EMMessage> oldMessages = new ArrayList<EMMessage>();
	private ArrayAdapter<String> adapter;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// 只有groupId（如未知群组的通知）时也是群聊
		chatType = getIntent().getIntExtra("chatType", getIntent().hasExtra("groupId") ? CHATTYPE_GROUP : CHATTYPE_SINGLE);
		TextView title = (TextView) findViewById(R.id.chat_title);
		// E.g. CallReceiver's intent has userId but neither chatType nor groupId, so chatType
		// falls back to 1 and this branch reads userId; an intent with only groupId falls back to
		// 2 and takes the else branch.
		if (chatType == CHATTYPE_SINGLE) {
			toChatUsername = getIntent().getStringExtra("userId");
			title.setText(getIntent().getStringExtra("userNickName"));
		} else {
			toChatUsername = getIntent().getStringExtra("groupId");
			title.setText(getIntent().getStringExtra("groupName"));
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);
		input = (EditText) findViewById(R.id.chat_input);
		findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed text; sendText drops it if nothing is left.
				sendText(input.getText().toString().trim());
			}
		});
		refresh();
		// 较早的聊天记录从服务器取
		new Thread() {
			@Override
			public void run() {
				// Waits on the server, so it runs off the UI thread; the type string and the phone
				// form of the key select the history, with the current time as the cutoff.
				final List<EMMessage> ms = MsgTool.loadOldByType(ChatActivity.this,
						chatType == CHATTYPE_SINGLE ? "chat" : "groupchat",
						MsgTool.codeToPhone(toChatUsername), System.currentTimeMillis());
				// The assignment and redraw are posted to the UI thread, where refresh reads
				// oldMessages and where the adapter may be changed.
				runOnUiThread(new Runnable() {
					public void run() {
						oldMessages = ms;
						refresh();
					}
				});
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityInstance = this;
		// 先于应用的接收者（优先级3）收到本会话的新消息和回执
		IntentFilter messages = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Ordered broadcasts reach higher priorities first, which is what lets abortBroadcast in
		// the receivers keep a message from the app's own receiver.
		messages.setPriority(5);
		registerReceiver(newMessageReceiver, messages);
		IntentFilter acks = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
		acks.setPriority(5);
		registerReceiver(ackReceiver, acks);
		refresh();
	}

	@Override
	protected void onPause() {
		// Clears the field only if it still points here, so another chat page that has already
		// published itself is left in place.
		if (activityInstance == this) {
			activityInstance = null;
		}
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws, so the two must stay balanced.
		unregisterReceiver(newMessageReceiver);
		unregisterReceiver(ackReceiver);
		super.onPause();
	}

	/** 本会话的新消息：显示，不再通知；其他会话的消息交给应用的接收者 */
	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the SDK has no message for this msgid, the broadcast passes on untouched.
			EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
			// The message's conversation key is the group (getTo) for group chats and the sender
			// (getFrom) otherwise; e.g. a group message to g7 matches only a page open on g7, not
			// the sender's single chat.
			if (message != null && toChatUsername.equals(message.getChatType() == EMMessage.ChatType.GroupChat
					? message.getTo() : message.getFrom())) {
				refresh();
				// Stops the lower-priority receivers, so no notification is posted for a message
				// already on screen.
				abortBroadcast();
			}
		}
	};

	/** 本会话中已发送消息的回执：设为已送达 */
	private final BroadcastReceiver ackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acks are matched by sender only, against the open conversation key.
			if (toChatUsername.equals(intent.getStringExtra("from"))) {
				EMMessage message = EMChatManager.getInstance().getConversation(toChatUsername).getMessage(intent.getStringExtra("msgid"));
				if (message != null) {
					// Nothing is redrawn, because the list shows no ack state.
					message.isAcked = true;
				}
				abortBroadcast();
			}
		}
	};

	public String getToChatUsername() {
		return toChatUsername;
	}

	private void sendText(String text) {
		// An empty message after trimming sends nothing and leaves the input as it is.
		if (text.length() == 0) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(chatType == CHATTYPE_SINGLE ? EMMessage.ChatType.Chat : EMMessage.ChatType.GroupChat);
		message.addBody(new TextMessageBody(text));
		message.setTo(toChatUsername);
		EMChatManager.getInstance().sendMessage(message);
		input.setText("");
		refresh();
	}

	private void refresh() {
		// Full rebuild each time: older server messages first, then the local conversation in its
		// own order.
		adapter.clear();
		List<EMMessage> all = new ArrayList<EMMessage>(oldMessages);
		all.addAll(EMChatManager.getInstance().getConversation(toChatUsername).getAllMessages());
		for (EMMessage m : all) {
			if (m == null) {
				continue;
			}
			// Text bodies show their text, image bodies a fixed marker, and any other type shows
			// an empty text after the sender.
			String body = m.getBody() instanceof TextMessageBody ? ((TextMessageBody) m.getBody()).getMessage()
					: m.getBody() instanceof ImageMessageBody ? "[图片]" : "";
			// The sender is shown in its phone form; e.g. the code of 13800000002 with text 在看吗
			// gives "13800000002: 在看吗". String.valueOf turns a null sender into "null" first.
			adapter.add(MsgTool.codeToPhone(String.valueOf(m.getFrom())) + ": " + body);
		}
	}
}
