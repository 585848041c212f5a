/*
 * Checks the conversion between phone numbers and IM codes, loading older messages with
 * loadOldByType, and that an incoming call opens a single chat with the caller.
 */
package com.easemob.chatuidemo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.utils.MsgTool;
import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.plugin.HXPlugin;

import java.util.List;

import org.junit.Test;

import stubs.Host;

public class MsgToolTest extends AppTestBase {

	@Test
	public void codesAndOlderMessagesFromTheServer() {
		// Pins the exact code format, checks that codeToPhone reverses it, and checks that a value
		// that is not a code passes through unchanged.
		assertEquals("eminrms_" + ((13800000002L + 66399688912L) << 3), MsgTool.phoneToCode("13800000002"));
		assertEquals("13800000002", MsgTool.codeToPhone(MsgTool.phoneToCode("13800000002")));
		assertEquals("g7", MsgTool.codeToPhone("g7"));

		// loadOldByType addresses single-chat history to the current user's code, which comes from
		// this field.
		HXPlugin.currentUsername = "13800000001";
		// the older voice message is of a type the chat doesn't show: left out
		List<EMMessage> ms = MsgTool.loadOldByType(Host.app(), "chat", "13800000002", 1700000150000L);
		// With the cutoff 1700000150000, the single result has time 1700000100000 and runs from
		// the other party's code to the current user's code.
		assertEquals(1, ms.size());
		EMMessage m = ms.get(0);
		assertEquals(MsgTool.phoneToCode("13800000002") + " " + MsgTool.phoneToCode("13800000001") + " Chat 1700000100000",
				m.getFrom() + " " + m.getTo() + " " + m.getChatType() + " " + m.getMsgTime());
		// Group history is addressed to the group ID itself.
		EMMessage g = MsgTool.loadOldByType(Host.app(), "groupchat", "g7", System.currentTimeMillis()).get(0);
		assertEquals("g7 GroupChat", g.getTo() + " " + g.getChatType());
	}

	@Test
	public void incomingCallsOpenTheChatWithTheCaller() {
		start();
		// The call goes through CallReceiver; the last started intent must target ChatActivity
		// keyed by the caller's code.
		EMChatManager.getInstance().receiveCall(MsgTool.phoneToCode("13800000002"));
		host.settle();
		Intent i = host.started.get(host.started.size() - 1);
		assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(MsgTool.phoneToCode("13800000002"), ((ChatActivity) host.current()).getToChatUsername());
	}
}
