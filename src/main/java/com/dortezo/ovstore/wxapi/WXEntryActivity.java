/*
 * Receives WeChat's auth answer and finishes at once. On success it trades the code for a unionid
 * with a background GET to weixin_api_url. Either way, one WeixinEvent is posted sticky on the
 * main thread, with a null unionid on any failure.
 */
package com.dortezo.ovstore.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dortezo.ovstore.R;
import com.dortezo.ovstore.http.HttpUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/** Started by WeChat with its answer to the auth request that Weixin.login sent. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Weixin.getInstance(this).api.handleIntent(getIntent(), this);
		// onResp's work does not use this activity once started, as its events go through
		// HttpUtils.post.
		finish();
	}

	@Override
	public void onResp(SendAuth.Resp resp) {
		// Any nonzero errCode ends the login at once with a null unionid.
		if (resp.errCode != 0) {
			HttpUtils.post(new WeixinEvent(null));
			return;
		}
		final String url = getString(R.string.weixin_api_url) + "sns/oauth2/access_token?appid=" + Weixin.APP_ID
				+ "&secret=" + Weixin.APP_SECRET + "&code=" + HttpUtils.encode(resp.code)
				+ "&grant_type=authorization_code";
		new Thread() {
			@Override
			public void run() {
				String unionid = null;
				try {
					// optString with a null fallback gives null when the reply has no unionid, for
					// example for an unknown code, so that also reads as failure.
					unionid = HttpUtils.getJson(url).optString("unionid", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				HttpUtils.post(new WeixinEvent(unionid));
			}
		}.start();
	}
}
