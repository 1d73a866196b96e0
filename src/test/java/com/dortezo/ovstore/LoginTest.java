/*
 * Drives LoginActivity through its controls, with a fresh activity for each test. It covers the
 * local phone and password checks, a login the server refuses, the show-password and clear-account
 * controls, and the QQ and WeChat sign-ins. QQ's answer is given by receiveResult with a
 * key_response JSON. WeChat's answer is given by creating WXEntryActivity with errCode and code
 * extras. A successful sign-in must start MainActivity with the user's page URL.
 */
package com.dortezo.ovstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;

import com.dortezo.ovstore.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
	private LoginActivity login;

	@Before
	public void openLogin() {
		login = Robolectric.setupActivity(LoginActivity.class);
	}

	@Test
	public void checksPhoneAndPasswordBeforeAsking() {
		// 1390000000 has ten digits and is refused; later the eleven-digit 13900000000 passes, and
		// the five-character 12345 is refused instead.
		type(login, R.id.account, "1390000000");
		type(login, R.id.password, "secret");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.toast_phone_invalid), ShadowToast.getTextOfLatestToast());
		type(login, R.id.account, "13900000000");
		type(login, R.id.password, "12345");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.toast_password_invalid), ShadowToast.getTextOfLatestToast());
		// Neither refusal starts an activity, so both were caught before any request could lead
		// on.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void refusedLoginToastsServerMessage() throws Exception {
		// The server refuses this account, and the toast shows the server's own message text.
		type(login, R.id.account, "13911111111");
		type(login, R.id.password, "secret");
		login.findViewById(R.id.login_button).performClick();
		// The reply arrives on a background thread and then the main looper, so the toast is
		// polled for.
		waitForToast("Wrong account or password");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void showPasswordAndClearAccount() {
		EditText password = login.findViewById(R.id.password);
		login.findViewById(R.id.checkbox_show_pwd).performClick();
		// HideReturnsTransformationMethod shows the characters in clear instead of as password
		// dots.
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		type(login, R.id.account, "139");
		login.findViewById(R.id.account_clear).performClick();
		assertEquals("", ((EditText) login.findViewById(R.id.account)).getText().toString());
	}

	@Test
	public void qqSignInOpensUsersPage() throws Exception {
		login.findViewById(R.id.login_qq).performClick();
		// The QQ SDK asks for its login screen with Tencent.ACTION_LOGIN; the test answers that
		// request itself.
		Intent qq = shadowOf(app).getNextStartedActivity();
		assertEquals(Tencent.ACTION_LOGIN, qq.getAction());
		shadowOf(login).receiveResult(qq, Activity.RESULT_OK,
				new Intent().putExtra("key_response", "{\"ret\":0,\"openid\":\"QQ42\"}"));
		// QQ users get type 30, so the page is user?id=30%3AQQ42.
		assertEquals(userPage("30", "QQ42"), waitForStart().getStringExtra("url"));
		assertEquals("QQ42", Utils.getUserInfo(app).account);
	}

	@Test
	public void cancelledQQSignInToasts() {
		login.findViewById(R.id.login_qq).performClick();
		// The cancelled result reaches BaseUiListener.onCancel, which posts -1 synchronously, so
		// the toast is checked without waiting.
		shadowOf(login).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(login.getString(R.string.qq_login_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weixinSignInOpensUsersPage() throws Exception {
		// The server is told to answer code wxcode1 with unionid UNION1 in the token exchange.
		server.addWeixinCode("wxcode1", "UNION1");
		login.findViewById(R.id.login_weixin).performClick();
		assertEquals(WXAPIFactory.ACTION_AUTH, shadowOf(app).getNextStartedActivity().getAction());
		// Creating WXEntryActivity with errCode 0 and a code plays WeChat's answer.
		Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("errCode", 0).putExtra("code", "wxcode1")).create();
		// WeChat users get type 20.
		assertEquals(userPage("20", "UNION1"), waitForStart().getStringExtra("url"));
	}

	@Test
	public void failedWeixinSignInToasts() throws Exception {
		// A nonzero errCode fails without any request.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("errCode", -2)).create();
		waitForToast(login.getString(R.string.weixin_login_fail));
		// Cleared so that the second wait cannot pass on the first toast.
		ShadowToast.reset();
		Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("errCode", 0).putExtra("code", "unknown")).create();
		waitForToast(login.getString(R.string.weixin_login_fail));
	}
}
