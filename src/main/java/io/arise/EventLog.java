package io.arise;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

/**
 * The EventLog class contains a set of events committed to a SQLite database
 * and sends them to the server
 */
public class EventLog {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { "_id", "timestamp", "type", "tag_name" };
	private static final String TAG = "EVENTLOG";

	/**
	 *  Create a new database if no event log is associated with the plugin
	 */
	public EventLog() {
		// Opens the database at construction, so an EventLog is usable as soon as it exists.
		// Opening may throw SQLException.
		dbHelper = MySQLiteHelper.getInstance(Arise.getContext());
		open();
	}

	/**
	 * Open the database connection. Should be called in the constructor if the
	 * connection was previously closed
	 * 
	 * @throws SQLException
	 *             if the database cannot be opened for writing
	 */
	void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Close the database connection. Calls the close function on the
	 * SQLiteOpenHelper object
	 */
	void close() {
		dbHelper.close();
	}

	/**
	 * This function fills in a ContentValues object with the appropriate data
	 * relative to the new event and inserts it in the database
	 * 
	 * @param tagName
	 *            The unique identifier for the element in the application (tag)
	 * @param event
	 *            The event to record (view or conversion)
	 * @param timestamp
	 *            The timestamp in milliseconds corresponding to the event
	 */
	void addEvent(String tagName, RestClient.EventType event, Long timestamp) {
		ContentValues values = new ContentValues();
		// A type other than VIEW or CONVERSION is stored as an empty string, which cursorToEvent
		// maps to no type.
		String eventStr = "";

		if (event == RestClient.EventType.VIEW) {
			eventStr = "view";
		} else if (event == RestClient.EventType.CONVERSION) {
			eventStr = "conversion";
		}

		values.put("timestamp", timestamp);
		values.put("type", eventStr);
		values.put("tag_name", tagName);

		// _id is left out so the database assigns it. That id is later used to delete the row once
		// it is sent.
		database.insert("eventlog", null, values);
		
	}

	/**
	 * This function sends the list of logged events to the server. The events
	 * are deleted from the local database if they are properly received on the
	 * server
	 */
	synchronized void sendLog() {
		// Send log to the server
		final List<Event> events = getAllEvents();
		
		
		// One request per stored event. Responses arrive asynchronously, so rows are deleted after
		// sendLog returns. A second call before then posts the pending events again.
		for (final Event event : events) {
			
			String uuid = Device.requestUuid();
			
			RestClient.postEvent(uuid, event.getTimestamp(), event.getType(), event.getTagName(), new MyAsyncHttpResponseHandler(event) {
				

				@Override
				public void onSuccess(String response) {
					Log.i(TAG,"Event id "+event.getId()+" has been received by the server");
					
					// A row is deleted only after the server accepts it. Failed rows stay for the
					// next sendLog.
					EventLog.this.deleteEvent(this.getEvent());
				}

				@Override
				public void onFailure(Throwable e, String response) {
						// A 403 means the server will not accept the event, because the experiment
						// is inactive or archived. The event is deleted rather than retried, while
						// any other failure keeps it.
						if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 403 ) {
							Log.i(TAG,"Event id "+event.getId()+" has NOT been received by the server : This experiment is not active or it has already been archived");
							EventLog.this.deleteEvent(this.getEvent());
						} else {
							Log.i(TAG,"Event id "+event.getId()+" has NOT been received by the server. Will retry later.");
						} 
						}
		    });
		}
	}

	/**
	 * Gets the complete set of events in the database
	 * 
	 * @return A list of event objects
	 */
	List<Event> getAllEvents() {
		List<Event> events = new ArrayList<Event>();

		Cursor cursor = database.query("eventlog",
				allColumns, null, null, null, null, null);

		// On an empty table the cursor starts after the last row, so an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Event event = cursorToEvent(cursor);
			events.add(event);
			cursor.moveToNext();
		}

		// Close the cursor
		cursor.close();
		return events;
	}

	private Event cursorToEvent(Cursor cursor) {
		Event event = new Event();
		// Indices follow allColumns: 0 _id, 1 timestamp, 2 type, 3 tag_name.
		event.setId(cursor.getLong(0));
		event.setTimestamp(cursor.getLong(1));
		String typeStr = cursor.getString(2);
		if (typeStr.equalsIgnoreCase("view")){
			event.setType(RestClient.EventType.VIEW);
		} else if (typeStr.equalsIgnoreCase("conversion")) {
			event.setType(RestClient.EventType.CONVERSION);
		}
		event.setTagName(cursor.getString(3));
		return event;
	}

	void deleteEvent(Event event) {
		long id = event.getId();
		// The id is a long, so the clause reads like "_id = 42".
		database.delete("eventlog", "_id"
				+ " = " + id, null);
	}
}
