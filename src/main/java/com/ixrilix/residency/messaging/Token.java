/*
 * Gson model for a token reply with token, success, message and posted_data. getSessionPostParams
 * builds a JSON body of email, password, device type, push token and test-device flag. Params
 * names those body keys, and GcmUtils.sendToServer also uses PUSH_TOKEN.
 */
package com.ixrilix.residency.messaging;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.NchApplication;

public class Token {

	@Expose
	@SerializedName(value = "token")
	public String token;

	@Expose
	@SerializedName(value = "success")
	public boolean success;

	@Expose
	@SerializedName(value = "message")
	public String message;

	@Expose
	@SerializedName(value = "posted_data")
	public JsonObject postedData;

	public static JsonObject getSessionPostParams(String email,
										   String pass,
										   String pushToken) {

		JsonObject params = new JsonObject();
		params.addProperty(Params.EMAIL, email);
		params.addProperty(Params.PASSWORD, pass);
		// The device type is always the fixed string "android".
		params.addProperty(Params.DEVICE_TYPE, "android");
		// A null push token is sent as "", so the key is always present in the body.
		params.addProperty(Params.PUSH_TOKEN, pushToken == null ? "" : pushToken);
		// The flag sends whatever boolean NchApplication.DEBUG holds in this build.
		params.addProperty(Params.IS_TEST_DEVICE, NchApplication.DEBUG);

		return params;
	}

	public static class Params {

		public static final String EMAIL = "email";
		public static final String PASSWORD = "password";
		public static final String DEVICE_TYPE = "device_type";
		public static final String PUSH_TOKEN = "push_token";
		public static final String IS_TEST_DEVICE = "is_test_device";
	}
}
