/*
 * Carries the QQ login outcome: result 0 with an openid, or -1 with null.
 */
package com.dortezo.ovstore.qq;

public class QQEvent {
	public int result;
	public String openid;

	public QQEvent(int result, String openid) {
		this.result = result;
		this.openid = openid;
	}
}
