/*
 * Receives each location fix from the Baidu SDK, wraps it as a BaiduLocation and posts it on the
 * default EventBus for any subscribers.
 */
package com.dortezo.ovstore.Baidu;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import de.greenrobot.event.EventBus;

public class MyLocationListener implements BDLocationListener {
	
	@Override
	public void onReceiveLocation(BDLocation location) {
		BaiduLocation baiduLocation = BaiduLocation.fromBDLocation(location);
		EventBus.getDefault().post(baiduLocation);
	}
	
}
