/*
 * Checks the IM connection that DialogTool keeps. The login request carries the app, its host and
 * the user's groups. sendText answers "1" and reaches the server while online, and answers "-1"
 * while offline. disconnect closes the session. A heartbeat written by the client is answered by
 * the server's keep-alive filter, and that answer shows up as a new response line in AppLog.
 */
package com.rennelin.im.mina.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.im.mina.message.IMRequest;
import com.rennelin.im.mina.message.heartbeat.ClientMsgFactory;

import java.lang.reflect.Field;

import org.apache.mina.core.session.IoSession;
import org.junit.Test;

import stubs.Host;

public class DialogToolTest extends AppTestBase {

	@Test
	public void connectSendTextOfflineAndDisconnect() throws Exception {
		MainActivity main = start();
		imLoggedIn();
		// The first request the server receives is the login, which carries the user's group ids 7
		// and 8.
		IMRequest login = Host.im.received.get(0);
		assertEquals("rms 127.0.0.1", login.getFromApp() + " " + login.getFromAppHost());
		assertArrayEquals(new Long[] { 7L, 8L }, login.getGroupId());

		String msg = "{\"targetType\":\"person\",\"targetId\":1002,\"seq\":\"s1\",\"msg\":\"你好\"}";
		assertEquals("1", plugin(main, DialogTool.class, "sendText", msg));
		waitFor(() -> imReceived().contains("text 1001 person:1002 你好"));
		// the server's acknowledgement is kept as the sent message
		waitFor(() -> EminDbHelper.getInstance().selectSql("SELECT content FROM DialogResponse").contains("你好"));

		Host.network(false);
		// settle lets the network change reach the app before the send is tried.
		host.settle();
		assertEquals("-1", plugin(main, DialogTool.class, "sendText", msg));
		Host.network(true);
		host.settle();
		// The session object is kept here so its connected state can still be polled after
		// disconnect.
		IoSession s = session();
		DialogTool.disconnect();
		waitFor(() -> !s.isConnected());
	}

	@Test
	public void clientHeartbeatIsAnsweredByTheServer() throws Exception {
		start();
		imLoggedIn();
		IoSession s = session();
		int answers = responses();
		// The heartbeat is written straight onto the session, not through any plugin call.
		s.write(new ClientMsgFactory().getRequest(s));
		waitFor(() -> responses() > answers);
		// the server's keep-alive filter answered it: its handler never saw the heartbeat
		assertTrue(imReceived().stream().noneMatch(r -> r.startsWith("HeartBeat")));
		assertTrue(s.isConnected());
	}

	/** The responses the client's keep-alive filter has looked at. */
	private static int responses() {
		// selectSql returns JSON text such as [{"n":"3"}], and removing every non-digit leaves the
		// count, here 3. The column is named n so that no other digits can mix in.
		return Integer.parseInt(EminDbHelper.getInstance()
				.selectSql("SELECT count(*) AS n FROM AppLog WHERE loginfo LIKE '[get response%'").replaceAll("\\D", ""));
	}

	private static IoSession session() throws Exception {
		// The session is a private static field, so it is read by reflection with the object
		// argument null.
		Field f = DialogTool.class.getDeclaredField("session");
		f.setAccessible(true);
		return (IoSession) f.get(null);
	}
}
