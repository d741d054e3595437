// A stand-in for the Facebook SDK's GraphUser: a user entry of a graph answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

	private final String id, name;

	public GraphUser(JSONObject json) {
		id = json.optString("id");
		name = json.optString("name");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
