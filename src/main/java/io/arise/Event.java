package io.arise;

/**
 * The Event class holds one view or conversion stored in the event log
 */
class Event {
	private long id;
	private Long timestamp;
	private RestClient.EventType type;
	private String tagName;

	long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	Long getTimestamp() {
		return timestamp;
	}

	void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	RestClient.EventType getType() {
		return type;
	}

	void setType(RestClient.EventType type) {
		this.type = type;
	}

	String getTagName() {
		return tagName;
	}

	void setTagName(String tagName) {
		this.tagName = tagName;
	}
}
