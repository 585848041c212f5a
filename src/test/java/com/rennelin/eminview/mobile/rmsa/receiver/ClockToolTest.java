/*
 * Checks the repeating clock alarm behind the IM connection. uiStartClock schedules it, and firing
 * it makes the service log in to Host.im; uiStopClock cancels the alarm, clears
 * ClockService.ISACTIVITY and closes the session. The second test starts the clock from boot and
 * network-change broadcasts, and shows the service stopping it when no user is stored or the
 * network is off.
 */
package com.rennelin.eminview.mobile.rmsa.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.Host;

public class ClockToolTest extends AppTestBase {

	/**
	 * Describes the first scheduled alarm as its type, trigger time and repeat interval.
	 */
	private static String alarm() {
		ShadowAlarmManager.ScheduledAlarm a = Host.alarms().get(0);
		return a.getType() + " " + a.getTriggerAtMs() + " " + a.getIntervalMs();
	}

	@Test
	public void uiClockSetsAndCancelsTheAlarmAndTheServiceConnects() throws Exception {
		MainActivity main = start();
		loggedInBefore("zs123");
		plugin(main, ClockTool.class, "uiStartClock", "");
		// The alarm is RTC_WAKEUP with its first trigger at 0, so it is already due, and it
		// repeats every 300000 ms, five minutes.
		assertEquals(AlarmManager.RTC_WAKEUP + " 0 300000", alarm());
		assertTrue(host.fireNextAlarm());
		waitFor(() -> imReceived().contains("login 1001 null:null null"));

		plugin(main, ClockTool.class, "uiStopClock", "");
		assertEquals(false, ClockService.ISACTIVITY);
		assertEquals(0, Host.alarms().size());

		// the IM session is closed too: a message waits on the server until the clock starts again
		Host.im.deliver(1002L, "person", 1001L, "TEXT", "在吗", null, null, null);
		host.settle();
		assertTrue(imReceived().stream().noneMatch(r -> r.startsWith("MSGRECEIVE")));
		plugin(main, ClockTool.class, "uiStartClock", "");
		host.fireNextAlarm();
		waitFor(() -> imReceived().stream().anyMatch(r -> r.startsWith("MSGRECEIVE")));
	}

	@Test
	public void bootAndNetworkChangesStartTheClockAndTheServiceStopsItWhenOffOrLoggedOut() {
		start();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		assertEquals(1, Host.alarms().size());
		host.fireNextAlarm();
		host.settle();
		// no User: the service reads it once, then stops the clock
		assertEquals(false, ClockService.ISACTIVITY);
		assertEquals(0, Host.alarms().size());

		// With the flag forced on, switching the network off schedules the alarm and writes a Net
		// row to AppLog; firing the alarm then removes it.
		ClockService.ISACTIVITY = true;
		Host.network(false);
		host.settle();
		assertEquals(1, Host.alarms().size());
		assertEquals("[{\"loginfo\":\"网络关闭\"}]", EminDbHelper.getInstance().selectSql("SELECT loginfo FROM AppLog WHERE type='Net'"));
		host.fireNextAlarm();
		host.settle();
		assertEquals(0, Host.alarms().size());
	}
}
