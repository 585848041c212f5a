/*
 * Lists every local conversation as "name: last text" and opens ChatActivity for the tapped row.
 * onResume rebuilds the conversation list and the adapter together, so row positions match list
 * indexes. chatIntent turns a conversation into the extras ChatActivity reads. nameOf finds the
 * display name in the local Person or Team table.
 */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.utils.MsgTool;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.rmsa.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 会话列表：点击一个会话进入聊天页面
 */
public class ChatAllHistoryActivity extends Activity {

	/**
	 * Parallel to the adapter rows: both are filled in the same loop, so a clicked position
	 * indexes the matching conversation.
	 */
	private final List<EMConversation> conversations = new ArrayList<EMConversation>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_history);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.history_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(chatIntent(conversations.get(position)));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both are cleared and refilled on every resume, so returning from a chat shows its new
		// last message.
		conversations.clear();
		adapter.clear();
		for (EMConversation c : EMChatManager.getInstance().getAllConversations().values()) {
			conversations.add(c);
			EMMessage last = c.getLastMessage();
			// Only text bodies show; a conversation without messages, or with another body type
			// last, shows an empty text.
			String text = last != null && last.getBody() instanceof TextMessageBody
					? ((TextMessageBody) last.getBody()).getMessage() : "";
			adapter.add(nameOf(c) + ": " + text);
		}
	}

	private Intent chatIntent(EMConversation c) {
		Intent intent = new Intent(this, ChatActivity.class);
		// Group conversations pass chatType explicitly; single ones omit it, and ChatActivity
		// falls back to single because no groupId is set.
		if (c.isGroup()) {
			intent.putExtra("groupId", c.getUserName());
			intent.putExtra("groupName", nameOf(c));
			intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
		} else {
			intent.putExtra("userId", c.getUserName());
			intent.putExtra("userNickName", nameOf(c));
		}
		return intent;
	}

	/** 会话的显示名称：人员或群组的名称，未知时为手机号或群组ID */
	private String nameOf(EMConversation c) {
		// Groups are looked up by easeMobId in Team, people by cellnumber in Person.
		String sql = c.isGroup() ? "SELECT name FROM Team WHERE easeMobId=?" : "SELECT name FROM Person WHERE cellnumber=?";
		// A group ID comes back unchanged here ("g7" stays "g7" in MsgToolTest).
		String key = MsgTool.codeToPhone(c.getUserName());
		try {
			// selectSql returns the rows as JSON array text and the first row's name wins; any
			// failure in the query or the parsing falls through to returning the key.
			JSONArray ja = new JSONArray(EminDbHelper.getInstance().selectSql(sql, new String[] { key }));
			if (ja.length() > 0) {
				return ja.getJSONObject(0).getString("name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}
}
