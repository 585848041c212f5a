/*
 * Calls LoginPlugin.login directly against the server on port 18080 and checks the User table and
 * the clock flag after each outcome. The answer is e:-1 with no stored login, success once a login
 * is stored, and e:-1 again when the stored password no longer matches, which also empties User
 * and clears ClockService.ISACTIVITY.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import static org.junit.Assert.assertEquals;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.rmsa.receiver.ClockService;

import org.junit.Test;

import stubs.Host;

public class LoginPluginTest extends AppTestBase {

	@Test
	public void autoLoginReplacesTheUserRowOrEmptiesIt() {
		EminDbHelper db = EminDbHelper.getInstance();
		assertEquals("e:-1", LoginPlugin.login(Host.app(), "127.0.0.1", 18080));

		loggedInBefore("zs123");
		assertEquals("success", LoginPlugin.login(Host.app(), "127.0.0.1", 18080));
		assertEquals("[{\"id\":\"1001\",\"name\":\"张三\",\"orgName\":\"研发部\",\"imei\":\"860000000000001\",\"valid\":\"1\"}]",
				db.selectSql("SELECT id,name,orgName,imei,valid FROM User"));
		assertEquals(true, ClockService.ISACTIVITY);
		// the password goes in the request's body, not in its URL
		assertEquals("[POST /meris/person!mobileAutoLogin]", Host.company.requests.toString());

		db.executeSqls(new String[] { "UPDATE User SET password='changed'" });
		assertEquals("e:-1", LoginPlugin.login(Host.app(), "127.0.0.1", 18080));
		assertEquals("[]", db.selectSql("SELECT * FROM User"));
		assertEquals(false, ClockService.ISACTIVITY);
	}
}
