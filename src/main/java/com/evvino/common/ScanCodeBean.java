package com.evvino.common;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The answer to service/?action=scancode:
 * {code, data: {bookid, chapterid, roomid}, logindata: {trueName, userId}}.
 * code 1 or 3: a book, 2: a live classroom, 4: a login.
 */
public class ScanCodeBean {
	private int code;
	private DataBean data;
	private LogindataBean logindata;

	/** The answer in a response body, or null when the body is empty or no JSON. */
	public static ScanCodeBean parse(String json) {
		try {
			return new Gson().fromJson(json, ScanCodeBean.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public int getCode() {
		return code;
	}

	public DataBean getData() {
		return data;
	}

	public LogindataBean getLogindata() {
		return logindata;
	}

	public static class DataBean {
		private int bookid;
		private int chapterid;
		private int roomid;

		public int getBookid() {
			return bookid;
		}

		public int getChapterid() {
			return chapterid;
		}

		public int getRoomid() {
			return roomid;
		}
	}

	public static class LogindataBean {
		/** URL-encoded */
		private String trueName;
		private int userId;

		public String getTrueName() {
			return trueName;
		}

		public int getUserId() {
			return userId;
		}
	}
}
