/*
 * Stand-in for the location SDK (com.baidu.location), a device whose old API no registry serves: only the
 * members the app calls; it hands on to Android's LocationManager. See README.md, "Stand-ins".
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** start() hands the last known fix to the listeners every scan span, on a worker thread, until stop(). */
public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile Thread worker;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public synchronized void start() {
		if (worker != null) {
			return;
		}
		worker = new Thread("LocationClient") {
			@Override
			public void run() {
				while (worker == this) {
					BDLocation location = lastKnown();
					for (BDLocationListener l : listeners) {
						l.onReceiveLocation(location);
					}
					try {
						Thread.sleep(option.scanSpan);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		worker.start();
	}

	public synchronized void stop() {
		worker = null;
	}

	private BDLocation lastKnown() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		if (best == null) {
			return new BDLocation(null, 0, 0, null);
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(best.getTime()));
		return new BDLocation(time, best.getLatitude(), best.getLongitude(), null);
	}
}
