// Stands in for the android-pc ioc framework's InternetConfig (not served by any registry): the settings of one request.
package com.android.pc.ioc.internet;

import java.util.HashMap;

public class InternetConfig {
	private int key;
	private boolean save;
	private boolean cookies;
	private HashMap<String, Object> head;
	private String charset;

	public void setKey(int key) {
		this.key = key;
	}

	int getKey() {
		return key;
	}

	/** Caching of responses; every caller turns it off and nothing is cached. */
	public void setSave(boolean save) {
		this.save = save;
	}

	/** Keep the cookies servers set and send them back on later requests made with this on. */
	public void setCookies(boolean cookies) {
		this.cookies = cookies;
	}

	boolean isCookies() {
		return cookies;
	}

	/** Extra request headers, each value sent as its toString(). */
	public void setHead(HashMap<String, Object> head) {
		this.head = head;
	}

	HashMap<String, Object> getHead() {
		return head;
	}

	/** Charset of the response body and of the query values; UTF-8 when not set. */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	String getCharset() {
		return charset;
	}
}
