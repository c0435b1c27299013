/*
 * Holds one row of the words table as public fields, and the field names match the column names.
 * Only some fields have accessors; the others (book_id, content_id, cnt, weight) are read or
 * written directly.
 */
package com.evvino.common;

/**
 * One word of a book's word file with its learning state, stored in the words table. The columns
 * are the fields, under their own names (book_id, content_id, cnt, weight, ...).
 */
public class WordInfo {
	/**
	 * A String, although the constructor takes an int, and null when the no-argument constructor
	 * is used.
	 */
	public String id;
	public int book_id;
	public int content_id;
	public String word_spelling;
	public String word_phonic;
	public String word_mean;
	public int audio_pos;
	public int audio_length;
	public int cnt;
	public int weight;
	public int history_weight;

	/**
	 * Leaves id and the strings null and every int at 0, for callers that fill the fields one by
	 * one.
	 */
	public WordInfo() {
	}

	public WordInfo(int id, int book_id, int content_id, String word_spelling, String word_phonic,
			String word_mean, int audio_pos, int audio_length, int cnt, int weight, int history_weight) {
		// The numeric id is stored as text, e.g. 42 becomes "42".
		this.id = String.valueOf(id);
		this.book_id = book_id;
		this.content_id = content_id;
		this.word_spelling = word_spelling;
		this.word_phonic = word_phonic;
		this.word_mean = word_mean;
		this.audio_pos = audio_pos;
		this.audio_length = audio_length;
		this.cnt = cnt;
		this.weight = weight;
		this.history_weight = history_weight;
	}

	public String getId() {
		return id;
	}

	public String getWord_spelling() {
		return word_spelling;
	}

	public String getWord_phonic() {
		return word_phonic;
	}

	public String getWord_mean() {
		return word_mean;
	}

	public int getAudio_pos() {
		return audio_pos;
	}

	public int getAudio_length() {
		return audio_length;
	}

	/**
	 * weight has a setter but no getter, so readers use the public field itself.
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getHistory_weight() {
		return history_weight;
	}

	public void setHistory_weight(int history_weight) {
		this.history_weight = history_weight;
	}
}
