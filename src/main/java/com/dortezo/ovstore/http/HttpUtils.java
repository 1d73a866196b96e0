/*
 * Builds GET requests against the server_url string resource and runs each one on its own thread.
 * The parsed JSON reply becomes an OvstoreEvent, and any exception becomes a fail event tagged
 * with the request's type string, so each request ends in one event. Events are posted sticky to
 * the default EventBus from the main thread. getJson, encode and post are public and are used by
 * the WeChat flow too.
 */
package com.dortezo.ovstore.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortezo.ovstore.OvstoreEvent;
import com.dortezo.ovstore.R;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

	public static void getHomepage(Context context) {
		request(context, "5", "homepage");
	}

	public static void login(Context context, String type, String account, String password) {
		// Each value is URL-encoded so an & or = cannot split the query; for example, password
		// a&b=c is sent as a%26b%3Dc.
		request(context, "30", "login?type=" + encode(type) + "&account=" + encode(account)
				+ "&password=" + encode(password));
	}

	public static void sendVerifyCode(Context context, String number) {
		request(context, "20", "sendVerifyCode?number=" + encode(number));
	}

	public static void register(Context context, String number, String password, String code) {
		request(context, "40", "register?number=" + encode(number) + "&password=" + encode(password)
				+ "&code=" + encode(code));
	}

	public static void queryUpdate(Context context) {
		request(context, "0", "queryUpdate");
	}

	public static void queryRegister(Context context, String number) {
		request(context, "10", "queryRegister?number=" + encode(number));
	}

	public static String encode(String s) {
		try {
			// A null value is sent as an empty value. UTF-8 is a charset every Java platform
			// supports, so the catch is not expected to run.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends one GET to the server in the background; its reply, or a fail event, is posted (sticky) on the main thread. */
	private static void request(Context context, final String type, String path) {
		// The URL is read from resources on the caller's thread; only the network call and parsing
		// run on the new thread.
		final String url = context.getString(R.string.server_url) + path;
		new Thread() {
			@Override
			public void run() {
				OvstoreEvent event;
				try {
					// Network errors, HTTP error statuses (getInputStream throws on these), bad
					// JSON, an empty body and fromJson failures all land in the catch and become
					// the fail event.
					event = OvstoreEvent.fromJson(getJson(url));
				} catch (Exception e) {
					e.printStackTrace();
					event = OvstoreEvent.createFailEvent(type);
				}
				post(event);
			}
		}.start();
	}

	public static JSONObject getJson(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token; on an empty body it throws NoSuchElementException.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			// Runs whether reading succeeds or fails.
			conn.disconnect();
		}
	}

	public static void post(final Object event) {
		// Moving to the main looper means subscribers see events on the main thread, whatever
		// thread called post.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Sticky events are also kept as the latest of their class. An activity that
				// registers later, such as one resumed after the reply came, still receives the
				// event.
				EventBus.getDefault().postSticky(event);
			}
		});
	}
}
