/*
 * Checks that the asynchronous request bridge sends each answer to its own page function: a
 * successful body goes to httpAsynSuccessResult, and a host error, prefixed el:, goes to
 * httpAsynErrorResult.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.util.List;

import org.junit.Test;

public class EminHttpAsynRequestTest extends AppTestBase {

	@Test
	public void eachAnswerGoesToTheSuccessOrErrorFunction() {
		MainActivity main = start();
		EminHttpAsynRequest asyn = bridge(main, "httpasyn");
		urls();
		// two requests under way at once on the page's one bridge
		asyn.loadString("GET", "http://127.0.0.1:18080/meris/system!pagedown", "appcode=rms");
		asyn.loadString("GET", "http://127.0.0.1:18080/meris/no-such-page", "");
		// The two replies can arrive in either order, so the collected URLs are sorted before the
		// comparison.
		List<String> got = urls(2);
		got.sort(null);
		assertEquals("[javascript:httpAsynErrorResult(\"el:" + EminHttpRequest.HOST_ERROR + "\");, javascript:httpAsynSuccessResult(\"1\");]",
				got.toString());
	}
}
