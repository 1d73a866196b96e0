package com.tencent.tauth;

/** Stand-in for QQ's SDK (a sign-in service): what a sign-in answers. */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
