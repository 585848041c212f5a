/*
 * Shows native date, time and combined date-time pickers for a web page and returns the chosen
 * value by calling the page's eminSuccessFunc JavaScript function. Each method reads an optional
 * JSON params object with a title and an initial time. It falls back to the current date or time
 * when either value is absent or empty, or when the JSON fails to parse. Dialogs are shown through
 * runOnUiThread. Results are zero-padded as year-month-day, hour:minute, or both separated by a
 * space.
 */
package com.rennelin.eminview.mobile.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.WindowManager.LayoutParams;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class DatePickerPlugin {

	private final String TITLE_DATE = "设置日期", TITLE_TIME = "设置时间";
	/**
	 * JSON keys in params. time is read as year-month-day split on '-', as hour:minute split on
	 * ':', or as both separated by one space for showDateTime.
	 */
	private final String ATTR_TITLE = "title", ATTR_TIME = "time";

	/**
	 * 显示日期的对话框
	 * 
	 * @param activity
	 * @param params
	 */
	public void showDateDialog(final EminWebViewActivity activity, String params) {
		String title = TITLE_DATE;
		Calendar c = Calendar.getInstance(Locale.CHINA);
		// The month is held 1-based here to match the time string format and is converted back to
		// 0-based below.
		String[] ds = { c.get(Calendar.YEAR) + "", (c.get(Calendar.MONTH) + 1) + "", c.get(Calendar.DAY_OF_MONTH) + "" };
		try {
			JSONObject jo = new JSONObject(params);
			if (jo.has(ATTR_TITLE) && !"".equals(jo.getString(ATTR_TITLE))) {
				title = jo.getString(ATTR_TITLE);
			}
			if (jo.has(ATTR_TIME) && !"".equals(jo.getString(ATTR_TIME))) {
				ds = jo.getString(ATTR_TIME).split("-");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Converts to the picker's zero-based month. A time string with fewer than three parts, or
		// with non-numeric parts, throws here before any dialog is shown.
		final int[] d = { Integer.valueOf(ds[0]), Integer.valueOf(ds[1]) - 1, Integer.valueOf(ds[2]) };
		final String t1 = title;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				DatePickerDialog dpd = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Converts back to 1-based and pads, so the page always gets a two-digit
						// month and day; month index 2 and day 5 become 03-05.
						int i = monthOfYear + 1;
						activity.webView.loadUrl("javascript:eminSuccessFunc('" + year + "-" + (i<10?("0"+i):i) + "-"
								+ (dayOfMonth<10?("0"+dayOfMonth):dayOfMonth) + "')");
					}
				}, d[0], d[1], d[2]) {

					@Override
					protected void onStop() {
					}
				};
				dpd.setTitle(t1);
				dpd.show();
				// Keeps the soft keyboard hidden while the picker is open.
				dpd.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		};
		activity.runOnUiThread(runnable);
	}

	/**
	 * 显示时间的对话框
	 * 
	 * @param activity
	 * @param params
	 */
	public void showTimeDialog(final EminWebViewActivity activity, String params) {
		String title = TITLE_TIME;
		Calendar c = Calendar.getInstance(Locale.CHINA);
		String[] ts = { c.get(Calendar.HOUR_OF_DAY) + "", c.get(Calendar.MINUTE) + "" };
		try {
			JSONObject jo = new JSONObject(params);
			if (jo.has(ATTR_TITLE) && !"".equals(jo.getString(ATTR_TITLE))) {
				title = jo.getString(ATTR_TITLE);
			}
			if (jo.has(ATTR_TIME) && !"".equals(jo.getString(ATTR_TIME))) {
				ts = jo.getString(ATTR_TIME).split(":");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The time string must split on ':' into at least two numbers, or this line throws.
		final int[] t = { Integer.valueOf(ts[0]), Integer.valueOf(ts[1]) };
		final String t1 = title;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The true passed after the initial hour and minute selects a 24-hour clock,
				// matching the HH:mm result.
				TimePickerDialog tpd = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						activity.webView.loadUrl("javascript:eminSuccessFunc('" + (hourOfDay<10?("0"+hourOfDay):hourOfDay) + ":"
								+ (minute<10?("0"+minute):minute) + "')");
					}
				}, t[0], t[1], true) {

					@Override
					protected void onStop() {
					}
				};
				tpd.setTitle(t1);
				tpd.show();
				tpd.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		};
		activity.runOnUiThread(runnable);
	}

	/**
	 * 同时显示日期和时间
	 * 
	 * @param activity
	 * @param params
	 */
	public void showDateTime(final EminWebViewActivity activity, String params) {
		// Defaults to the date title, because one dialog shows both pickers.
		String title = TITLE_DATE;
		Calendar c = Calendar.getInstance(Locale.CHINA);
		String[] ts = { c.get(Calendar.YEAR) + "", (c.get(Calendar.MONTH) + 1) + "", c.get(Calendar.DAY_OF_MONTH) + "", c.get(Calendar.HOUR_OF_DAY) + "",
				c.get(Calendar.MINUTE) + "" };
		try {
			JSONObject jo = new JSONObject(params);
			if (jo.has(ATTR_TITLE) && !"".equals(jo.getString(ATTR_TITLE))) {
				title = jo.getString(ATTR_TITLE);
			}
			if (jo.has(ATTR_TIME) && !"".equals(jo.getString(ATTR_TIME))) {
				// The date and time must be separated by a space. Without one, index 1 is missing,
				// the exception is caught and ts keeps the current date and time.
				String[] ts1 = jo.getString(ATTR_TIME).split(" ")[0].split("-");
				String[] ts2 = jo.getString(ATTR_TIME).split(" ")[1].split(":");
				ts = new String[] { ts1[0], ts1[1], ts1[2], ts2[0], ts2[1] };
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final String t1 = title;
		// The pickers are built on the calling thread; only showing the dialog is moved to the UI
		// thread below.
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		final DatePicker datePicker = new DatePicker(activity);
		final TimePicker timePicker = new TimePicker(activity);
		timePicker.setIs24HourView(true);
		// The change listeners are empty. Values are read from the pickers only when OK is
		// pressed.
		datePicker.init(Integer.valueOf(ts[0]), Integer.valueOf(ts[1]) - 1, Integer.valueOf(ts[2]), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			}
		});
		timePicker.setCurrentHour(Integer.valueOf(ts[3]));
		timePicker.setCurrentMinute(Integer.valueOf(ts[4]));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Stacks the date picker above the time picker, each at full width.
		LinearLayout l = new LinearLayout(activity.getApplicationContext());
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(datePicker, lp);
		l.addView(timePicker, lp);
		alert.setTitle(t1);
		// The OK handler reads both pickers and sends one padded date-time string. Cancel sends
		// nothing to the page.
		alert.setView(l).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				int month = datePicker.getMonth() + 1;
				int day = datePicker.getDayOfMonth();
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				activity.webView.loadUrl("javascript:eminSuccessFunc('"
						+ datePicker.getYear() + "-"
						+ (month<10?("0"+month):month) + "-"
						+ (day<10?("0"+day):day) + " "
						+ (hour<10?("0"+hour):hour) + ":"
						+ (minute<10?("0"+minute):minute) + "')");
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// show() returns the dialog, whose window is then told to keep the keyboard
				// hidden.
				alert.show().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		};
		activity.runOnUiThread(runnable);
	}
}
