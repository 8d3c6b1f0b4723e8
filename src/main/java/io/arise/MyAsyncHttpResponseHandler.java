package io.arise;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * A response handler that keeps the event whose post it answers
 */
class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
	private final Event event;

	MyAsyncHttpResponseHandler(Event event) {
		this.event = event;
	}

	Event getEvent() {
		return event;
	}
}
