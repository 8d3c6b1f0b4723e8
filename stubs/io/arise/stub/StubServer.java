/*
 * Stand-in for the experiments REST server that RestClient talks to, which can't be had here.
 * It serves, on 127.0.0.1, only the calls that RestClient makes, under /v2/apps/{app}/:
 * PUT devices/{deviceId}, GET tags/device/{deviceId} and POST tags/{tag}/view or /conversion.
 * Its caller gives it the experiments and reads back the devices and the counted events.
 */
package io.arise.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	private static final String ROOT = "/v2/apps/";

	private final HttpServer server;
	// Keyed by app + "/" + tag
	private final Map<String, String[]> variations = new HashMap<String, String[]>();
	private final Set<String> inactive = new HashSet<String>();
	// app + "/" + deviceId to the number of times that it was registered
	private final Map<String, Integer> devices = new HashMap<String, Integer>();
	// app + "/" + tag + "/" + view or conversion
	private final Map<String, Integer> counts = new HashMap<String, Integer>();

	/**
	 * Starts the server on the given port of 127.0.0.1, or on any free one for 0
	 */
	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROOT, this::handle);
		server.start();
	}

	/**
	 * @return the URL that RestClient takes as its base (the arise.baseUrl property)
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
	}

	public synchronized void addExperiment(String app, String tag, boolean active, String... tagVariations) {
		variations.put(app + "/" + tag, tagVariations);
		if (!active) {
			inactive.add(app + "/" + tag);
		}
	}

	/**
	 * @return how many times the device was registered for the app
	 */
	public synchronized int getRegistrations(String app, String deviceId) {
		return devices.getOrDefault(app + "/" + deviceId, 0);
	}

	/**
	 * @return how many events of this type ("view" or "conversion") were accepted for the tag
	 */
	public synchronized int getCount(String app, String tag, String type) {
		return counts.getOrDefault(app + "/" + tag + "/" + type, 0);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(ROOT.length()).split("/");
		String method = exchange.getRequestMethod();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 404;
		String response = "";
		try {
			if (method.equals("PUT") && path.length == 3 && path[1].equals("devices")) {
				devices.merge(path[0] + "/" + path[2], 1, Integer::sum);
				status = 200;
			} else if (method.equals("GET") && path.length == 4 && path[1].equals("tags") && path[2].equals("device")) {
				if (devices.containsKey(path[0] + "/" + path[3])) {
					response = deviceData(path[0], path[3]).toString();
					status = 200;
				}
			} else if (method.equals("POST") && path.length == 4 && path[1].equals("tags")
					&& (path[3].equals("view") || path[3].equals("conversion"))) {
				String tag = path[0] + "/" + path[2];
				if (inactive.contains(tag)) {
					status = 403;
				} else if (variations.containsKey(tag)) {
					// An event without its device_id or timestamp is refused with 400.
					JSONObject event = new JSONObject(body);
					event.getString("device_id");
					event.getLong("timestamp");
					counts.merge(tag + "/" + path[3], 1, Integer::sum);
					status = 200;
				}
			}
		} catch (JSONException e) {
			status = 400;
		}
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Each active experiment of the app gives the device one of its variations, always the same one
	 */
	private JSONObject deviceData(String app, String deviceId) throws JSONException {
		JSONObject data = new JSONObject();
		for (Map.Entry<String, String[]> experiment : variations.entrySet()) {
			String key = experiment.getKey();
			if (key.startsWith(app + "/") && !inactive.contains(key)) {
				String[] values = experiment.getValue();
				String tag = key.substring(app.length() + 1);
				data.put(tag, values[Math.floorMod((deviceId + "/" + tag).hashCode(), values.length)]);
			}
		}
		return data;
	}
}
