/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook.model;

import org.json.JSONObject;

/** A graph object, or user, read from a JSON object of the stand-in's graph data. */
public class JsonGraphUser implements GraphUser {
	private final JSONObject json;

	public JsonGraphUser(JSONObject json) {
		this.json = json;
	}

	public Object getProperty(String name) {
		return json.opt(name);
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getName() {
		return json.optString("name", null);
	}

	public String getFirstName() {
		return json.optString("first_name", null);
	}

	public String getLastName() {
		return json.optString("last_name", null);
	}

	public String getLink() {
		return json.optString("link", null);
	}

	public String getUsername() {
		return json.optString("username", null);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
