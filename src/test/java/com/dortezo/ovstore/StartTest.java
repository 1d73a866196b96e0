/*
 * Launches WelcomeActivity afresh and checks where it leads. A guest reaches the home page after
 * at least one second, and a saved user reaches their own page. A launch paused before the reply
 * still leads on once resumed. A saved login the server refuses toasts its message and opens
 * LoginActivity.
 */
package com.dortezo.ovstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

	private Intent start() throws InterruptedException {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent next = waitForStart();
		// Each launch is torn down so it cannot act on events of the next one.
		welcome.pause().stop().destroy();
		return next;
	}

	@Test
	public void guestOpensHomepageAfterOneSecond() throws Exception {
		start(); // a cold start alone can take a second to load classes and connect
		// Timing starts just before the second launch, so only the app's own wait is measured.
		long started = System.currentTimeMillis();
		Intent main = start();
		assertTrue(System.currentTimeMillis() - started >= 1000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(base + "home", main.getStringExtra("url"));
	}

	@Test
	public void savedUserOpensOwnPage() throws Exception {
		saveUser("30", "openid7", "");
		assertEquals(userPage("30", "openid7"), start().getStringExtra("url"));
	}

	@Test
	public void startPausedBeforeTheReplyGoesOnWhenResumed() throws Exception {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().pause();
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end); // the reply comes while paused
		welcome.resume();
		// The reply was kept as a sticky event, so resuming still leads to the home page.
		assertEquals(base + "home", waitForStart().getStringExtra("url"));
	}

	@Test
	public void refusedSavedUserToastsAndGoesToLogin() throws Exception {
		// The server refuses this phone and password, so the saved login fails.
		saveUser("10", "13900000000", "nopassword");
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		waitForToast("Wrong account or password");
		assertEquals(LoginActivity.class.getName(), waitForStart().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
