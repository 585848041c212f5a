/*
 * Checks which party handles incoming chat broadcasts: the app's receiver, the open ChatActivity
 * or the chat SDK's own notification. Messages and acks are fed through EMChatManager, the host is
 * settled so the broadcasts run, and then the posted notifications and the intents saved in them
 * are inspected. The order of steps matters: the Person and Team rows must exist before the first
 * message, and a chat page must be open or closed when each assertion expects it.
 */
package com.easemob.chatuidemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.utils.MsgTool;
import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.rmsa.plugin.HXPlugin;
import com.rennelin.eminview.mobile.rmsa.plugin.HXPluginTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.Host;

public class ChatReceiversTest extends AppTestBase {
	/**
	 * IM codes of two phone numbers; only the first gets a Person row, so the second is an unknown
	 * sender.
	 */
	private static final String LI = MsgTool.phoneToCode("13800000002"), WANG = MsgTool.phoneToCode("13900000009");

	/**
	 * Single-chat messages are addressed to the logged-in user's code and group messages to the
	 * group ID; settle lets the broadcasts and receivers run before returning.
	 */
	private EMMessage receive(String from, String group, String text) {
		EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		m.setChatType(group == null ? EMMessage.ChatType.Chat : EMMessage.ChatType.GroupChat);
		m.setFrom(from);
		m.setTo(group == null ? MsgTool.phoneToCode("13800000001") : group);
		m.addBody(new TextMessageBody(text));
		EMChatManager.getInstance().receiveMessage(m);
		host.settle();
		return m;
	}

	/**
	 * The intent a tap on the notification would start.
	 */
	private static Intent clickOf(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static Notification notification(int id) {
		return shadowOf((android.app.NotificationManager) Host.app().getSystemService("notification")).getNotification(id);
	}

	@Test
	public void newMessagesAreNoticedUnlessTheirChatIsOpenOrTheSenderUnknown() throws Exception {
		MainActivity main = start();
		EminDbHelper.getInstance().executeSqls(new String[] { "INSERT INTO Person (id, name, cellnumber) VALUES ('1002', '李四', '13800000002')",
				"INSERT INTO Team (id, name, easeMobId) VALUES ('7', '研发群', 'g7')" });
		// Known sender: the app posts notification 1, which opens a single chat titled with the
		// Person name and chatType 1.
		receive(LI, null, "在吗");
		Notification app = notification(1);
		assertEquals("新消息来了: 有新消息来了,快来看看吧!", Host.describe(app));
		Intent open = clickOf(app);
		assertEquals(ChatActivity.class.getName() + " " + LI + " 李四 1", open.getComponent().getClassName() + " "
				+ open.getStringExtra("userId") + " " + open.getStringExtra("userNickName") + " " + open.getIntExtra("chatType", 0));
		// There is no SDK notification, so the app's receiver ended the broadcast.
		assertEquals(null, notification(EMChatManager.NOTIFY_ID));

		// The group message reuses id 1, and the tap now opens the group chat titled with the Team
		// name.
		receive(LI, "g7", "开会");
		open = clickOf(notification(1));
		assertEquals("g7 研发群 2", open.getStringExtra("groupId") + " " + open.getStringExtra("groupName") + " " + open.getIntExtra("chatType", 0));

		((android.app.NotificationManager) Host.app().getSystemService("notification")).cancelAll();
		// Opens ChatActivity on the known sender's single chat.
		plugin(main, HXPlugin.class, "forwordActivity", "{\"cellnumber\":\"13800000002\",\"nickName\":\"李四\"}");
		receive(LI, null, "在看吗");
		// the open chat takes its own message: shown there, no notification at all
		assertEquals("13800000002: 在看吗", HXPluginTest.lines(host.current()).get(HXPluginTest.lines(host.current()).size() - 1));
		assertEquals(0, Host.notifications().size());

		// Closing the chat unregisters its receivers, so later messages reach the app again.
		host.current().finish();
		host.settle();
		receive(WANG, null, "你好");
		// Unknown sender: there is no app notification, and the SDK posts its own under NOTIFY_ID.
		assertEquals(null, notification(1));
		// the app's receiver did not abort the broadcast: the SDK's own notification
		Notification sdk = notification(EMChatManager.NOTIFY_ID);
		assertEquals("共振派新消息提醒: 你的好友发来了一条消息哦", Host.describe(sdk));
		assertEquals("1个好友发来了1条消息", sdk.tickerText.toString());
		assertEquals(WANG, clickOf(sdk).getStringExtra("userId"));

		// a group not in Team: its notification opens a group chat
		receive(LI, "g99", "hi");
		host.tapNotification();
		host.settle();
		// The page is keyed by the group ID itself, not by a phone form of it.
		assertEquals("g99", ((ChatActivity) host.current()).getToChatUsername());
	}

	/**
	 * Acks are marked whether or not a chat page is open, and CMD messages are logged under the
	 * EminApplication tag.
	 */
	@Test
	public void acksMarkSentMessagesAndCmdMessagesAreLogged() {
		MainActivity main = start();
		EMMessage sent = EMMessage.createSendMessage(EMMessage.Type.TXT);
		sent.setTo(LI);
		sent.addBody(new TextMessageBody("收到请回复"));
		EMChatManager.getInstance().sendMessage(sent);
		// No chat page is open here, yet the ack is still marked.
		EMChatManager.getInstance().receiveAck(LI, sent.getMsgId());
		host.settle();
		assertTrue(sent.isAcked);

		// From here on, ChatActivity's ackReceiver sees acks from this sender before the app does.
		plugin(main, HXPlugin.class, "forwordActivity", "{\"cellnumber\":\"13800000002\",\"nickName\":\"李四\"}");
		EMMessage second = EMMessage.createSendMessage(EMMessage.Type.TXT);
		second.setTo(LI);
		second.addBody(new TextMessageBody("再问一次"));
		EMChatManager.getInstance().sendMessage(second);
		EMChatManager.getInstance().receiveAck(LI, second.getMsgId());
		host.settle();
		// the open chat marks its own acks
		assertTrue(second.isAcked);

		EMMessage cmd = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
		cmd.setFrom(LI);
		cmd.addBody(new CmdMessageBody("refresh"));
		EMChatManager.getInstance().receiveMessage(cmd);
		host.settle();
		assertTrue(ShadowLog.getLogsForTag("EminApplication").stream().anyMatch(l -> l.msg.startsWith("透传消息：action:refresh")));
	}
}
