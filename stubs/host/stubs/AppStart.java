/*
 * The start. It stands in for the pages, the user and the device: it starts the servers' stand-ins and
 * the app (EminApplication, then MainActivity) under Robolectric, then reads lines from standard input.
 * A line is either a bridge call as a page makes it, e.g. emindb.selectSql('SELECT * FROM Message'),
 * or a host line (starting with !) for what the user, the device, another app or a server does. After
 * each line it prints the return value and what the app did. The README lists the line forms.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.utils.MsgTool;
import com.rennelin.eminview.mobile.plt.EminApplication;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.rennelin.eminview.mobile.rmsa.R;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	private final Host host = new Host();
	private final Set<String> shown = new HashSet<String>();
	private final Set<Notification> shownNotifications = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	private int urls = 0, intents = 0;
	private Dialog lastDialog;
	private String lastToast;

	/** Each start is a fresh install: no database from an earlier run. */
	@BeforeClass
	public static void freshInstall() {
		Host.DATABASE.delete();
	}

	@Test
	public void run() throws Exception {
		System.setOut(System.err); // the app's own printing goes to standard error
		Host.startServers();
		out.println("started: " + host.start().getClass().getName());
		host.settle();
		report();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			out.println("> " + line);
			try {
				Object r = line.startsWith("!") ? hostLine(line.substring(1)) : call(line);
				out.println("  = " + r);
			} catch (Exception e) {
				out.println("  ! " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
			}
			host.settle();
			report();
		}
		Host.company.stop();
		Host.im.stop();
	}

	/** bridge.method(arg, ...) on the bridge object the current activity's WebView holds */
	private Object call(String line) throws Exception {
		int dot = line.indexOf('.'), open = line.indexOf('(');
		if (!(host.current() instanceof EminWebViewActivity)) {
			throw new IllegalStateException("no page on top");
		}
		WebView webView = ((EminWebViewActivity) host.current()).webView;
		Object bridge = shadowOf(webView).getJavascriptInterface(line.substring(0, dot));
		if (bridge == null) {
			throw new IllegalArgumentException("no bridge " + line.substring(0, dot));
		}
		List<String> args = args(line.substring(open + 1, line.lastIndexOf(')')));
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(line.substring(dot + 1, open)) && m.getParameterTypes().length == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = convert(args.get(i), m.getParameterTypes()[i]);
				}
				Object r = m.invoke(bridge, values);
				return m.getReturnType() == void.class ? "(void)" : r;
			}
		}
		throw new NoSuchMethodException(line.substring(0, open) + " with " + args.size() + " arguments");
	}

	/** JavaScript literals: 'text', "text", numbers, true/false/null, [array] */
	private static List<String> args(String s) {
		List<String> out = new ArrayList<String>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == ' ' || c == ',') {
				i++;
			} else if (c == '\'' || c == '"') {
				StringBuilder b = new StringBuilder("\"");
				for (i++; s.charAt(i) != c; i++) {
					if (s.charAt(i) == '\\') {
						b.append(s.charAt(i++));
					} else if (s.charAt(i) == '"') {
						b.append('\\');
					}
					b.append(s.charAt(i));
				}
				out.add(b.append('"').toString());
				i++;
			} else {
				int depth = 0, j = i;
				boolean quoted = false;
				for (; j < s.length() && (depth > 0 || quoted || s.charAt(j) != ','); j++) {
					char d = s.charAt(j);
					quoted ^= d == '\'' || d == '"';
					depth += quoted ? 0 : d == '[' ? 1 : d == ']' ? -1 : 0;
				}
				out.add(s.substring(i, j).trim());
				i = j;
			}
		}
		return out;
	}

	private static Object convert(String literal, Class<?> type) throws Exception {
		if (literal.equals("null")) {
			return null;
		}
		if (literal.startsWith("\"")) {
			String v = new JSONArray("[" + literal + "]").getString(0);
			return type == String.class ? v : convert(v, type);
		}
		if (type == String[].class) {
			JSONArray a = new JSONArray(literal);
			String[] v = new String[a.length()];
			for (int i = 0; i < v.length; i++) {
				v[i] = a.getString(i);
			}
			return v;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(literal);
		}
		return literal;
	}

	private Object hostLine(String line) throws Exception {
		String[] w = line.split(" ", 2);
		String rest = w.length > 1 ? w[1].trim() : "";
		String[] p = rest.split(" ", 3);
		switch (w[0]) {
		case "back":
			host.back();
			return "back key";
		case "button":
			int which = p[0].equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: p[0].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
			Host.pressButton(which, p.length > 1 ? rest.substring(p[0].length()).trim() : null);
			return "pressed " + p[0];
		case "picker":
			Host.setPicker(rest);
			return "picker set to " + rest;
		case "result":
			Intent data = new Intent();
			if (p.length > 1) {
				JSONObject extras = new JSONObject(rest.substring(p[0].length()).trim());
				for (Iterator<String> k = extras.keys(); k.hasNext();) {
					String key = k.next();
					data.putExtra(key, extras.getString(key));
				}
			}
			host.result(p[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
			return "result " + p[0];
		case "photo":
			host.photoResult();
			return "photo taken";
		case "pick":
			host.fileResult(rest);
			return "picked " + rest;
		case "fix":
			Host.fix(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
			return "location " + rest;
		case "net":
			Host.network(p[0].equals("on"));
			return "network " + p[0];
		case "broadcast":
			Host.app().sendBroadcast(new Intent(rest));
			return "sent " + rest;
		case "alarm":
			return host.fireNextAlarm() ? "alarm fired" : "no alarm set";
		case "tap":
			host.tapNotification();
			return "notification tapped";
		case "scanner":
			Host.installScanner();
			return "scanner installed";
		case "link":
			WebView view = ((EminWebViewActivity) host.current()).webView;
			return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, rest);
		case "swipe":
			return swipe(rest);
		case "wait":
			Host.sleep(Long.parseLong(rest));
			return "waited";
		case "chat":
		case "groupchat":
			EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			boolean group = w[0].equals("groupchat");
			m.setChatType(group ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
			m.setFrom(MsgTool.phoneToCode(group ? p[1] : p[0]));
			m.setTo(group ? p[0] : EminApplication.getInstance().getUserName());
			m.addBody(new TextMessageBody(group ? p[2] : rest.substring(p[0].length()).trim()));
			EMChatManager.getInstance().receiveMessage(m);
			return "chat message " + m.getMsgId();
		case "cmd":
			EMMessage cmd = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
			cmd.setFrom(MsgTool.phoneToCode(p[0]));
			cmd.addBody(new CmdMessageBody(p[1]));
			EMChatManager.getInstance().receiveMessage(cmd);
			return "cmd message " + cmd.getMsgId();
		case "ack":
			String from = MsgTool.phoneToCode(p[0]);
			EMConversation c = EMChatManager.getInstance().getAllConversations().get(from);
			List<EMMessage> ms = c == null ? new ArrayList<EMMessage>() : c.getAllMessages();
			for (int i = ms.size() - 1; i >= 0; i--) {
				EMMessage sent = ms.get(i);
				if (!from.equals(sent.getFrom())) {
					EMChatManager.getInstance().receiveAck(from, sent.getMsgId());
					ShadowLooper.idleMainLooper();
					return "ack of " + sent.getMsgId() + (sent.isAcked ? ": acked" : ": not marked acked");
				}
			}
			return "no message sent to " + p[0];
		case "send":
			View screen = host.current().getWindow().getDecorView();
			Host.find(screen, EditText.class).setText(rest);
			Host.find(screen, Button.class).performClick();
			return "sent " + rest;
		case "item":
			ListView list = Host.find(host.current().getWindow().getDecorView(), ListView.class);
			int at = Integer.parseInt(rest);
			return list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getItemIdAtPosition(at));
		case "call":
			EMChatManager.getInstance().receiveCall(MsgTool.phoneToCode(p[0]));
			return "call from " + p[0];
		case "message":
			Host.company.postMessage(new JSONObject(rest));
			return "message posted";
		case "push":
			Host.im.push(Long.valueOf(p[0]), rest.substring(p[0].length()).trim());
			return "push to " + p[0];
		case "im":
			Host.im.deliver(Long.valueOf(p[0]), p[1], Long.valueOf(p[2].split(" ", 2)[0]), "TEXT",
					p[2].split(" ", 2)[1], null, null, null);
			return "im from " + p[0];
		default:
			throw new IllegalArgumentException("unknown host line !" + w[0]);
		}
	}

	private Object swipe(String direction) {
		View view = ((EminWebViewActivity) host.current()).webView;
		float dx = direction.equals("right") ? 300 : direction.equals("left") ? -300 : 0;
		float dy = direction.equals("down") ? 400 : direction.equals("up") ? -400 : 0;
		long t = android.os.SystemClock.uptimeMillis();
		View.OnTouchListener l = shadowOf(view).getOnTouchListener();
		l.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 500, 0));
		l.onTouch(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400 + dx, 500 + dy, 0));
		return "swiped " + direction;
	}

	/** What the app did since the last report. */
	private void report() {
		List<String> loaded = new ArrayList<String>(WebViewRecorder.loaded);
		for (String u : loaded.subList(Math.min(urls, loaded.size()), loaded.size())) {
			out.println("  loaded: " + u);
		}
		urls = loaded.size();
		for (Intent i : host.started.subList(intents, host.started.size())) {
			out.println("  started: " + describe(i));
		}
		intents = host.started.size();
		for (Notification n : Host.notifications()) {
			if (shownNotifications.add(n)) {
				out.println("  notification: " + Host.describe(n));
			}
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (ShadowAlarmManager.ScheduledAlarm a : Host.alarms()) {
			String s = f.format(new Date(a.getTriggerAtMs())) + (a.interval > 0 ? ", every " + a.interval + " ms" : "")
					+ " -> " + describe(shadowOf(a.operation).getSavedIntent());
			if (shown.add("a" + s)) {
				out.println("  alarm: " + s);
			}
		}
		Dialog d = Host.dialog();
		if (d != null && d != lastDialog) {
			CharSequence title = shadowOf(d).getTitle(), msg = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
			out.println("  dialog: " + title + (msg != null ? " / " + msg : ""));
		}
		lastDialog = d;
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			out.println("  toast: " + toast);
		}
		lastToast = toast;
		Activity top = host.current();
		out.println("  top: " + (top == null ? "none" : top.getClass().getSimpleName()
				+ (top instanceof EminWebViewActivity && ((EminWebViewActivity) top).webView != null
						? " " + ((WebViewRecorder) Shadow.extract(((EminWebViewActivity) top).webView)).page : "")));
		if (top != null && !(top instanceof EminWebViewActivity)) {
			// a screen that is not a page: its title and list
			TextView title = top.findViewById(R.id.chat_title);
			if (title != null) {
				out.println("    title: " + title.getText());
			}
			ListView list = Host.find(top.getWindow().getDecorView(), ListView.class);
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				out.println("    " + i + ": " + list.getAdapter().getItem(i));
			}
		}
	}

	private static String describe(Intent i) {
		StringBuilder b = new StringBuilder(i.getComponent() != null ? i.getComponent().getShortClassName() : String.valueOf(i.getAction()));
		if (i.getData() != null) {
			b.append(" ").append(i.getData());
		}
		if (i.getType() != null) {
			b.append(" (").append(i.getType()).append(")");
		}
		Bundle e = i.getExtras();
		if (e != null) {
			for (String k : e.keySet()) {
				b.append(" ").append(k).append("=").append(e.get(k));
			}
		}
		return b.toString();
	}
}
