/*
 * Plain holder for a saved login: account, password and login type strings.
 */
package com.dortezo.ovstore;

public class UserInfo {
	public String account;
	public String password;
	public String type;
	
	@Override
	public String toString() {
		return "{"
				+"account:"+account
				+" password:"+password
				+"  type:"+type
				+"}";
	}
}
