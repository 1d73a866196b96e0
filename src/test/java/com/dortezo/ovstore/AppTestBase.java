/*
 * Before each test it reads server_url and, if none is running, starts one OvstoreServer on that
 * URL's port; that server is shared by the class's tests and stopped after them. After each test
 * it nulls the EventBus and Weixin singletons by reflection, so sticky events, subscribers and the
 * registered API object do not carry into the next test. The helpers fill views, save a user,
 * build a user page URL and poll for started activities or toasts.
 */
package com.dortezo.ovstore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dortezo.ovstore.wxapi.Weixin;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.OvstoreServer;

/** Runs the server stand-in at the app's server_url, and plays the looper while the app waits for it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static OvstoreServer server;
	static String base;
	Application app;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		base = app.getString(R.string.server_url);
		// Created only when absent, so later tests in the class reuse the same server instance.
		if (server == null) server = new OvstoreServer(Uri.parse(base).getPort(), "2.0");
	}

	@After
	public void dropSingletons() {
		// defaultInstance is EventBus's static singleton field; nulling it drops every kept sticky
		// event and subscriber.
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
		ReflectionHelpers.setStaticField(Weixin.class, "sInstance", null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		server = null;
	}

	/** Runs the main looper, its clock keeping pace with the real one (which the app reads too), until cond holds. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		boolean held = cond.getAsBoolean();
		// At most 1000 rounds of about 10 ms each, so roughly ten seconds before assertTrue fails.
		// idleFor runs tasks posted to the main looper, and sleep gives background threads time.
		for (int i = 0; i < 1000 && !held; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			held = cond.getAsBoolean();
		}
		assertTrue(held);
	}

	/** The next activity that the app starts. */
	Intent waitForStart() throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array carries the lambda's result out, because getNextStartedActivity removes the
		// intent it returns.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	void saveUser(String type, String account, String password) {
		UserInfo user = new UserInfo();
		user.type = type;
		user.account = account;
		user.password = password;
		Utils.saveUserInfo(app, user);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String userPage(String type, String account) {
		// %3A is the encoded colon: type 30 and account QQ42 give base + user?id=30%3AQQ42.
		return base + "user?id=" + type + "%3A" + account;
	}
}
