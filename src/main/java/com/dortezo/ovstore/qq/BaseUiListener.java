/*
 * Turns the QQ login UI result into one QQEvent on the default EventBus. The event carries result
 * 0 and the openid when ret is 0 and openid is non-empty; otherwise it carries -1. Errors and
 * cancels take the same path. Unlike HttpUtils.post, these posts are neither sticky nor moved to
 * the main thread.
 */
package com.dortezo.ovstore.qq;

import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class BaseUiListener implements IUiListener {

	@Override
	public void onComplete(Object response) {
		JSONObject json = (JSONObject) response;
		String openid = json.optString("openid");
		if (json.optInt("ret", -1) == 0 && !TextUtils.isEmpty(openid)) {
			EventBus.getDefault().post(new QQEvent(0, openid));
		} else {
			onCancel();
		}
	}

	@Override
	public void onError(UiError e) {
		onCancel();
	}

	@Override
	public void onCancel() {
		EventBus.getDefault().post(new QQEvent(-1, null));
	}
}
