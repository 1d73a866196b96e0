/*
 * Answers each getter from the wrapped Android fix, the provider choosing between the two type
 * codes.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stand-in for Baidu's location SDK: one fix from Android's LocationManager; address and operator stay empty. */
public class BDLocation {
	private static final int TYPE_GPS_LOCATION = 61;
	private static final int TYPE_NETWORK_LOCATION = 161;

	private final Location fix;

	BDLocation(Location fix) {
		this.fix = fix;
	}

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
	}

	public int getLocType() {
		return LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TYPE_GPS_LOCATION : TYPE_NETWORK_LOCATION;
	}

	public double getLatitude() {
		return fix.getLatitude();
	}

	public double getLongitude() {
		return fix.getLongitude();
	}

	public float getRadius() {
		return fix.getAccuracy();
	}

	public String getAddrStr() {
		return null;
	}

	public int getOperators() {
		return 0;
	}

	public String getLocationDescribe() {
		return null;
	}
}
