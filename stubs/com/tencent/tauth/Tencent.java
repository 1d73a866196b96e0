package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Stand-in for QQ's SDK (a sign-in service). login starts QQ's sign-in activity for a result; nothing answers
 * it here unless a run or a test plays QQ, handing back RESULT_OK with the reply JSON under "key_response",
 * or RESULT_CANCELED.
 */
public class Tencent {
	public static final int REQUEST_LOGIN = 11101;
	public static final String ACTION_LOGIN = "com.tencent.qq.action.LOGIN";

	private static Tencent sLoggingIn;
	private final String appId;
	private boolean sessionValid;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		sLoggingIn = this;
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putExtra("appid", appId);
		intent.putExtra("scope", scope);
		activity.startActivityForResult(intent, REQUEST_LOGIN);
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN) return false;
		if (resultCode != Activity.RESULT_OK) {
			listener.onCancel();
			return true;
		}
		JSONObject reply;
		try {
			reply = new JSONObject(data.getStringExtra("key_response"));
		} catch (Exception e) {
			listener.onError(new UiError(-4, "unreadable sign-in reply", String.valueOf(e)));
			return true;
		}
		if (sLoggingIn != null) {
			sLoggingIn.sessionValid = reply.optInt("ret", -1) == 0;
		}
		listener.onComplete(reply);
		return true;
	}
}
