package com.easemob.chatuidemo.activity;

import android.app.Activity;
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

	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;

	/** 正在显示的聊天页面 */
	public static ChatActivity activityInstance = null;

	private int chatType;
	private String toChatUsername;
	private List<EMMessage> oldMessages = new ArrayList<EMMessage>();
	private ArrayAdapter<String> adapter;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		TextView title = (TextView) findViewById(R.id.chat_title);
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
				sendText(input.getText().toString().trim());
			}
		});
		refresh();
		// 较早的聊天记录从服务器取
		new Thread() {
			@Override
			public void run() {
				final List<EMMessage> ms = MsgTool.loadOldByType(ChatActivity.this,
						chatType == CHATTYPE_SINGLE ? "chat" : "groupchat",
						MsgTool.codeToPhone(toChatUsername), System.currentTimeMillis());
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
		refresh();
	}

	@Override
	protected void onPause() {
		if (activityInstance == this) {
			activityInstance = null;
		}
		super.onPause();
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	private void sendText(String text) {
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
		adapter.clear();
		List<EMMessage> all = new ArrayList<EMMessage>(oldMessages);
		all.addAll(EMChatManager.getInstance().getConversation(toChatUsername).getAllMessages());
		for (EMMessage m : all) {
			if (m == null) {
				continue;
			}
			String body = m.getBody() instanceof TextMessageBody ? ((TextMessageBody) m.getBody()).getMessage()
					: m.getBody() instanceof ImageMessageBody ? "[图片]" : "";
			adapter.add(MsgTool.codeToPhone(String.valueOf(m.getFrom())) + ": " + body);
		}
	}
}
