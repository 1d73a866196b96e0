/*
 * Walks the registration and password-recovery flow from LoginActivity through RegisterActivity
 * and Register2Activity. It reads the SMS code from the server and passes each screen's result
 * back by hand, as Android would. It checks the user page opened after registering and that a
 * recovered password works at the next login. It also checks the local password and code checks
 * before the server's refusal, and the resend countdown.
 */
package com.dortezo.ovstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegisterTest extends AppTestBase {
	private static final String PHONE = "13800000001";

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** From a new LoginActivity through both screens, as the user does; returns the URL MainActivity opens. */
	private String register(boolean findPassword, String password) throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// Both buttons lead to RegisterActivity; find_password changes the titles checked below.
		login.get().findViewById(findPassword ? R.id.find_password : R.id.go_register).performClick();
		Intent toRegister = shadowOf(app).getNextStartedActivity();
		ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup();
		type(register.get(), R.id.account, PHONE);
		// Register2Activity starts only after a server reply, so the start is awaited; by then the
		// server holds a code for PHONE.
		register.get().findViewById(R.id.next).performClick();
		Intent toRegister2 = waitForStart();
		ActivityController<Register2Activity> register2 = Robolectric.buildActivity(Register2Activity.class, toRegister2).setup();
		if (findPassword) {
			assertEquals(app.getString(R.string.find_password_title), text(register.get(), R.id.title));
			assertEquals(app.getString(R.string.find_password_title_2), text(register2.get(), R.id.title));
		}
		// The code is taken from the server's record of what it sent to PHONE, as the user would
		// read it from the SMS.
		type(register2.get(), R.id.verify_code, server.lastCode(PHONE));
		type(register2.get(), R.id.input_password, password);
		type(register2.get(), R.id.conform_passwprd, password);
		register2.get().findViewById(R.id.register).performClick();
		// Registering also waits on the server, so the test polls until Register2Activity
		// finishes.
		waitFor(register2.get()::isFinishing);
		// With separate controllers, each finished screen's result must be handed to the screen
		// that started it, innermost first.
		shadowOf(register.get()).receiveResult(toRegister2, shadowOf(register2.get()).getResultCode(),
				shadowOf(register2.get()).getResultIntent());
		shadowOf(login.get()).receiveResult(toRegister, shadowOf(register.get()).getResultCode(),
				shadowOf(register.get()).getResultIntent());
		// All three screens are destroyed so that a second call in the same test starts from fresh
		// screens.
		for (ActivityController<?> finished : Arrays.asList(register2, register, login)) {
			finished.pause().stop().destroy();
		}
		// LoginActivity, given the result, starts MainActivity, whose url extra is returned.
		return shadowOf(app).getNextStartedActivity().getStringExtra("url");
	}

	@Test
	public void registerOpensUsersPage() throws Exception {
		// Phone users get type 10.
		assertEquals(userPage("10", PHONE), register(false, "secret1"));
		assertEquals("secret1", Utils.getUserInfo(app).password);
	}

	@Test
	public void foundPasswordWorksAtNextLogin() throws Exception {
		// The first run registers PHONE; the second, through find_password, sets secret2, which
		// the login below must accept.
		register(false, "secret1");
		register(true, "secret2");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.account, PHONE);
		type(login, R.id.password, "secret2");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(userPage("10", PHONE), waitForStart().getStringExtra("url"));
	}

	@Test
	public void checksPasswordsAndCode() throws Exception {
		Register2Activity register2 = Robolectric.buildActivity(Register2Activity.class,
				new Intent().putExtra("number", "13800000002")).setup().get();
		// Each case gives password, confirmation, code and expected toast. The first three fail
		// locally (five characters, mismatch, five-digit code), and the last reaches the server,
		// which refuses 123456.
		String[][] cases = {
				{"12345", "12345", "123456", app.getString(R.string.toast_password_invalid)},
				{"secret1", "secret2", "123456", app.getString(R.string.toast_password_non_same)},
				{"secret1", "secret1", "12345", app.getString(R.string.toast_code_invalid)},
				{"secret1", "secret1", "123456", "Wrong code"}};
		for (String[] c : cases) {
			type(register2, R.id.input_password, c[0]);
			type(register2, R.id.conform_passwprd, c[1]);
			type(register2, R.id.verify_code, c[2]);
			register2.findViewById(R.id.register).performClick();
			// Each expected toast differs from the one before, so no reset is needed between
			// cases.
			waitForToast(c[3]);
		}
		// No case succeeded, so the screen stays open.
		assertFalse(register2.isFinishing());
	}

	@Test
	public void resendsCodeAfterCountdown() throws Exception {
		ActivityController<Register2Activity> controller = Robolectric.buildActivity(Register2Activity.class,
				new Intent().putExtra("number", PHONE)).setup();
		Register2Activity register2 = controller.get();
		TextView resend = register2.findViewById(R.id.resend_time);
		// The countdown starts at 60 seconds with resend disabled.
		assertEquals(app.getString(R.string.resend_time, 60), resend.getText().toString());
		assertFalse(resend.isEnabled());
		controller.pause().resume(); // the user looks at the SMS and comes back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // ticks align to the real clock, which stands still here
		assertTrue(resend.isEnabled());
		assertEquals(app.getString(R.string.resend_code), resend.getText().toString());
		resend.performClick();
		// The toast comes from the server's reply, so it is polled for.
		waitForToast("Code sent");
		assertNotNull(server.lastCode(PHONE));
	}
}
