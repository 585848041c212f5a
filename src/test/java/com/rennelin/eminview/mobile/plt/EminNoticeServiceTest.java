/*
 * Starts the notice service with a title, a message and a target activity class, then taps the
 * posted notification and checks which page it shows and how many activities remain. When message
 * pages are stacked, the tap leaves the messages page showing in the notification activity, with
 * two activities in the list.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Intent;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.util.EminNotificationActivity;

import org.junit.Test;

import stubs.Host;

public class EminNoticeServiceTest extends AppTestBase {

	@Test
	public void noticeOpensTheMessagesPageClosingMessagePagesFirst() throws Exception {
		MainActivity main = start();
		// a messages page opened and closed before: the page on top stays
		follow(page("www/page/sys/msgMgt.html"));
		host.back();
		notice(main);
		host.tapNotification();
		host.settle();
		// With no message page open, the notification page stacks on the main page, so two
		// activities remain.
		assertEquals(2, main.eminapp.getActivityListSize());
		host.back();
		host.settle();

		follow(page("www/page/sys/msgMgt.html"));
		follow(page("www/page/sys/msgTreat.html"));
		notice(main);
		Notification n = Host.notifications().get(0);
		assertEquals("RMS提醒: 您有2条未读消息。", Host.describe(n));
		// The notification cancels itself when tapped.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);

		host.tapNotification();
		host.settle();
		EminWebViewActivity shown = (EminWebViewActivity) host.current();
		assertEquals(EminNotificationActivity.class, shown.getClass());
		assertEquals(page("www/page/sys/msgMgt.html"), lastUrl(shown.webView));
		assertEquals(2, main.eminapp.getActivityListSize());
	}

	private void notice(MainActivity main) {
		main.startService(new Intent(main, EminNoticeService.class).putExtra("msgid", EminNoticeService.MSGID_NOTICE)
				.putExtra("title", "RMS提醒").putExtra("msg", "您有2条未读消息。")
				.putExtra("clazz", EminNotificationActivity.class.getName()));
		host.settle();
	}
}
