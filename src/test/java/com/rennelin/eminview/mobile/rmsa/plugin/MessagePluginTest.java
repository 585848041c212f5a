/*
 * Runs MessagePlugin.uiLoadMessage three times against messages posted to the local server. The
 * first run stores the old messages with newStatus 0, records a time under Parameter dtime and
 * raises no notification. Later runs store new messages with newStatus 1, drop messages posted
 * with status 1, and notify.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Host;

public class MessagePluginTest extends AppTestBase {

	@Test
	public void oldThenNewMessagesWithNotifications() throws Exception {
		MainActivity main = start();
		loggedInBefore("zs123");
		EminDbHelper db = EminDbHelper.getInstance();
		urls();
		assertEquals("success", plugin(main, MessagePlugin.class, "uiLoadMessage", ""));
		assertEquals("[{\"id\":\"501\",\"newStatus\":\"0\"},{\"id\":\"502\",\"newStatus\":\"0\"}]", db.selectSql("SELECT id,newStatus FROM Message ORDER BY id"));
		assertEquals("[{\"value\":\"1700000500000\"}]", db.selectSql("SELECT value FROM Parameter WHERE id='dtime'"));
		assertEquals(0, Host.notifications().size());
		assertEquals("[javascript:if(typeof displayRedPoint=='function'){displayRedPoint();}]", urls().toString());

		Host.company.postMessage(new JSONObject("{\"id\":504,\"title\":\"t\",\"content\":\"<b>新</b>&nbsp;通知\",\"categoryCode\":\"notice\",\"lastModifyTime\":\"1700001000000\",\"status\":0}"));
		// Status 1 on an existing id removes that message, so 502 is gone after the next load.
		Host.company.postMessage(new JSONObject("{\"id\":502,\"content\":\"撤回\",\"lastModifyTime\":\"1700001100000\",\"status\":1}"));
		plugin(main, MessagePlugin.class, "uiLoadMessage", "");
		assertEquals("[{\"id\":\"501\",\"newStatus\":\"0\"},{\"id\":\"504\",\"newStatus\":\"1\"}]", db.selectSql("SELECT id,newStatus FROM Message ORDER BY id"));
		Notification n = Host.notifications().get(0);
		// The HTML tags and &nbsp; are stripped from the content for the notification text. The
		// ticker uses a full-width colon, unlike the described form.
		assertEquals("RMS提醒：新通知", n.tickerText.toString());
		assertEquals("RMS提醒: 新通知", Host.describe(n));
		assertEquals("[javascript:loadOneNewMessage();, javascript:if(typeof displayRedPoint=='function'){displayRedPoint();}]", urls().toString());

		Host.company.postMessage(new JSONObject("{\"id\":505,\"content\":\"又一条\",\"lastModifyTime\":\"1700001200000\",\"status\":0}"));
		plugin(main, MessagePlugin.class, "uiLoadMessage", "");
		// A second unread message replaces the single-message notice with a count, and it stays
		// one notification.
		assertEquals("RMS提醒: 您有2条未读消息。", Host.describe(Host.notifications().get(0)));
		assertEquals(1, Host.notifications().size());
	}
}
