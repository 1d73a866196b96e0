/*
 * Carries the WeChat login outcome: the unionid, or null on any failure.
 */
package com.dortezo.ovstore.wxapi;

public class WeixinEvent {
	public String unionid;

	public WeixinEvent(String unionid) {
		this.unionid = unionid;
	}
}
