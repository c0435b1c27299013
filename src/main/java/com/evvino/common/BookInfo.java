package com.evvino.common;

/**
 * One unit (chapter) of a book, stored in the book units table. id is the chapter's own id as
 * given, not a generated key.
 */
public class BookInfo {
	public int id;
	public int book_id;
	public String content_name;
	public int word_size;
	public int complete_size;
	public int collect;

	public BookInfo() {
	}

	public BookInfo(int id, int book_id, String content_name, int word_size, int complete_size, int collect) {
		this.id = id;
		this.book_id = book_id;
		this.content_name = content_name;
		this.word_size = word_size;
		this.complete_size = complete_size;
		this.collect = collect;
	}

	public int getId() {
		return id;
	}

	public int getBook_id() {
		return book_id;
	}

	public String getContent_name() {
		return content_name;
	}

	public int getWord_size() {
		return word_size;
	}

	public void setWord_size(int word_size) {
		this.word_size = word_size;
	}

	public int getComplete_size() {
		return complete_size;
	}

	public void setComplete_size(int complete_size) {
		this.complete_size = complete_size;
	}

	public int getCollect() {
		return collect;
	}

	public void setCollect(int collect) {
		this.collect = collect;
	}
}
