package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/** Stand-in for WeChat's OpenSDK (a sign-in service): takes WeChat's answers. */
public interface IWXAPIEventHandler {
	void onResp(SendAuth.Resp resp);
}
