/*
 * The start's stand-in for the device that hosts the app (Robolectric underneath): it starts the
 * servers' stand-ins, runs the services and activities the app starts as Android would, and does the
 * user's and the device's part (buttons, other apps' results, a location fix, the network, alarms,
 * notifications, the back key). Used by the start (AppStart) and by the tests. See README.md.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.rmsa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Host {
	/** The app's database, at the path EminDbHelper opens */
	public static final File DATABASE = new File("/data/data/com.rennelin.eminview.mobile.rmsa/databases/rmsa.db");
	public static CompanyServer company;
	public static ImServer im;

	/** Every intent the app started (activities and services), in order. */
	public final List<Intent> started = new ArrayList<Intent>();
	/** The app's own activities, launched in this order; the top one is the last not finished. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** The last intent started for another app (camera, picker, scanner...) */
	private Intent lastExternal;
	private Activity lastExternalFrom;
	private int picked = 0;

	public Host() {
		// the device's storage card is in, and its SIM is user 1001's (stubs/data/users.json)
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("13800000001");
		shadowOf(tm).setSubscriberId("460001234567801");
		shadowOf(tm).setDeviceId("860000000000001");
	}

	/** Starts the servers' stand-ins on the ports the app's settings name, once (all tests share one sandbox). */
	public static synchronized void startServers() throws Exception {
		if (company == null) {
			Application app = app();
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
		return (MainActivity) launch(new Intent(app(), MainActivity.class), MainActivity.class);
	}

	/** The activity on top. */
	public Activity current() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) {
				return stack.get(i).get();
			}
		}
		return null;
	}

	/**
	 * Lets the app's threads and main looper run, runs the services it started, launches its own
	 * activities and closes finished ones, until nothing changes for quietMillis (at most 20 s).
	 */
	public void settle(long quietMillis) {
		long quietSince = System.currentTimeMillis(), end = quietSince + 20000;
		int last = -1;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			runStarted();
			closeFinished();
			int now = WebViewRecorder.loaded.size() + started.size() + notifications().size() + stack.size();
			if (now != last) {
				last = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMillis) {
				return;
			}
			sleep(20);
		}
	}

	public void settle() {
		settle(300);
	}

	@SuppressWarnings("unchecked")
	private void runStarted() {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			started.add(i);
			Class<?> c = ownClass(i);
			if (c != null) {
				Robolectric.buildService((Class<Service>) c, i).create().startCommand(0, started.size());
			}
		}
		for (ActivityController<? extends Activity> a : new ArrayList<ActivityController<? extends Activity>>(stack)) {
			while ((i = shadowOf(a.get()).getNextStartedActivity()) != null) {
				started(i, a.get());
			}
		}
		while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
			started(i, null);
		}
	}

	@SuppressWarnings("unchecked")
	private void started(Intent i, Activity from) {
		started.add(i);
		Class<?> c = ownClass(i);
		if (c != null && Activity.class.isAssignableFrom(c)) {
			launch(i, (Class<? extends Activity>) c);
		} else {
			lastExternal = i;
			lastExternalFrom = from;
		}
	}

	private Activity launch(Intent i, Class<? extends Activity> c) {
		Activity top = current();
		if (top != null) {
			controllerOf(top).pause().stop();
		}
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i).setup();
		stack.add(ac);
		return ac.get();
	}

	/** Destroys finished activities; the one that comes back on top is restarted. */
	private void closeFinished() {
		boolean topClosed = false;
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> ac = stack.get(k);
			if (ac.get().isFinishing()) {
				topClosed |= k == stack.size() - 1;
				stack.remove(k);
				ac.pause().stop().destroy();
			}
		}
		if (topClosed && !stack.isEmpty()) {
			stack.get(stack.size() - 1).restart().start().resume();
		}
	}

	private ActivityController<? extends Activity> controllerOf(Activity a) {
		for (ActivityController<? extends Activity> ac : stack) {
			if (ac.get() == a) {
				return ac;
			}
		}
		throw new IllegalStateException("not launched: " + a);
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

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** A notification as "title: text". */
	public static String describe(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Fires the next alarm the app set; false when there is none. */
	public boolean fireNextAlarm() {
		ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		am.fireAlarm(alarm);
		return true;
	}

	/** The user taps the newest notification; one that cancels itself goes. */
	public void tapNotification() throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		android.service.notification.StatusBarNotification newest = null;
		for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
			if (newest == null || n.getPostTime() >= newest.getPostTime()) {
				newest = n;
			}
		}
		newest.getNotification().contentIntent.send();
		if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			nm.cancel(newest.getTag(), newest.getId());
		}
	}

	/** The user presses and lets go of the back key. */
	public void back() {
		long t = android.os.SystemClock.uptimeMillis();
		int back = KeyEvent.KEYCODE_BACK;
		Activity top = current();
		KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, back, 0);
		top.onKeyDown(back, down);
		// as the system does: the key's release counts only when the press was tracked
		if ((down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0) {
			top.onKeyUp(back, new KeyEvent(t, t, KeyEvent.ACTION_UP, back, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
		}
	}

	/** The dialog on screen, if any. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The user types text (when not null) into the dialog's field and presses one of its buttons. */
	public static void pressButton(int which, String text) {
		AlertDialog d = (AlertDialog) dialog();
		if (text != null) {
			find(d.getWindow().getDecorView(), EditText.class).setText(text);
		}
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The user sets the date ("y-m-d") or time ("h:m") of the picker in the dialog. */
	public static void setPicker(String value) {
		View root = dialog().getWindow().getDecorView();
		String[] p = value.split("[-:]");
		if (value.contains("-")) {
			find(root, DatePicker.class).updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
		} else {
			TimePicker t = find(root, TimePicker.class);
			t.setCurrentHour(Integer.parseInt(p[0]));
			t.setCurrentMinute(Integer.parseInt(p[1]));
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The other app started last hands its result back. */
	public void result(int resultCode, Intent data) {
		Activity to = lastExternalFrom != null ? lastExternalFrom : current();
		shadowOf(to).receiveResult(lastExternal, resultCode, data);
	}

	/**
	 * The camera app's result, as cameras of the app's API level gave it: the picture saved as a file,
	 * its content entry as the data and a thumbnail under the extra "data".
	 */
	public void photoResult() throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(70, 130, 180));
		File photo = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_" + (picked + 1) + ".jpg");
		photo.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		result(Activity.RESULT_OK, fileEntry(photo.getPath()).putExtra("data", b));
	}

	/** A picker's (or recorder's) result: a content entry whose _data column is the file's path. */
	public void fileResult(String path) {
		result(Activity.RESULT_OK, fileEntry(path));
	}

	private Intent fileEntry(final String path) {
		Uri uri = Uri.parse("content://stubs.picker/file/" + (++picked));
		shadowOf(app().getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return "_data".equals(column) ? 0 : -1;
			}

			public String getString(int column) {
				return path;
			}

			public void close() {
			}
		});
		return new Intent().setData(uri);
	}

	/** The device's last known location. */
	public static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The network goes on or off, and the system says so. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The barcode scanner app is installed. */
	public static void installScanner() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.google.zxing.client.android";
		p.applicationInfo = new android.content.pm.ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		shadowOf(app().getPackageManager()).installPackage(p);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
