package io.arise;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Arise class offers several methods that will allow to register a device
 * and subscribe to the experiment updates
 */

public class Arise {
	
	private static final String TAG = "ARISE";

	private static Context context;
	
	private static EventLog eventLog;
	
	private static String authKey;
	private static String appName;

	private static final String VERSION = "2.6";
	

	// Declare the project monitor and condition
    final static Lock lock = new ReentrantLock();
    /**
     * One lock guards both event log creation and the experiment file update. Each condition lets
     * threads sleep until its state holds.
     */
    final static Condition projectDataNotEmpty = lock.newCondition(); 
    final static Condition isEventLogNotNull = lock.newCondition(); 
	
	/**
	 * Access method to retrieve the android context
	 * 
	 * @return the android context
	 */
	static Context getContext() {
		return Arise.context;
	}
	
	static EventLog getEventLog() {
		return Arise.eventLog;
	}
	

	/**
	 * Access method to know if the object has been properly initialized.
	 * 
	 * @return A boolean set to true if the static attributes are properly
	 *         initialize, false otherwise
	 */
	static boolean isInitialized() {
		// True only once the background thread has read the uuid and created the event log, not as
		// soon as initialize returns.
		return (Arise.context != null) && (Device.isInitialized()) && (getEventLog() != null);
	}

	/**
	 * Method to get the current plugin version
	 * 
	 * @return the current plugin version
	 */
	public static String getVersion() {
		return VERSION;
	}
	
	/**
	 * Initialize the ARISE plugin. While the plugin is initializing it will
	 * automatically register the current device (if it has never been
	 * registered) and download the experiment data.
	 * 
	 * @param context
	 *            The current android context
	 * @param authKey
	 *            The authentication key for this plugin
	 * @param appName
	 *            A unique identifier for the application
	 */
	public static void initialize(Context context, String authKey, String appName) {
		// These are stored before the null check, so they are set even if initialize throws.
		// RestClient reads the auth key once, when the class loads.
		Arise.authKey = authKey;
		Arise.appName = appName;
		
		
		if (context == null){
			// If the context is null (for whatever reaso) throw a
			// NullPointerException
			throw new NullPointerException("The context could not be null");
		}
		
		// Must be set before the thread starts, because Device and EventLog read the context.
		Arise.context = context;

		Thread initializationThread = new Thread (	new Runnable() {
			public synchronized void run() {

				// Fetch Uuid at initialization time
				Device.requestUuid();
				
				// signalAll wakes every thread waiting in ABTest, not just one.
				lock.lock();
				try {
					// Create a new event log. 
					eventLog = new EventLog();
					// Signal all waiting threads that an instance of eventLog now exists
					isEventLogNotNull.signalAll();
				} finally {
					lock.unlock();
				}

				
				// If this is the first time the app is started register the
				// device
				if (!Device.isRegistered()) {
					// An unregistered device fetches experiment data only after registration
					// succeeds.
					registerDevice();
				}

				else {// Update the experiment data
					ABTest.updateProjectData();
				}
			}
		});
		
		// Start the initialization thread in the background
		initializationThread.start();
	
	}


	/**
	 * On failure the stored flag stays false, so the next initialize tries again. No experiment
	 * data is fetched in this run.
	 */
	private static void registerDevice() {
		// Call the rest client if necessary
		String uuid = Device.requestUuid();
		
		Log.i(TAG,"Preparing to register the device");
		RestClient.registerDevice(uuid, new AsyncHttpResponseHandler() {
			
			@Override
		    public void onSuccess(String response) {
		        Log.i(TAG,"Device successfully registered");
		        // Device successfully registered -> set the device
				// registered value to true
				Device.setRegistered(true);
		        // Update the experiment data
		        ABTest.updateProjectData();
		    }

			@Override
		    public void onFailure(Throwable e, String response) {
				 Log.i(TAG,"Device not successfully registered:"+e.getMessage());
				}
		    });
	}
	
	static String getAuthKey() {
		return Arise.authKey;
	}

	static String getAppName(){
		return Arise.appName;
	}
}
