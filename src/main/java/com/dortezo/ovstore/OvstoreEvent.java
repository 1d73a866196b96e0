/*
 * Holds the type, status, message and pw fields of a server reply, built either from a JSON object
 * or as a failure event that has only a type and a fixed status. The activities route each event
 * on its type and read status and msg for the outcome.
 */
package com.dortezo.ovstore;

import org.json.JSONException;
import org.json.JSONObject;

public class OvstoreEvent {
	
	private String type;
	private String status;
	private String msg;
	private String pw;

	/**
	 * msg and pw stay null here, unlike fromJson, where absent keys become empty strings.
	 */
	public static OvstoreEvent createFailEvent(String type) {
		OvstoreEvent event = new OvstoreEvent();
		event.type = type;
		event.status = "-123";
		return event;
	}
	
	public static OvstoreEvent fromJson(JSONObject jsonObject) {
		OvstoreEvent event = new OvstoreEvent();
		event.type = getParams(jsonObject, "type");
		event.status = getParams(jsonObject, "status");
		event.msg = getParams(jsonObject, "msg");
		event.pw = getParams(jsonObject, "pw");
		return event;
	}
	
	/**
	 * Returns "" when the key is absent or getString throws, so fromJson never fails on a missing
	 * field.
	 */
	private static String getParams(JSONObject jsonObject, String param) {
		String s = "";
		try {
			if (jsonObject.has(param)) {
				s = jsonObject.getString(param);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}

	public String getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
	
	public String getPw() {
		return pw;
	}
	
	@Override
	public String toString() {
		// pw is left out of the text.
		return "type:" + type + " status：" + status + " msg:" + msg;
	}
}
