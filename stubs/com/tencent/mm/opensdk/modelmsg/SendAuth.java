package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for WeChat's OpenSDK (a sign-in service): the auth request and WeChat's answer to it. */
public class SendAuth {

	public static class Req {
		public String scope;
		public String state;
	}

	public static class Resp {
		public int errCode;
		public String code;
	}
}
