/*
 * Starts a LocationClient with a MyLocationListener attached and returns it, so the caller keeps
 * the client to check with isStarted and end with stop; both of those accept null.
 */
package com.dortezo.ovstore.Baidu;

import android.content.Context;

import com.baidu.location.LocationClient;

public class BaiduUtils {

	public static LocationClient getLocation(Context context) {
		LocationClient client = new LocationClient(context.getApplicationContext());
		client.registerLocationListener(new MyLocationListener());
		client.start();
		return client;
	}

	public static boolean isStarted(LocationClient client) {
		return client != null && client.isStarted();
	}

	public static void stop(LocationClient client) {
		if (client != null) {
			client.stop();
		}
	}
}
