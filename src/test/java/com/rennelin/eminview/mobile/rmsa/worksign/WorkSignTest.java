/*
 * Checks the attendance reminder. WorkSignTool.setting picks the next alarm from the SysParam
 * sign-in and sign-out times, the working-day list and the minutes of lead time in Parameter
 * wsremind. The reminder notice opens WorkSignActivity on the sign-in page. The date format
 * includes the weekday, so each expected time shows the day it falls on.
 */
package com.rennelin.eminview.mobile.rmsa.worksign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminNoticeService;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import stubs.Host;

public class WorkSignTest extends AppTestBase {
	/**
	 * Locale.US keeps the weekday names in English whatever the machine locale is, so the expected
	 * strings parse and format the same way everywhere.
	 */
	private final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm", java.util.Locale.US);

	/**
	 * Sign-in is at 08:30 and sign-out at 17:30, the working days are 1 to 5, and the lead is 15
	 * minutes, so reminders fall at 08:15 and 17:15.
	 */
	private static void settings() {
		EminDbHelper.getInstance().executeSqls(new String[] { "INSERT INTO SysParam (code, value) VALUES ('AttendanceSignin', 'a-08:30')",
				"INSERT INTO SysParam (code, value) VALUES ('AttendanceSignout', 'a-17:30')",
				"INSERT INTO SysParam (code, value) VALUES ('WorkingDay', '1,2,3,4,5')",
				"INSERT INTO Parameter (id, value) VALUES ('wsremind', '15')" });
	}

	/**
	 * Sets the alarm as if the clock read now, and returns the one alarm's trigger time in the
	 * same format.
	 */
	private String reminderAfter(String now) throws Exception {
		WorkSignTool.setting(Host.app(), f.parse(now).getTime());
		assertEquals(1, Host.alarms().size());
		return f.format(new Date(Host.alarms().get(0).getTriggerAtMs()));
	}

	@Test
	public void remindersComeBeforeSignInSignOutTheNextWorkingDayOrNextWeek() throws Exception {
		settings();
		// Before 08:15 the reminder is today's sign-in, and at midday it is 17:15. After the day's
		// sign-out it moves to the next working day, and from Friday evening, Saturday or Sunday
		// it moves to Monday at 08:15.
		assertEquals("2024-05-08 Wed 08:15", reminderAfter("2024-05-08 Wed 07:00"));
		assertEquals("2024-05-08 Wed 17:15", reminderAfter("2024-05-08 Wed 12:00"));
		assertEquals("2024-05-09 Thu 08:15", reminderAfter("2024-05-08 Wed 18:00"));
		assertEquals("2024-05-13 Mon 08:15", reminderAfter("2024-05-10 Fri 18:00"));
		assertEquals("2024-05-13 Mon 08:15", reminderAfter("2024-05-11 Sat 10:00"));
		// a Sunday begins the calendar week here: the reminder is tomorrow's
		assertEquals("2024-05-13 Mon 08:15", reminderAfter("2024-05-12 Sun 10:00"));

		// a reboot sets it again, from now (beside the IM clock)
		long boot = System.currentTimeMillis();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertTrue(Host.alarms().stream().anyMatch(a -> a.getIntervalMs() == 0 && a.getTriggerAtMs() >= boot));
	}

	@Test
	public void theReminderNoticeOpensTheSignInPageOnce() throws Exception {
		MainActivity main = start();
		settings();
		assertEquals("success", plugin(main, GpsSignInPlugin.class, "remind", ""));
		// The background entry point runs as well, and only one alarm exists afterwards, so the
		// second setting replaces the first.
		assertEquals("success", new GpsSignInPlugin().remindBg(Host.app(), ""));
		assertEquals(1, Host.alarms().size());
		host.fireNextAlarm();
		host.settle();
		assertEquals("考勤提醒: 时间差不多了，该去打卡啦", Host.describe(Host.notifications().get(0)));
		// The last intent started is the notice service's, tagged with MSGID_WORKSIGN.
		assertEquals(EminNoticeService.MSGID_WORKSIGN.intValue(), host.started.get(host.started.size() - 1).getIntExtra("msgid", 0));
		host.tapNotification();
		host.settle();
		EminWebViewActivity sign = (EminWebViewActivity) host.current();
		assertTrue(sign instanceof WorkSignActivity);
		assertEquals(page("www/page/person/workSignin.html"), lastUrl(sign.webView));

		// The second round starts from a settings page opened over the sign-in page. Tapping the
		// notice finishes the old sign-in page and shows a new one, so two activities remain.
		follow(page("www/page/person/workSigninSetting.html"));
		plugin(host.current(), GpsSignInPlugin.class, "remind", "");
		host.fireNextAlarm();
		host.settle();
		host.tapNotification();
		host.settle();
		assertEquals(2, main.eminapp.getActivityListSize());
		assertTrue(sign.isFinishing() && host.current() instanceof WorkSignActivity);
	}
}
