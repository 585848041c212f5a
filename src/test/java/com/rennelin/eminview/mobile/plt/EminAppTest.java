/*
 * Checks the eminapp bridge that pages see: the page stack built by following links, going back
 * with a result or through a page-set back handler, closing pages, exiting, and the version,
 * string and openUrl calls.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import org.junit.Test;

public class EminAppTest extends AppTestBase {

	@Test
	public void pageStackBackForResultBackKeyAndExit() {
		MainActivity main = start();
		Activity second = follow(page("www/page/sys/msgMgt.html"));
		Activity third = follow(page("www/page/sys/msgTreat.html"));
		EminApp app = bridge(third, "eminapp");
		// Following two links from main stacks three pages.
		assertEquals(3, app.getActivityListSize());

		// Drains earlier URLs, so the next assertion sees only what backForResult loads.
		urls();
		app.backForResult("reload");
		host.settle();
		assertTrue(third.isFinishing());
		// The previous page's function is called by name after a 100 ms timeout, and only if that
		// page defines it.
		assertEquals("[javascript:if(typeof reload=='function')setTimeout('reload()',100)]", urls().toString());

		EminApp secondApp = bridge(second, "eminapp");
		secondApp.setBackButtonFunc("onBack");
		// With a back function set, the back key calls it instead of closing the page.
		host.back();
		assertEquals("[javascript:if(typeof onBack=='function')onBack();]", urls().toString());
		secondApp.setBackButtonFunc(null);
		// Once the function is cleared, the back key closes the page again and leaves main alone.
		host.back();
		host.settle();
		assertEquals(1, main.eminapp.getActivityListSize());

		follow(page("www/page/sys/msgMgt.html"));
		Activity last = follow(page("www/page/sys/msgTreat.html"));
		// The two calls together take the stack from three pages back to one and finish the top
		// page.
		main.eminapp.finishActivityAsc(1);
		main.eminapp.finishActivityDesc(0);
		host.settle();
		assertEquals(1, main.eminapp.getActivityListSize());
		assertTrue(last.isFinishing());

		main.eminapp.exitApp();
		assertTrue(main.isFinishing());
	}

	@Test
	public void versionsStringsAndOpenUrl() {
		MainActivity main = start();
		EminApp app = bridge(main, "eminapp");
		assertEquals(Build.VERSION.SDK_INT, app.getVersionSdk());
		assertEquals(1, app.getVersionAppCode());
		assertEquals("1.0.0", app.getVersionAppName());
		assertEquals("rms", app.getString("app_code"));
		// Unknown names return an empty string, not null.
		assertEquals("", app.getString("no_such_setting"));
		for (String name : new String[] { "page_base_dir", "server_ip", "server_port", "appName" }) {
			assertTrue(name, app.getString(name).length() > 0);
		}
		// openUrl starts an ACTION_VIEW intent that carries the URL.
		app.openUrl("http://127.0.0.1/a.pdf");
		host.settle();
		Intent view = host.started.get(host.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/a.pdf", view.getAction() + " " + view.getData());
	}
}
