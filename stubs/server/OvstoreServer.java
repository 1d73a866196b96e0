/*
 * Runs an HTTP server on the loopback address whose single handler picks a JSON reply by request
 * path, reading and updating in-memory maps of users, SMS codes and WeChat auth codes; callers
 * read sent codes with lastCode and seed WeChat sign-ins with addWeixinCode.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ovstore's server and for WeChat's OAuth token endpoint, on this machine, with its state in memory.
 * Replies carry the app's event type, a status ("True" on success) and a msg.
 */
public class OvstoreServer implements HttpHandler {
	private final HttpServer server;
	private final String base;
	private final String version;
	private final Random random = new Random();
	/** "type:account" to password */
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	/** phone to the last code sent to it */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	/** WeChat auth code to unionid */
	private final Map<String, String> weixinCodes = new ConcurrentHashMap<String, String>();

	/** Serves on localhost:port; version is the latest app version that queryUpdate announces. */
	public OvstoreServer(int port, String version) throws IOException {
		this.base = "http://localhost:" + port + "/";
		this.version = version;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last code "sent by SMS" to that phone. */
	public String lastCode(String phone) {
		return codes.get(phone);
	}

	/** What WeChat's sign-in of that user hands the app: an auth code that gives this unionid. */
	public void addWeixinCode(String code, String unionid) {
		weixinCodes.put(code, unionid);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String reply;
		try {
			reply = answer(path, q).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject answer(String path, Map<String, String> q) throws JSONException, IOException {
		String number = q.get("number");
		if ("/homepage".equals(path)) {
			return reply("5", true, base + "home");
		} else if ("/login".equals(path)) {
			String type = q.get("type");
			String key = type + ":" + q.get("account");
			if (("20".equals(type) || "30".equals(type)) && !q.get("account").isEmpty()) {
				users.putIfAbsent(key, "");
			} else if (!"10".equals(type) || !q.get("password").equals(users.get(key))) {
				return reply("30", false, "Wrong account or password");
			}
			return reply("30", true, userPage(key));
		} else if ("/sendVerifyCode".equals(path)) {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(number, code);
			System.out.println("SMS to " + number + ": " + code);
			return reply("20", true, "Code sent");
		} else if ("/register".equals(path)) {
			if (!q.get("code").equals(codes.get(number))) {
				return reply("40", false, "Wrong code");
			}
			codes.remove(number);
			users.put("10:" + number, q.get("password"));
			return reply("40", true, userPage("10:" + number));
		} else if ("/queryUpdate".equals(path)) {
			JSONObject latest = new JSONObject().put("appversion", "v" + version)
					.put("appurl", base + "ovstore_v" + version + ".apk");
			return reply("0", true, new JSONArray().put(latest).toString());
		} else if ("/queryRegister".equals(path)) {
			boolean registered = users.containsKey("10:" + number);
			return reply("10", registered, registered ? "Registered" : "Not registered");
		} else if ("/sns/oauth2/access_token".equals(path)) {
			String unionid = weixinCodes.remove(q.get("code"));
			return unionid == null ? new JSONObject().put("errcode", 40029).put("errmsg", "invalid code")
					: new JSONObject().put("unionid", unionid);
		}
		return reply("", false, "Unknown request " + path);
	}

	private JSONObject reply(String type, boolean success, String msg) throws JSONException {
		return new JSONObject().put("type", type).put("status", success ? "True" : "False").put("msg", msg);
	}

	private String userPage(String key) throws UnsupportedEncodingException {
		return base + "user?id=" + URLEncoder.encode(key, "UTF-8");
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}
}
