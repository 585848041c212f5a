package com.rennelin.eminview.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.plt.EminPlugin;
import com.rennelin.eminview.mobile.plt.EminSharedPref;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.rmsa.R;
import com.rennelin.eminview.mobile.rmsa.receiver.ClockService;
import com.rennelin.eminview.mobile.rmsa.receiver.NetstateReceiver;
import com.rennelin.eminview.mobile.rmsa.worksign.WorkSignTool;
import com.rennelin.im.mina.client.DialogTool;
import com.rennelin.im.mina.message.IMRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.WebViewRecorder;

/** Runs the app under Robolectric with the servers' stand-ins; each test starts from a new database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@BeforeClass
	public static void newDatabase() {
		Host.DATABASE.delete();
	}

	protected Host host;

	@Before
	public void resetApp() throws Exception {
		setStatic(EminSharedPref.class, "esp", null);
		setStatic(NetstateReceiver.class, "netAvailable", null);
		for (String f : new String[] { "context", "msgserver_ip", "msgserver_port", "connector", "session", "personId",
				"groupIds", "fromApp", "fromAppHost" }) {
			setStatic(DialogTool.class, f, null);
		}
		EminHttpRequest.logininfo = null;
		EminHttpRequest.cons.clear();
		ClockService.ISACTIVITY = null;
		WorkSignTool.finishinit = false;
		EminPlugin.c = null;
		ChatActivity.activityInstance = null;
		WebViewRecorder.loaded.clear();
		Host.startServers();
		Host.company.reset();
		Host.im.reset();
		host = new Host();
	}

	@After
	public void closeApp() {
		DialogTool.disconnect();
		Host.DATABASE.delete();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts the app and waits for its pages. */
	protected MainActivity start() {
		MainActivity main = host.start();
		waitFor(() -> WebViewRecorder.loaded.contains("javascript:if(typeof initPageFinished=='function'){initPageFinished();}"));
		host.settle();
		return main;
	}

	public static final String SERVER = "http://127.0.0.1:18080";

	/** The User row of a user who logged in before (imsi, password, cellnumber as the server knows them). */
	protected static void loggedInBefore(String password) {
		EminDbHelper.getInstance().executeSqls(new String[] { "INSERT INTO User (id, name, password, cellnumber, imsi) "
				+ "VALUES ('1001', 'old', '" + password + "', '13800000001', '460001234567801')" });
	}

	/** Waits (letting the app run) until the condition holds, at most 10 s. */
	protected void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			host.settle(50);
		}
	}

	/** User 1001 (with a colleague and two teams) is connected to the IM server. */
	protected void imLoggedIn() {
		loggedInBefore("zs123");
		EminDbHelper.getInstance().executeSqls(new String[] { "INSERT INTO Person (id, name, cellnumber) VALUES ('1002', '李四', '13800000002')",
				"INSERT INTO Team (id, name, easeMobId) VALUES ('7', '研发群', 'g7')", "INSERT INTO Team (id, name) VALUES ('8', '全体')" });
		DialogTool.connect(Host.app());
		waitFor(() -> imReceived().contains("login 1001 null:null null"));
		host.settle();
	}

	/** The next n URLs the app's WebViews load (waiting for the app's threads), and any that follow at once. */
	protected List<String> urls(int n) {
		List<String> got = new ArrayList<String>();
		waitFor(() -> {
			got.addAll(urls());
			return got.size() >= n;
		});
		host.settle();
		got.addAll(urls());
		return got;
	}

	/** What the IM server's stand-in took in, as "type fromId target content". */
	protected static List<String> imReceived() {
		List<String> out = new ArrayList<String>();
		synchronized (Host.im.received) {
			for (IMRequest r : Host.im.received) {
				out.add(r.getMsgType() + " " + r.getFromId() + " " + r.getTargetType() + ":" + r.getTargetId() + " " + r.getContent());
			}
		}
		return out;
	}

	/** A page of the downloaded pages, e.g. www/page/index.html */
	protected static String page(String path) {
		return Host.app().getString(R.string.page_base_dir) + path;
	}

	/** The user follows a link of the current page. */
	protected Activity follow(String url) {
		WebView webView = ((EminWebViewActivity) host.current()).webView;
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		host.settle();
		return host.current();
	}

	/** A page calls eminplugin.execute. */
	protected String plugin(Activity activity, Class<?> c, String method, String params) {
		String r = this.<EminPlugin>bridge(activity, "eminplugin").execute(c.getName(), method, params);
		host.settle();
		return r;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T bridge(Activity activity, String name) {
		return (T) shadowOf(((EminWebViewActivity) activity).webView).getJavascriptInterface(name);
	}

	protected static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The URLs the app's WebViews loaded since the last call. */
	protected static List<String> urls() {
		synchronized (WebViewRecorder.loaded) {
			List<String> out = new ArrayList<String>(WebViewRecorder.loaded);
			WebViewRecorder.loaded.clear();
			return out;
		}
	}
}
