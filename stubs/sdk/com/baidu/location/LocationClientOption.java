/*
 * Stand-in for the location SDK (com.baidu.location), a device whose old API no registry serves: only the
 * members the app calls; it hands on to Android's LocationManager. See README.md, "Stand-ins".
 */
package com.baidu.location;

/** Of the options, only the scan span changes what this stand-in does. */
public class LocationClientOption {
	int scanSpan = 1000;

	public void setOpenGps(boolean openGps) {
	}

	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiNumber(int number) {
	}

	public void setPoiDistance(float distance) {
	}

	public void setServiceName(String name) {
	}

	public void setPoiExtraInfo(boolean extraInfo) {
	}
}
