/*
 * Drives HXPlugin through a whole chat session: log in, open a one-to-one chat and a group chat,
 * send a message in each, open the history list, reopen both conversations from it, then log out.
 * The helpers read the visible lines of a chat or history list from its adapter, and tap a history
 * line to get the chat it opens.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ChatAllHistoryActivity;
import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminApplication;
import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.rmsa.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HXPluginTest extends AppTestBase {

	/**
	 * Picks chat_list for a ChatActivity and history_list for anything else, and renders each
	 * adapter item with String.valueOf.
	 */
	public static List<String> lines(Activity chat) {
		ListView list = chat.findViewById(chat instanceof ChatActivity ? R.id.chat_list : R.id.history_list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return out;
	}

	private ChatActivity tap(Activity history, String line) {
		ListView list = history.findViewById(R.id.history_list);
		// indexOf gives -1 for a missing line, so callers must pass a line that is in the list.
		int at = lines(history).indexOf(line);
		list.performItemClick(list.getChildAt(at), at, at);
		host.settle();
		// After the click settles, a ChatActivity must be on top, or the cast fails.
		return (ChatActivity) host.current();
	}

	@Test
	public void loginChatsGroupChatsHistoryAndLogout() {
		MainActivity main = start();
		plugin(main, HXPlugin.class, "loginHX", "{\"cellnumber\":\"13800000001\"}");
		// The expected name is built here from the cellnumber, the added constant and a left shift
		// by 3, prefixed with eminrms_.
		assertEquals("eminrms_" + ((13800000001L + 66399688912L) << 3), EminApplication.getInstance().getUserName());

		plugin(main, HXPlugin.class, "forwordActivity", "{\"cellnumber\":\"13800000002\",\"nickName\":\"李四\"}");
		ChatActivity chat = (ChatActivity) host.current();
		assertEquals("eminrms_" + ((13800000002L + 66399688912L) << 3), chat.getToChatUsername());
		assertEquals("李四", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
		// The earlier messages load asynchronously, so the test waits for both of them before
		// reading.
		waitFor(() -> lines(chat).size() == 2);
		assertEquals("[13800000002: 明天的会改到下午, 13800000001: 收到]", lines(chat).toString());
		((TextView) chat.findViewById(R.id.chat_input)).setText("好的");
		chat.findViewById(R.id.chat_send).performClick();
		// Sending appends the line at once, under the logged-in number.
		assertEquals("13800000001: 好的", lines(chat).get(2));
		chat.finish();
		host.settle();

		plugin(main, HXPlugin.class, "forwordGroupActivity", "{\"groupId\":\"g7\",\"groupName\":\"研发群\"}");
		ChatActivity group = (ChatActivity) host.current();
		assertEquals("g7 研发群", group.getToChatUsername() + " " + ((TextView) group.findViewById(R.id.chat_title)).getText());
		waitFor(() -> lines(group).size() == 1);
		assertEquals("[13800000002: 大家好]", lines(group).toString());
		((TextView) group.findViewById(R.id.chat_input)).setText("收到");
		group.findViewById(R.id.chat_send).performClick();
		group.finish();
		host.settle();

		plugin(main, HXPlugin.class, "forwordChatHistoryActivity", "");
		Activity history = host.current();
		assertTrue(history instanceof ChatAllHistoryActivity);
		// containsAll is used instead of equality because the history's order and any other
		// conversations in it are not fixed here.
		assertTrue(lines(history).toString(), lines(history).containsAll(List.of("13800000002: 好的", "g7: 收到")));
		assertEquals(chat.getToChatUsername(), tap(history, "13800000002: 好的").getToChatUsername());
		host.current().finish();
		host.settle();
		// the conversation opened before its first message is a group: it opens as a group chat
		assertEquals("g7", tap(history, "g7: 收到").getIntent().getStringExtra("groupId"));

		plugin(main, HXPlugin.class, "logoutHX", "");
		// Logging out leaves no conversation behind.
		assertEquals(0, EMChatManager.getInstance().getAllConversations().size());
	}
}
