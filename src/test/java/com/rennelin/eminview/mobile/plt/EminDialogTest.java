/*
 * Drives the dialog bridge and reads its effects through the Robolectric shadows and the Host
 * helper: a toast, a progress dialog, alerts, confirms and input dialogs. Each button press ends
 * in a javascript: URL loaded into the page and collected by urls(), so the expected lists show
 * how each button maps to a callback and its argument.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.rennelin.eminview.mobile.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

public class EminDialogTest extends AppTestBase {

	@Test
	public void toastProgressAlertAndConfirm() {
		EminDialog d = bridge(start(), "emindialog");
		d.toast("已保存");
		ShadowLooper.idleMainLooper();
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());

		d.progressStart("加载中");
		assertTrue(Host.dialog() instanceof ProgressDialog);
		d.progressStop();
		assertEquals(null, Host.dialog());

		// Drains the URLs collected so far, so the list below holds only the dialog callbacks.
		urls();
		d.alert("提示", "完成", "好", "done");
		Host.pressButton(DialogInterface.BUTTON_POSITIVE, null);
		// Confirm buttons map to numbers, positive 1, negative 2 and neutral 3, and the third
		// label in the comma-separated list supplies the neutral button.
		d.confirm("确认", "删除吗？", "是,否", "answer");
		Host.pressButton(DialogInterface.BUTTON_NEGATIVE, null);
		d.confirm("确认", "保存吗？", "是,否,以后", "answer");
		Host.pressButton(DialogInterface.BUTTON_NEUTRAL, null);
		d.confirm("确认", "保存吗？", "是,否", "answer");
		Host.pressButton(DialogInterface.BUTTON_POSITIVE, null);
		assertEquals("[javascript:done(), javascript:answer(2), javascript:answer(3), javascript:answer(1)]", urls().toString());
	}

	@Test
	public void inputDialogsFilterTextKeepTwoDecimalsAndCancelPasswords() throws Exception {
		EminDialog d = bridge(start(), "emindialog");
		urls();
		d.textInputDialog("名称", "", "", "ok", "no");
		// Quotes, slashes and backslashes are removed, so a'b"c/d\e reaches ok as abcde; the
		// decimal dialog keeps two decimals, so 3.14159 becomes 3.14.
		Host.pressButton(DialogInterface.BUTTON_POSITIVE, "a'b\"c/d\\e");
		d.decimalInputDialog("金额", "1", "请输入金额", "ok", "no");
		Host.pressButton(DialogInterface.BUTTON_POSITIVE, "3.14159");
		d.textInputDialog("名称", "x", "", "ok", "no");
		// The test presses cancel twice, yet the expected list holds a single no().
		Host.pressButton(DialogInterface.BUTTON_NEGATIVE, null);
		d.passwordInputDialog("密码", "", "", "ok", "no");
		Host.pressButton(DialogInterface.BUTTON_NEGATIVE, null);
		assertEquals("[javascript:ok('abcde');, javascript:ok('3.14');, javascript:no();]", urls().toString());
		// After the last press no dialog is left open.
		assertFalse(Host.dialog() != null);
	}
}
