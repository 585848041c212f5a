package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import org.junit.Test;

public class EminHttpAsynRequestTest extends AppTestBase {

	@Test
	public void answersGoToTheSuccessOrErrorFunction() {
		MainActivity main = start();
		EminHttpAsynRequest asyn = bridge(main, "httpasyn");
		urls();
		asyn.loadString("GET", "http://127.0.0.1:18080/meris/system!pagedown", "appcode=rms");
		assertEquals("[javascript:httpAsynSuccessResult(httpasyn.getResultString());]", urls(1).toString());
		assertEquals("1", asyn.getResultString());

		asyn.loadString("GET", "http://127.0.0.1:18080/meris/no-such-page", "");
		assertEquals("[javascript:httpAsynErrorResult(httpasyn.getResultString());]", urls(1).toString());
		assertEquals("el:" + EminHttpRequest.HOST_ERROR, asyn.getResultString());
	}
}
