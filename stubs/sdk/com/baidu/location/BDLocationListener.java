/*
 * Stand-in for the location SDK (com.baidu.location), a device whose old API no registry serves: only the
 * members the app calls; it hands on to Android's LocationManager. See README.md, "Stand-ins".
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
