/*
 * Copies the fields of a Baidu SDK location fix into a plain object with public fields, so
 * subscribers can read the fix without touching the SDK type; toString joins every field into one
 * bracketed line.
 */
package com.dortezo.ovstore.Baidu;

import com.baidu.location.BDLocation;

public class BaiduLocation {
	
	public String time;
	public int locType;
	public double latitude;
	public double longitude;
	public float radius;
	public String addr;
	public int operators;
	public String locationdescribe;
	
	/**
	 * Builds a new instance on each call and reads each field once from the given fix. A null fix
	 * throws NullPointerException at the first getter.
	 */
	public static BaiduLocation fromBDLocation(BDLocation bdLocation) {
		BaiduLocation location = new BaiduLocation();
		location.time = bdLocation.getTime();
		location.locType = bdLocation.getLocType();
		location.latitude = bdLocation.getLatitude();
		location.longitude = bdLocation.getLongitude();
		location.radius = bdLocation.getRadius();
		location.addr = bdLocation.getAddrStr();
		location.operators = bdLocation.getOperators();
		location.locationdescribe = bdLocation.getLocationDescribe();
		return location;
	}
	
	@Override
	public String toString() {
		return "[time :"+time
			+"; locType:"+locType
			+"; latitude:"+latitude
			+"; longitude:"+longitude
			+"; radius:"+radius
			+"; addr:"+addr
			+"; operationers:"+operators
			+"; locationdescribe:"+locationdescribe
			+"]";
	}
}
