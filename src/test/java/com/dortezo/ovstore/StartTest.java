package com.dortezo.ovstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	private Intent start(String type, String account, String password) throws InterruptedException {
		if (type != null) {
			UserInfo user = new UserInfo();
			user.type = type;
			user.account = account;
			user.password = password;
			Utils.saveUserInfo(app, user);
		}
		Robolectric.setupActivity(WelcomeActivity.class);
		return waitForStart();
	}

	@Test
	public void guestOpensHomepageAfterOneSecond() throws Exception {
		long started = System.currentTimeMillis();
		Intent main = start(null, null, null);
		assertTrue(System.currentTimeMillis() - started >= 1000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(base + "home", main.getStringExtra("url"));
	}

	@Test
	public void savedUserOpensOwnPage() throws Exception {
		assertEquals(userPage("30", "openid7"), start("30", "openid7", "").getStringExtra("url"));
	}

	@Test
	public void refusedSavedUserToastsAndFinishes() throws Exception {
		UserInfo user = new UserInfo();
		user.type = "10";
		user.account = "13900000000";
		user.password = "nopassword";
		Utils.saveUserInfo(app, user);
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		waitForToast("Wrong account or password");
		assertTrue(welcome.isFinishing());
	}
}
