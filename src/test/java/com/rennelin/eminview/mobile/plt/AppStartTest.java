/*
 * Checks a first start on an empty database and then a second start. The schema is at version 1
 * with its default Parameter row. The first start loads init.html and fetches the pages, and the
 * next start goes straight to index.html.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.io.File;

import org.junit.Test;

import stubs.Host;

public class AppStartTest extends AppTestBase {

	@Test
	public void firstStartAppliesSchemaFetchesPagesAndNextStartOpensIndex() {
		EminDbHelper dbh = EminDbHelper.getInstance();
		assertEquals(1, dbh.getDbVersion());
		assertEquals("[{\"id\":\"dtime\",\"value\":\"0\"}]", dbh.selectSql("SELECT * FROM Parameter"));

		MainActivity main = host.start();
		// First start: the bundled init page, then the call that tells the page setup has
		// finished.
		assertEquals("[file:///android_asset/init.html, javascript:if(typeof initPageFinished=='function'){initPageFinished();}]",
				urls(2).toString());
		// The pages are recorded as version 1 and unpacked under the files directory.
		assertEquals(1, EminSharedPref.getInstance(main).getInt("pageVersion"));
		assertTrue(new File(main.getFilesDir(), "www/page/person/workSignin.html").exists());

		main.finish();
		// Second start: no fetch; the last URL is index.html under page_base_dir.
		MainActivity again = host.start();
		assertEquals(Host.app().getString(com.rennelin.eminview.mobile.rmsa.R.string.page_base_dir) + "www/page/index.html",
				lastUrl(again.webView));
	}
}
