package com.evvino.common;

/**
 * A book's details from book/?action=defaultBookInfo: {id, name, picture, author, grade, style}.
 */
public class BookInfoBean {
	private int id;
	private String name;
	private String picture;
	private String author;
	private String grade;
	private String style;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public String getAuthor() {
		return author;
	}

	public String getGrade() {
		return grade;
	}

	public String getStyle() {
		return style;
	}
}
