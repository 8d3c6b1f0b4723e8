/*
 * Static entry point that resolves settings through a shared ContainerValues when one has been
 * assigned, otherwise returning the backup, and logs requested values as JSON.
 */
package us.zalnonex.values;

import org.json.JSONException;
import org.json.JSONObject;

public class Values {
	public static ContainerValues values;
	static JSONObject json = new JSONObject();

	// Records each requested value and prints all values seen so far.
	private static <T> T get(String name, T def) {
		try {
			json.put(name, def);
			System.out.println(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return def;
	}

	/**
	 * Logs the backup rather than the resolved value, unlike the long overload, which logs what it
	 * returns.
	 */
	public static String get(String name, String backup) {
		get(name, (Object)backup);
		return values != null ? values.get(name, backup) : backup;
	}

	public static long get(String name, long backup) {
		long value = values != null ? values.get(name, backup) : backup;
		get(name, (Long)value);
		return value;
	}
}
