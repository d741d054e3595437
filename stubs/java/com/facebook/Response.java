// A stand-in for the Facebook SDK's Response: the JSON a stand-in Request got, or its error.
package com.facebook;

import org.json.JSONObject;

public class Response {

	private final JSONObject json;
	private final FacebookException error;

	Response(JSONObject json, FacebookException error) {
		this.json = json;
		this.error = error;
	}

	/** The answer; null on error. */
	public JSONObject getJSONObject() {
		return json;
	}

	public FacebookException getError() {
		return error;
	}
}
