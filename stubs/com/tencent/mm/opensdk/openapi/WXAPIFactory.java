package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * Stand-in for WeChat's OpenSDK (a sign-in service). sendReq starts WeChat; nothing answers here unless a run or
 * a test plays WeChat by starting the app's WXEntryActivity with the extras "errCode" and "code".
 */
public class WXAPIFactory {
	public static final String ACTION_AUTH = "com.tencent.mm.action.AUTH";

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered;

			@Override
			public boolean registerApp(String id) {
				registered = id;
				return true;
			}

			@Override
			public boolean sendReq(SendAuth.Req req) {
				Intent intent = new Intent(ACTION_AUTH);
				intent.putExtra("appid", registered);
				intent.putExtra("scope", req.scope);
				intent.putExtra("state", req.state);
				intent.putExtra("package", context.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("errCode")) return false;
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra("errCode", -1);
				resp.code = intent.getStringExtra("code");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
