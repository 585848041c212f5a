/*
 * Sets a fixed GPS position and calls the location plugin and the sign-in plugin. Both return an
 * empty string at once and answer later. Each answer reads time|longitude|latitude|address. With
 * the network off, both answer "nonet" directly.
 */
package com.rennelin.eminview.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.rmsa.worksign.GpsSignInPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.Host;

public class LocationTest extends AppTestBase {

	@Test
	public void locationAndSignInGiveTimeCoordinatesAndTheNearestAddress() {
		MainActivity main = start();
		Host.fix(39.9147, 116.4040);
		urls();
		assertEquals("", plugin(main, GpsLocationPlugin.class, "startLocation", ""));
		assertEquals("", plugin(main, GpsSignInPlugin.class, "signIn", ""));
		List<String> got = new ArrayList<String>();
		// The two answers can come back in separate batches, so they are gathered until at least
		// two are in.
		waitFor(() -> {
			got.addAll(urls());
			return got.size() >= 2;
		});
		// Longitude comes before latitude. 116.4040 appears as 116.404 because a Java double
		// prints without trailing zeros.
		String fix = "\\(\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|116\\.404\\|39\\.9147\\|北京市东城区东华门街道天安门\"\\);";
		assertTrue(got.toString(), got.stream().anyMatch(u -> u.matches("javascript:locationResult" + fix)));
		assertTrue(got.toString(), got.stream().anyMatch(u -> u.matches("javascript:signInResult" + fix)));

		Host.network(false);
		// settle lets the app see the network change before the plugins are called again.
		host.settle();
		assertEquals("nonet", plugin(main, GpsLocationPlugin.class, "startLocation", ""));
		assertEquals("nonet", plugin(main, GpsSignInPlugin.class, "signIn", ""));
	}
}
