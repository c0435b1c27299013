package com.evvino.common;

import java.util.List;

/**
 * A read sentence's score from deal_sentence/: {state (0 = scored), s (0..100), sent: [{w, s}]}
 * with one entry per word.
 */
public class DealSentenceBean {
	private int state;
	private int s;
	private List<SentBean> sent;

	public int getState() {
		return state;
	}

	public int getS() {
		return s;
	}

	public List<SentBean> getSent() {
		return sent;
	}

	public static class SentBean {
		private String w;
		private int s;

		public String getW() {
			return w;
		}

		public int getS() {
			return s;
		}
	}
}
