/*
 * Keeps one process-wide IWXAPI, created and registered with APP_ID on the first getInstance call.
 * It uses the application context, so no activity is held by the static field. login and
 * WXEntryActivity's reply handling share this object. login sends a userinfo-scope auth request
 * whose answer arrives through WXEntryActivity.
 */
package com.dortezo.ovstore.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class Weixin {

	static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	static final String APP_SECRET = "YOUR_WEIXIN_APP_SECRET";

	private static Weixin sInstance;
	final IWXAPI api;

	private Weixin(Context context) {
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		api.registerApp(APP_ID);
	}

	public static synchronized Weixin getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Weixin(context.getApplicationContext());
		}
		return sInstance;
	}

	public void login() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "ovstore";
		api.sendReq(req);
	}
}
