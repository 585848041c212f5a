/*
 * Follows links in the web views and checks where each one lands. A page link with a #? suffix is
 * loaded without the suffix, and the suffix is kept as the URL parameters. Another local page
 * opens a new EminWebViewActivity, an https link opens EminWebViewExplorer, and tel, sms, smsto
 * and mailto links start outside intents. The second test feeds touch swipes and checks which
 * slide function each one calls.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.rmsa.R;

import org.junit.Test;

public class EminWebViewClientTest extends AppTestBase {

	@Test
	public void linksStayInPageOpenPagesBrowserAndOtherApps() {
		MainActivity main = start();
		urls();
		follow(page("www/page/sys/msgMgt.html#?id=5"));
		assertEquals("[" + page("www/page/sys/msgMgt.html") + "]", urls().toString());
		assertEquals("?id=5", main.eminapp.getUrlParams());

		EminWebViewActivity second = (EminWebViewActivity) follow(page("www/page/sys/msgTreat.html"));
		assertEquals(EminWebViewActivity.class, second.getClass());
		assertEquals(page("www/page/sys/msgTreat.html"), lastUrl(second.webView));
		// back on the first page, its links act on it, not on the page opened last
		host.back();
		host.settle();
		follow(page("www/page/index.html#?tab=3"));
		assertEquals("?tab=3", main.eminapp.getUrlParams());

		follow("https://example.org/help");
		assertEquals(EminWebViewExplorer.class, host.current().getClass());
		assertEquals("https://example.org/help", lastUrl(host.current().findViewById(R.id.webview)));
		host.current().finish();
		host.settle();

		// The outside intents are read from host.started, counted from this point.
		int before = host.started.size();
		follow("tel:10086");
		follow("sms:10086?明天见");
		follow("smsto:10010");
		follow("mailto:a@b.cn");
		Intent dial = host.started.get(before), sms = host.started.get(before + 1);
		assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getData());
		// The text after ? in an sms link becomes the sms_body extra; the dial link uses
		// ACTION_DIAL and the message link uses ACTION_SENDTO.
		assertEquals(Intent.ACTION_SENDTO + " sms:10086 明天见", sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));
		assertEquals("smsto:10010", host.started.get(before + 2).getData().toString());
		assertEquals("mailto:a@b.cn", host.started.get(before + 3).getData().toString());
	}

	@Test
	public void swipesCallTheSlideFunctions() {
		MainActivity main = start();
		urls();
		View.OnTouchListener touch = shadowOf(main.webView).getOnTouchListener();
		// Each pair is the move from the down point (400,500) to the up point 100 ms later. 300
		// right calls slideright, 300 left calls slideleft, 400 down calls slidedown and 400 up
		// calls slideup; the small 30,30 move calls nothing, so four URLs are expected.
		float[][] moves = { { 300, 0 }, { -300, 10 }, { 0, 400 }, { 5, -400 }, { 30, 30 } };
		for (float[] m : moves) {
			long t = android.os.SystemClock.uptimeMillis();
			touch.onTouch(main.webView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 500, 0));
			touch.onTouch(main.webView, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400 + m[0], 500 + m[1], 0));
		}
		assertEquals("[javascript:if(typeof slideright=='function'){slideright();}, "
				+ "javascript:if(typeof slideleft=='function'){slideleft();}, "
				+ "javascript:if(typeof slidedown=='function'){slidedown();}, "
				+ "javascript:if(typeof slideup=='function'){slideup();}]", urls().toString());
	}
}
