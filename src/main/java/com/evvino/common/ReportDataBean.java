package com.evvino.common;

/**
 * A chapter report from service/?action=reportpress:
 * {truename, usericon, score, performance, summary: {...the counts of ReportScoreData...}}.
 */
public class ReportDataBean {
	private String truename;
	private String usericon;
	private int score;
	/** share of the chapter done, 0..1 */
	private String performance;
	private SummaryBean summary = new SummaryBean();

	public String getTruename() {
		return truename;
	}

	public String getUsericon() {
		return usericon;
	}

	public int getScore() {
		return score;
	}

	public String getPerformance() {
		return performance;
	}

	public SummaryBean getSummary() {
		return summary;
	}

	public static class SummaryBean extends ReportScoreData {

		/** No word and no sentence counted. */
		public boolean isEmpty() {
			return getWordnum() == 0 && getSentencenum() == 0;
		}
	}
}
