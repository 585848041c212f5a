/*
 * The start's stand-in for the device that hosts the app (Robolectric underneath): it starts the
 * servers' stand-ins, runs the services and activities the app starts, as Android would, and does
 * the user's and the device's part. Used by the start (AppStart) and by the tests. See README.md.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.rmsa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class Host {
	public static CompanyServer company;
	public static ImServer im;

	/** Every intent the app started (activities and services), in order. */
	public final List<Intent> started = new ArrayList<Intent>();
	/** The app's own activities that were launched, the newest last. */
	public final List<Activity> activities = new ArrayList<Activity>();

	/** Starts the servers' stand-ins on the ports the app's settings name, once per JVM. */
	public static synchronized void startServers() throws Exception {
		if (company == null) {
			Application app = RuntimeEnvironment.getApplication();
			File stubs = new File(System.getProperty("stubs.dir", "stubs"));
			company = new CompanyServer(stubs, Integer.parseInt(app.getString(R.string.server_port)));
			im = new ImServer(stubs, Integer.parseInt(app.getString(R.string.msgserver_port)),
					Integer.parseInt(app.getString(R.string.msgserverres_port)));
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the app's launcher activity. */
	public MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		activities.add(main);
		return main;
	}

	/** The newest launched activity that is not finishing. */
	public Activity current() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	/**
	 * Lets the app's threads and main looper run, runs the services it started and launches its own
	 * activities, until nothing changes for quietMillis (at most 15 s).
	 */
	public void settle(long quietMillis) {
		long quietSince = System.currentTimeMillis(), end = quietSince + 15000;
		int last = -1;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			runStarted();
			int now = WebViewRecorder.loaded.size() + started.size() + notificationCount();
			if (now != last) {
				last = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMillis) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void settle() {
		settle(400);
	}

	@SuppressWarnings("unchecked")
	private void runStarted() {
		Application app = app();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			started.add(i);
			Class<?> c = ownClass(i);
			if (c != null) {
				Robolectric.buildService((Class<Service>) c, i).create().startCommand(0, started.size());
			}
		}
		List<Activity> sources = new ArrayList<Activity>(activities);
		for (Activity a : sources) {
			while ((i = shadowOf(a).getNextStartedActivity()) != null) {
				launch(i);
			}
		}
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			launch(i);
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent i) {
		started.add(i);
		Class<?> c = ownClass(i);
		if (c != null && Activity.class.isAssignableFrom(c)) {
			activities.add(Robolectric.buildActivity((Class<Activity>) c, i).setup().get());
		}
	}

	private static Class<?> ownClass(Intent i) {
		if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app().getPackageName())) {
			return null;
		}
		try {
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static int notificationCount() {
		return shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size();
	}

	/** Fires the next alarm the app set; false when there is none. */
	public boolean fireNextAlarm() {
		ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		am.fireAlarm(alarm);
		return true;
	}

	/** True when on the main thread: the looper the app's UI runs on. */
	public static boolean onMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
