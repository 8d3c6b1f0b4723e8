/*
 * Keeps this install's UUID and registration flag in static fields, backed by a private
 * SharedPreferences file so both survive restarts. requestUuid loads the UUID once and, if none
 * was ever saved, creates a random one and stores it. Every read and write goes through
 * Arise.getContext(), so Arise.initialize must have set the context first.
 */
package io.arise;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The Device class contains static methods that store and retrieve the
 * device identifier and its registration status
 */

class Device {
	private static final String PREFERENCE_FILE_KEY = "io.arise.PREFERENCE_FILE_KEY";
	private static final String UUID_PREF_KEY = "UUID"; 
	private static final String REGISTERED_PREF_KEY = "REGISTERED";
	
	private static String uuid;
	private static boolean registered = false;
	
	static boolean isRegistered() {
		// Re-reads storage on each call, so the field always matches what was last committed.
		registered = readRegistered();
		return registered;
	}
	
	static void setRegistered(boolean isRegistered){
		// Updates the cached field and commits to storage synchronously before returning.
		registered = isRegistered;
		writeRegistered(isRegistered);
	}

	public static String requestUuid(){
		// After the first call the cached value is returned without touching storage.
		if (uuid==null) {
			uuid = readUuid();
			// A missing key reads back as the default given in readUuid, which marks that no UUID
			// was ever saved.
			if (uuid.equalsIgnoreCase("")){
				uuid = Device.generateUuid();
				Device.writeUuid(uuid);
			}
		}
		return uuid;
	}
	
	
	private static String readUuid(){
		SharedPreferences sharedPref = Arise.getContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		return sharedPref.getString(UUID_PREF_KEY , "");
	}
	
	private static void writeRegistered(boolean registered){
		// Import the preference data in the activity
		SharedPreferences sharedPref = Arise.getContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(REGISTERED_PREF_KEY, registered);
		editor.commit();
	}
	
	private static boolean readRegistered(){
		SharedPreferences sharedPref = Arise.getContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(REGISTERED_PREF_KEY , false);
	}
	
	private static void writeUuid(String uuid){
		// Import the preference data in the activity
		SharedPreferences sharedPref = Arise.getContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(UUID_PREF_KEY, uuid);
		editor.commit();
	}
	
	private static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	
	/**
	 * True only once requestUuid has run at least once in this process.
	 */
	static boolean isInitialized() {
		return (uuid != null);
	}
}
