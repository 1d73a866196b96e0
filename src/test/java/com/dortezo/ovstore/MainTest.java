/*
 * Opens MainActivity on a fixed start URL and takes the page's JavaScript bridge, registered as
 * OVStoreApi, to call its methods as the page would. It covers the update offer made on start (the
 * server was started with version 2.0), re-login and logout, link handling and the back key, and
 * QR scanning through CaptureActivity with built camera frames. It also covers a location fix
 * passed back to the page.
 */
package com.dortezo.ovstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dortezo.ovstore.http.HttpUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class MainTest extends AppTestBase {
	private MainActivity main;
	private ShadowWebView page;
	private MainActivity.AppAPIJavaScript api;

	@Before
	public void openMain() {
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", "http://localhost/start"))
				.setup().get();
		page = shadowOf((WebView) main.findViewById(R.id.webview));
		api = (MainActivity.AppAPIJavaScript) page.getJavascriptInterface("OVStoreApi");
	}

	@Test
	public void newerVersionOffersDownload() throws Exception {
		// No call from the test asks for an update, so opening MainActivity itself queries the
		// server; the dialog appears once the reply reaches the main looper.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs what the button click posted, so the download is queued before the check.
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The offered APK is server_url + ovstore_v + version + .apk, here ovstore_v2.0.apk.
		assertEquals(base + "ovstore_v2.0.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
	}

	@Test
	public void threePartVersionIsComparedPartByPart() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The first offer is cleared so the next wait passes only on a new dialog.
		ShadowAlertDialog.reset();
		// The installed version becomes 1.10.1, three parts against 2.0; a new offer shows the app
		// still sees 2.0 as newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.1";
		// The query is sent again by hand so the new version is compared.
		HttpUtils.queryUpdate(main);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void goLoginAgainLoadsNewPageOrGoesToLogin() throws Exception {
		// A QQ user (type 30) with no password: re-login loads the user's page in the same
		// WebView.
		saveUser("30", "QQ9", "");
		api.goLoginAgain();
		waitFor(() -> userPage("30", "QQ9").equals(page.getLastLoadedUrl()));
		// A phone user whose password the server refuses: re-login clears the saved user and opens
		// LoginActivity instead.
		saveUser("10", "13700000000", "wrongpass");
		api.goLoginAgain();
		Intent next = waitForStart();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNull(Utils.getUserInfo(app));
	}

	@Test
	public void goToLoginClearsUser() {
		saveUser("30", "QQ9", "");
		api.goToLogin();
		// No server is involved, so the start, the clearing and the finishing are all checked at
		// once.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(Utils.getUserInfo(app));
		assertTrue(main.isFinishing());
	}

	@Test
	public void linksAndBack() {
		WebView webView = main.findViewById(R.id.webview);
		// A tel: link is handed to another app by ACTION_VIEW, and the WebView does not load it.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// An http link stays in the WebView while a network is connected.
		assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/next"));
		// Every network is marked disconnected, so the same link now goes to NoNetworkActivity.
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/next"));
		assertEquals(NoNetworkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// With history behind the page, the back key goes back one page instead of leaving.
		page.setCanGoBack(true);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, page.getGoBackInvocations());
	}

	@Test
	public void scannedQRCodeGoesToPage() throws Exception {
		api.goToScanQR();
		Intent toCapture = shadowOf(app).getNextStartedActivity();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, toCapture).setup().get();
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 size: width*height luminance bytes plus half as many chroma bytes; for example,
		// 640x480 gives 307200 + 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-white frame holds no code, so it must not finish the activity.
		Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());
		// The code is size.height pixels square so it fits the frame's height; its quotes test
		// escaping on the way to the page.
		BitMatrix code = new QRCodeWriter().encode("shop:42 \"x\"", BarcodeFormat.QR_CODE, size.height, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.height; x++) {
				// Only luminance bytes are written, 0 for dark modules and 255 for light ones; the
				// chroma bytes are not read by the decoder.
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		// The scan's result is handed back to MainActivity as CaptureActivity's activity result.
		shadowOf(main).receiveResult(toCapture, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// The text reaches the page as a JavaScript string literal with escaped quotes: shop:42
		// "x" becomes "shop:42 \"x\"".
		assertEquals("javascript:setScanQR(\"shop:42 \\\"x\\\"\")", page.getLastLoadedUrl());
	}

	@Test
	public void locationGoesToPage() throws Exception {
		api.getLocationInfo();
		// Runs any work getLocationInfo posted to the main looper, so the client is listening
		// before the fix arrives.
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		fix.setAccuracy(20);
		// simulateLocation hands the fix to every listener registered with the LocationManager.
		shadowOf(manager).simulateLocation(fix);
		waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:setPrecision"));
		// Accuracy 20 is a float and prints as 20.0.
		assertTrue(page.getLastLoadedUrl().contains("latitude:31.25; longitude:121.5; radius:20.0"));
		// No listener remains, so the client was stopped after the one fix.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}
}
