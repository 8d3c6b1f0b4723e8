package io.arise;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The ABTest class makes the link between the listener in the application and
 * the ARISE api. It behaves like a controller with different entry points,
 * eachone corresponding to a different action requested by the developer.
 */
public class ABTest {
	private static final String TAG = "ABTEST";
	
	// Set once an experiment value (not the default value) has been sent
	// to a listener. View and conversion events are only recorded after that.
	private static Boolean hasSentVariationToListener = false;

	/**
	 * Fetches the experiment data for this device and writes it to experiment.json. On failure the
	 * file is left untouched, so listeners keep reading the last saved data.
	 */
	static synchronized void updateProjectData() {
		String uuid = Device.requestUuid();

		Log.i(TAG, "Preparing to get the project data");
		RestClient.getProjectData(uuid, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				// The file is written while Arise.lock is held, so a thread woken by
				// projectDataNotEmpty reads the new file. signal() wakes at most one waiter.
				Arise.lock.lock();
				try{
					ABTest.storeJson(response);
					Log.i(TAG, "Experiment data updated.");
					// Signal that the json object is not empty
					Arise.projectDataNotEmpty.signal();
				} finally {
					Arise.lock.unlock();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Log.i(TAG, "Error while retrieving the experiment data:"+e.getMessage());
			}
		});
	};

	/**
	 * Set the link between the listener in the app and the ARISE api. The
	 * listener given in parameter receives the experiment value for the tag,
	 * or the default value if there is none.
	 * 
	 * @param tagName
	 *            the unique identifier for this experiment
	 */
	public static void getVariationWithListener(final String tagName, final String defaultValue, final VariationListener variationListener) {
		// The wait happens on a new thread so the caller is never blocked. The listener is
		// therefore called from this background thread, not the caller's thread.
		Thread listenerThread = new Thread(new Runnable() {
			public synchronized void run() {
				try {
					Arise.lock.lock();
					try {
						// Waits until getEventLog() returns a non-null value
						while (Arise.getEventLog() == null) {
							// Wait for the event log to be created by the initialization thread
							Arise.isEventLogNotNull.await();
						}
					} finally {
						// The lock is released before the file is read, so the file read does not
						// hold up other waiting threads.
						Arise.lock.unlock();
					}
					
					// A missing, unreadable or invalid file gives an empty object, so the default
					// value is used. isNull is true both for a missing tag and for a JSON null.
					JSONObject experiment = ABTest.retrieveJson();

					if (experiment.length()==0 || experiment.isNull(tagName)) {
						// downloaded json object is empty or does not contain
						// the experiment tag
						// -> return default value
						variationListener.onVariationAvailable(defaultValue);
					} else {
						String experimentValue = experiment.getString(tagName);
						// Only this branch sets the flag. Sending the default value never turns on
						// event recording.
						hasSentVariationToListener = true;
						variationListener.onVariationAvailable(experimentValue);
					}

				} catch (JSONException e) {
					// On a JSON error the listener is not called at all.
					e.printStackTrace();
				} catch  (InterruptedException ex){
					// Interrupted while waiting: the listener is never called.
					Log.d(TAG, "Thread interupted");
				}
			}
		});
		listenerThread.start();
	}

	/**
	 * Record that a view occured for this experiment
	 * 
	 * @param tagName
	 *            The unique identifier for this experiment
	 */
	public static synchronized void recordView(String tagName) {
		recordEvent(tagName, RestClient.EventType.VIEW);
	};

	/**
	 * Record that a conversion occured for this experiment
	 * 
	 * @param tagName
	 *            The unique identifier for this experiment
	 */
	public static synchronized void recordConversion(String tagName) {
		recordEvent(tagName, RestClient.EventType.CONVERSION);
	};

	/**
	 * Each call starts its own thread, so two recorded events may be stored in either order.
	 */
	private static synchronized void recordEvent(final String tagName, final RestClient.EventType eventType) {
		Thread recordEventThread = new Thread(new Runnable() {

			public synchronized void run() {
				try {

					Arise.lock.lock();
					try {
						// Waits until getEventLog() returns a non-null value
						while (Arise.getEventLog() == null) {
							// Wait for the event log to be created by the initialization thread
							Arise.isEventLogNotNull.await();
						}
					} finally {
						Arise.lock.unlock();
					}

					// Do not record the view if the user does not have
					// any variation values (can happen with no connectivity).
					if (ABTest.hasSentVariationToListener) {
						// Update the timestamp and record the event
						Long timestamp = System.currentTimeMillis();
						EventLog eventLog = Arise.getEventLog();
						eventLog.addEvent(tagName, eventType, timestamp);
						Log.i(TAG, "Event recorded");
						// Posts every stored event, including older ones whose earlier upload
						// failed.
						eventLog.sendLog();
					} else {
						Log.d(TAG, "No experiment values. Ignore the view or conversion event");
					}
				} catch  (InterruptedException ex){
					// Interrupted while waiting: the event is dropped
				}
			}
		});
		recordEventThread.start();
	}

	/**
	 * Replaces experiment.json in app-private storage with the raw response. The content is not
	 * parsed here, so invalid JSON only shows up when it is read. Errors are logged, not thrown.
	 */
	private static void storeJson(String json) {

		try {
			Writer out = new BufferedWriter(new OutputStreamWriter(Arise
					.getContext().openFileOutput("experiment.json",
							Context.MODE_PRIVATE), "utf8"));
			try {
				out.write(json);
				Log.i(TAG, "Experiment data updated");
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not open the Arise experiment file for output:"
					+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "Could not write to the Arise experiment file:"
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Never returns null. A missing file, a read error or invalid JSON all give an empty object.
	 */
	private static JSONObject retrieveJson() {

		JSONObject object;

		// Warnings from this method are logged under "TAG", not the class tag.
		final String TAG = "TAG";

		try {
			Reader reader = new BufferedReader(new InputStreamReader(Arise
					.getContext().openFileInput("experiment.json"), "utf8"));
			StringBuffer strContent = new StringBuffer("");
			while (true) {
				int ch = reader.read();
				if (ch == -1) {
					break;
				}
				strContent.append((char) ch);
			}
			reader.close();
			object = new JSONObject(new JSONTokener(strContent.toString()));
		} catch (FileNotFoundException e) {
			object = new JSONObject();
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
			object = new JSONObject();
		} catch (IOException e) {
			object = new JSONObject();
		}

		return object;
	}
	
	/**
	 * Reads the class-wide flag, so every instance returns the same value.
	 */
	Boolean hasSentVariationToListener() {
		return hasSentVariationToListener;
	}
}
