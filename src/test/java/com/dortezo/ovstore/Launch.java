package com.dortezo.ovstore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start, with Robolectric as its host and the server stand-in on this machine: launches the launcher
 * activity as the system would and opens the screen it leads to. Not a test: run it with mvn -q test -Dtest=Launch
 */
public class Launch extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
		Intent next = waitForStart();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		System.out.println("Opened " + next.getComponent().getShortClassName() + ", which loaded "
				+ shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
