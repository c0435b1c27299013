/*
 * Carries the eight counts of a chapter report through getter and setter pairs, with no logic of
 * its own. The sender fills it through the setters before it is turned into the "summary" JSON,
 * and ReportDataBean.SummaryBean reads the same keys back. Because of that, the field names must
 * stay equal to those keys.
 */
package com.evvino.common;

/**
 * The word and sentence counts of a chapter report, sent with its score as JSON ("summary") and
 * read back in ReportDataBean.SummaryBean.
 */
public class ReportScoreData {
	/**
	 * All the counts start at 0, so a fresh instance counts as empty in SummaryBean.isEmpty, which
	 * tests only wordnum and sentencenum.
	 */
	private int wordnum;
	private int wordgood;
	private int wordnormal;
	private int wordbad;
	/**
	 * A report with sentences but no words is not empty, because isEmpty needs this count to be 0
	 * as well.
	 */
	private int sentencenum;
	private int sentencegood;
	private int sentencenormal;
	private int sentencebad;

	public int getWordnum() {
		return wordnum;
	}

	public void setWordnum(int wordnum) {
		this.wordnum = wordnum;
	}

	public int getWordgood() {
		return wordgood;
	}

	public void setWordgood(int wordgood) {
		this.wordgood = wordgood;
	}

	public int getWordnormal() {
		return wordnormal;
	}

	public void setWordnormal(int wordnormal) {
		this.wordnormal = wordnormal;
	}

	public int getWordbad() {
		return wordbad;
	}

	public void setWordbad(int wordbad) {
		this.wordbad = wordbad;
	}

	public int getSentencenum() {
		return sentencenum;
	}

	public void setSentencenum(int sentencenum) {
		this.sentencenum = sentencenum;
	}

	public int getSentencegood() {
		return sentencegood;
	}

	public void setSentencegood(int sentencegood) {
		this.sentencegood = sentencegood;
	}

	public int getSentencenormal() {
		return sentencenormal;
	}

	public void setSentencenormal(int sentencenormal) {
		this.sentencenormal = sentencenormal;
	}

	public int getSentencebad() {
		return sentencebad;
	}

	public void setSentencebad(int sentencebad) {
		this.sentencebad = sentencebad;
	}
}
