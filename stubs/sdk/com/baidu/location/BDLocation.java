/*
 * Stand-in for the location SDK (com.baidu.location), a device whose old API no registry serves: only the
 * members the app calls; it hands on to Android's LocationManager. See README.md, "Stand-ins".
 */
package com.baidu.location;

/** A fix; latitude and longitude 0 with no address when there is none. */
public class BDLocation {
	private final String time;
	private final double latitude;
	private final double longitude;
	private final String addrStr;

	BDLocation(String time, double latitude, double longitude, String addrStr) {
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public String getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
