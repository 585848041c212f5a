/*
 * Runs device plugins through the started main activity and checks what they answer. A QR image is
 * written and decoded back with ZXing, and the date and time pickers answer zero-padded values.
 * The phone numbers and camera photos are also read back through their plugins. Each plugin method
 * is called by name with one string argument. The test then checks either the returned string or
 * the javascript URLs that urls() has gathered. A bare urls() call before an action empties the
 * gathered list, so a later urls() holds only that action's answers.
 */
package com.rennelin.eminview.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.io.File;

import org.junit.Test;

import stubs.Host;

public class DevicePluginsTest extends AppTestBase {

	@Test
	public void qrCodeDecodesBackToItsText() throws Exception {
		MainActivity main = start();
		// The text holds non-ASCII characters and a colon, so decoding the image later checks that
		// the encoding survives the round trip, not only that a file appeared. The file name "me"
		// ends up as me.png under Android/data/Rms/QRCode on external storage.
		String path = plugin(main, TwoDimensionCode.class, "create", "{\"text\":\"签到:1001\",\"fileName\":\"me\",\"width\":200}");
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/Rms/QRCode/me.png", path);
		Bitmap b = BitmapFactory.decodeFile(path);
		// RGBLuminanceSource takes one ARGB int per pixel, row by row, so the bitmap is copied out
		// in that layout. HybridBinarizer then turns it into the black-and-white matrix that
		// QRCodeReader reads.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
		assertEquals("签到:1001", text);
		// fileExist takes a path relative to external storage and without the .png suffix.
		assertEquals("true", plugin(main, TwoDimensionCode.class, "fileExist", "Android/data/Rms/QRCode/me"));
		// An empty text gives an empty answer instead of a path. So does a file name that climbs
		// out of the folder with "..", and fileExist answers false for a ".." path.
		assertEquals("", plugin(main, TwoDimensionCode.class, "create", "{\"text\":\"\",\"fileName\":\"empty\",\"width\":200}"));
		assertEquals("", plugin(main, TwoDimensionCode.class, "create", "{\"text\":\"x\",\"fileName\":\"../../out\",\"width\":200}"));
		assertEquals("false", plugin(main, TwoDimensionCode.class, "fileExist", "../x"));
	}

	@Test
	public void pickersAnswerPaddedValues() {
		MainActivity main = start();
		urls();
		// The dialog is seeded with the unpadded date 2024-3-5. Pressing positive without changing
		// it must answer '2024-03-05'.
		plugin(main, DatePickerPlugin.class, "showDateDialog", "{\"title\":\"开始日期\",\"time\":\"2024-3-5\"}");
		assertEquals("开始日期", String.valueOf(shadowOf(Host.dialog()).getTitle()));
		Host.pressButton(DialogInterface.BUTTON_POSITIVE, null);
		// The time 7:5 pressed unchanged must answer '07:05'.
		plugin(main, DatePickerPlugin.class, "showTimeDialog", "{\"time\":\"7:5\"}");
		Host.pressButton(DialogInterface.BUTTON_POSITIVE, null);
		// showDateTime needs both pickers, so setPicker is called once for the date and once for
		// the time. A single positive press then sends one combined answer, 2025-1-9 and 6:07
		// becoming '2025-01-09 06:07'.
		plugin(main, DatePickerPlugin.class, "showDateTime", "{\"time\":\"2024-12-25 18:30\"}");
		Host.setPicker("2025-1-9");
		Host.setPicker("6:07");
		Host.pressButton(DialogInterface.BUTTON_POSITIVE, null);
		assertEquals("[javascript:eminSuccessFunc('2024-03-05'), javascript:eminSuccessFunc('07:05'), "
				+ "javascript:eminSuccessFunc('2025-01-09 06:07')]", urls().toString());
	}

	@Test
	public void deviceNumbersAndCameraPhotos() throws Exception {
		MainActivity main = start();
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("13912345678");
		shadowOf(tm).setSubscriberId("460009876543210");
		shadowOf(tm).setDeviceId("351234567890123");
		// The answer joins the line number, the subscriber id (IMSI) and the device id (IMEI) with
		// commas, in that order.
		assertEquals("13912345678,460009876543210,351234567890123", plugin(main, DevicePlugin.class, "getNumberImsiImei", ""));

		plugin(main, CameraPlugin.class, "takePhoto", "");
		// takePhoto answers nothing useful itself: it starts the image-capture intent. The path
		// arrives later through photoUrl, once the capture result comes back.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.started.get(host.started.size() - 1).getAction());
		urls();
		host.photoResult();
		String url = urls().get(0);
		// The path lies between the "javascript:photoUrl('" prefix and the three closing
		// characters of the call.
		String photo = url.substring("javascript:photoUrl('".length(), url.length() - 3);
		assertTrue(photo, photo.matches(".*/DCIM/tmp/\\d+\\.jpg"));
		// The photo must be a decodable image file, not just a path, and the one returned here is
		// 64 pixels wide.
		assertEquals(64, BitmapFactory.decodeFile(photo).getWidth());
		assertEquals(photo, plugin(main, CameraPlugin.class, "loadExistPhotos", ""));
		// Deleting answers "success" the first time and "error" once the file is gone. After that
		// the photo list is empty.
		assertEquals("success", plugin(main, CameraPlugin.class, "deletePhoto", photo));
		assertEquals("error", plugin(main, CameraPlugin.class, "deletePhoto", photo));
		assertEquals("", plugin(main, CameraPlugin.class, "loadExistPhotos", ""));
	}
}
