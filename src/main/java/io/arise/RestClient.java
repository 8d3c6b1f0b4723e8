/*
 * Builds request URLs under a base address and sends them asynchronously through one shared
 * AsyncHttpClient, passing each result to the caller's handler. The three calls are a device
 * registration (PUT), a fetch of the device's tag values (GET) and a view or conversion event
 * (POST). The base address can be replaced through the arise.baseUrl system property.
 */
package io.arise;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RestClient class offers static methods for sending data via the various
 * REST API's
 */
class RestClient {
	private static final String TAG = "RESTCLIENT";
	static enum EventType { VIEW, CONVERSION };
	  
	private static final String BASE_URL = System.getProperty("arise.baseUrl", "https://api.beta.service.example/v2/apps/");
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.addHeader("Content-Type", "application/json");
		// Runs once when the class loads, so the key is read only then; Arise.initialize must have
		// stored it before any call reaches this class.
		client.addHeader("User-Auth-Key", Arise.getAuthKey());
	}

	static void registerDevice(String deviceId, AsyncHttpResponseHandler responseHandler) {
		// For app name "demo" and device "abc", the request goes to BASE_URL + "demo/devices/abc".
		String url = Arise.getAppName()+"/devices/"+deviceId;
		client.put(Arise.getContext(), getAbsoluteUrl(url), null, null, null, responseHandler);
	}

	static void getProjectData(String deviceId, AsyncHttpResponseHandler responseHandler) {
		String url = Arise.getAppName()+"/tags/device/"+deviceId;
		client.get(Arise.getContext(), getAbsoluteUrl(url), null, null, responseHandler);
	}
	
	static void postEvent(String deviceId, Long timeStamp, EventType event, String tagName, AsyncHttpResponseHandler responseHandler) {
		StringBuilder urlBuilder = new StringBuilder();
		
		urlBuilder.append(Arise.getAppName()+"/tags/");
		urlBuilder.append(tagName);
		
		// Any other event value, such as null, adds no suffix and posts to the bare tag path.
		if (event == EventType.VIEW) {
			urlBuilder.append("/view");
		} else if (event == EventType.CONVERSION) {
			urlBuilder.append("/conversion");
		}
		
		String url = urlBuilder.toString();
		
        JSONObject jsonObj  = new JSONObject();
        try {
			// The body is {"device_id": ..., "timestamp": ...}.
			jsonObj.put("device_id", deviceId);
			jsonObj.put("timestamp", timeStamp);
	        
			StringEntity httpEntity = new StringEntity(jsonObj.toString(), "UTF-8");
			// The entity carries no content type of its own; the client-wide header from the
			// static block supplies it.
			httpEntity.setContentType((Header)null);
			
			client.post(Arise.getContext(), getAbsoluteUrl(url), httpEntity, null, responseHandler);
	        
        } catch (JSONException e) {
        	// On either failure nothing is sent and the handler is never called.
        	Log.e(TAG, "Error while creating the post view json object:"+e.getMessage());
		} catch (UnsupportedEncodingException e) {
        	Log.e(TAG, "Could not encode the url to UTF-8"+e.getMessage());
		}
	}
	
	private static String getAbsoluteUrl(String relativeUrl) {
		// BASE_URL ends with a slash, so relative paths must not begin with one.
		return BASE_URL + relativeUrl;
	}

}
