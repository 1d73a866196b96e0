package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/** Stand-in for WeChat's OpenSDK (a sign-in service). */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendAuth.Req req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
