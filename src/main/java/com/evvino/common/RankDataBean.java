/*
 * Holds one ranking answer as filled from JSON: the user's own entry in countdata and the list of
 * entries in data. Apart from DataBean.playState, the fields have no setters and keep their JSON
 * key names, so renaming a field stops it from being filled.
 */
package com.evvino.common;

import java.io.Serializable;
import java.util.List;

/**
 * A chapter's ranking from service/?action=toplistpressproduct: {code, countdata: {...the user's
 * own place...}, data: [{...one entry...}]}.
 */
public class RankDataBean {
	private int code;
	/**
	 * Stays null when the answer has no countdata object, so callers must check it before use.
	 */
	private CountdataBean countdata;
	private List<DataBean> data;

	public int getCode() {
		return code;
	}

	public CountdataBean getCountdata() {
		return countdata;
	}

	public List<DataBean> getData() {
		return data;
	}

	/**
	 * Not Serializable, unlike DataBean, so it cannot go into an Intent or Bundle as it is.
	 */
	public static class CountdataBean {
		private String truename;
		private String usericon;
		private int order;
		private int score;
		/** share of users beaten, 0..1 */
		private String performance;
		private String mp3url;
		private String sharelink;

		public String getTruename() {
			return truename;
		}

		public String getUsericon() {
			return usericon;
		}

		public int getOrder() {
			return order;
		}

		public int getScore() {
			return score;
		}

		public String getPerformance() {
			return performance;
		}

		public String getMp3url() {
			return mp3url;
		}

		public String getSharelink() {
			return sharelink;
		}
	}

	/**
	 * Serializable so that the entries can be passed in Intent or Bundle extras.
	 */
	public static class DataBean implements Serializable {
		private String truename;
		private String usericon;
		private String completedate;
		private int score;
		private String mp3url;
		/** 0 stopped, 1 playing, 2 paused: kept by the list, not sent by the server */
		private int playState;

		public String getTruename() {
			return truename;
		}

		public String getUsericon() {
			return usericon;
		}

		public String getCompletedate() {
			return completedate;
		}

		public int getScore() {
			return score;
		}

		public String getMp3url() {
			return mp3url;
		}

		public int getPlayState() {
			return playState;
		}

		public void setPlayState(int playState) {
			this.playState = playState;
		}
	}
}
