/*
 * Stand-in for the tag-manager SDK's Container, which no registry here serves. It holds the values
 * that it is given, by name; a name without a value gives "", 0, 0.0 or false.
 */
package com.google.tagmanager;

import org.json.JSONObject;

public class Container {
	private final JSONObject values;

	public Container(JSONObject values) {
		this.values = values;
	}

	public String getString(String key) {
		return values.optString(key, "");
	}

	public long getLong(String key) {
		return values.optLong(key, 0);
	}

	public double getDouble(String key) {
		return values.optDouble(key, 0);
	}

	public boolean getBoolean(String key) {
		return values.optBoolean(key, false);
	}
}
