package com.baidu.location;

/** Stand-in for Baidu's location SDK: takes each fix. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
