/*
 * Checks how the IM client's adapter handles traffic around login. Messages still pending in
 * DialogResponse are sent again after login, and their rows lose the pending seq once
 * acknowledged. Pushes queued while offline become stored Message rows and one summary
 * notification, while a push that arrives online is confirmed and noticed on its own. Incoming
 * chat messages are confirmed, stored, noticed through EminNoticeService, and announced to the
 * page.
 */
package com.rennelin.im.mina.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminNoticeService;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import stubs.Host;

public class DialogAdapterTest extends AppTestBase {
	/**
	 * The app's database helper, used here both to seed rows and to read them back as JSON text.
	 */
	private final EminDbHelper db = EminDbHelper.getInstance();

	/**
	 * Walks the started intents from newest to oldest and returns the latest one aimed at
	 * EminNoticeService, or null if there is none.
	 */
	private Intent lastNotice() {
		for (int i = host.started.size() - 1; i >= 0; i--) {
			if (host.started.get(i).getComponent().getClassName().equals(EminNoticeService.class.getName())) {
				return host.started.get(i);
			}
		}
		return null;
	}

	@Test
	public void loginSendsPendingMessagesAgainAndAcksRemoveThem() throws Exception {
		start();
		File photo = new File(Host.app().getCacheDir(), "p.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// Two rows are seeded as pending before login: a person text and a group IMG whose content
		// is a local photo path. A non-empty seq is what marks a row as still unsent.
		db.executeSqls(new String[] {
				"INSERT INTO DialogResponse (id, targetType, targetId, msgType, content, seq) VALUES ('1', 'person', '1002', 'TEXT', '稍等', 'p1')",
				"INSERT INTO DialogResponse (id, targetType, targetId, msgType, content, mediaName, seq) VALUES ('2', 'group', '7', 'IMG', '"
						+ photo.getPath() + "', 'p.jpg', 'p2')" });
		imLoggedIn();
		// Three requests are expected: the first is the login, and the next two are the resent
		// rows in the order they were inserted.
		waitFor(() -> imReceived().size() == 3);
		List<String> in = imReceived();
		assertEquals("TEXT 1001 person:1002 稍等", in.get(1));
		assertTrue(in.get(2), in.get(2).matches("IMG 1001 group:7 \\[\"\\d+_p\\.jpg\"\\]"));
		waitFor(() -> db.selectSql("SELECT * FROM DialogResponse WHERE seq<>''").equals("[]"));
	}

	@Test
	public void offlinePushesArriveAsOneNoticeAndPushesAreConfirmed() throws Exception {
		start();
		Host.im.push(1001L, "{\"id\":601,\"title\":\"审批\",\"content\":\"请审批\",\"categoryCode\":\"todo\",\"categoryId\":3}");
		Host.im.push(1001L, "{\"id\":602,\"title\":\"公告\",\"content\":\"放假通知\",\"categoryCode\":\"notice\"}");
		imLoggedIn();
		waitFor(() -> lastNotice() != null);
		// Both offline pushes are stored with newStatus 1.
		assertEquals("[{\"id\":\"601\",\"newStatus\":\"1\"},{\"id\":\"602\",\"newStatus\":\"1\"}]", db.selectSql("SELECT id,newStatus FROM Message ORDER BY id"));
		// Two offline pushes give a single notification with a count, not one notification each.
		assertEquals("RMS: 你有2条新消息", Host.describe(Host.notifications().get(0)));

		Host.im.push(1001L, "{\"id\":603,\"title\":\"会议\",\"content\":\"三点开会\",\"categoryCode\":\"notice\"}");
		// A push received while online is confirmed to the server with PUSHRECEIVE, and its own
		// content is shown.
		waitFor(() -> imReceived().stream().anyMatch(s -> s.startsWith("PUSHRECEIVE")));
		assertEquals("RMS: 三点开会", Host.describe(Host.notifications().get(0)));
		// Each stored row yields one object in the JSON list, so splitting on commas counts them.
		// For example, three rows give three pieces.
		assertEquals(3, db.selectSql("SELECT id FROM Message").split(",").length);
	}

	@Test
	public void messagesFromOthersAreConfirmedStoredAndNoticed() throws Exception {
		MainActivity main = start();
		imLoggedIn();
		urls();
		Host.im.deliver(1002L, "person", 1001L, "TEXT", "在吗", null, null, null);
		// The client confirms a received message to the server with MSGRECEIVE.
		waitFor(() -> imReceived().stream().anyMatch(s -> s.startsWith("MSGRECEIVE")));
		waitFor(() -> lastNotice() != null);
		// The notification shows the sender's display name and the message text.
		assertEquals("RMS: 李四:在吗", Host.describe(Host.notifications().get(0)));
		// The notice intent names the activity to open in its "clazz" extra.
		assertEquals("com.rennelin.eminview.mobile.util.EminNotificationActivity", lastNotice().getStringExtra("clazz"));
		assertTrue(urls().contains("javascript:if(typeof dialogNewmsg=='function')dialogNewmsg();"));
		assertEquals("[{\"fromId\":\"1002\",\"content\":\"在吗\"}]", db.selectSql("SELECT fromId,content FROM DialogResponse"));

		// For a group image, the notification puts the group name before the sender and shows a
		// picture phrase instead of the content.
		Host.im.deliver(1002L, "group", 7L, "IMG", "[\"1_a.jpg\"]", "a.jpg", null, null);
		waitFor(() -> Host.describe(Host.notifications().get(0)).endsWith("发来一张图片"));
		assertEquals("RMS: 研发群-李四:发来一张图片", Host.describe(Host.notifications().get(0)));
	}
}
