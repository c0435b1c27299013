// Stands in for the android-pc ioc framework's ResponseEntity (not served by any registry): the result of one request.
package com.android.pc.ioc.internet;

public class ResponseEntity {
	private final int key;
	private final String url;
	private final int status;
	private final String content;

	public ResponseEntity(int key, String url, int status, String content) {
		this.key = key;
		this.url = url;
		this.status = status;
		this.content = content;
	}

	/** The key of the InternetConfig the request was made with. */
	public int getKey() {
		return key;
	}

	/** The requested URL, query included. */
	public String getUrl() {
		return url;
	}

	/** The HTTP status code, 0 when no answer came. */
	public int getStatus() {
		return status;
	}

	/** The response body decoded to a string, null when no answer came. */
	public String getContentAsString() {
		return content;
	}
}
