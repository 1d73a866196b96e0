package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu's location SDK (a device and a remote service): hands on to Android's LocationManager and
 * gives each registered listener, on the main thread, every fix that its enabled providers report.
 */
public class LocationClient implements LocationListener {
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (started) return;
		started = true;
		for (String provider : manager.getProviders(true)) {
			manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
		}
	}

	public void stop() {
		started = false;
		manager.removeUpdates(this);
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public void onLocationChanged(Location fix) {
		BDLocation location = new BDLocation(fix);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
