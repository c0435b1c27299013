package com.evvino.adapter;

/**
 * One notice as MsgAdapter shows it: the sender's picture and name, the date, the text, and the
 * layout of its row.
 */
public class MsgEntity
{
	private String	id;
	private String	picture;
	private String	name;
	private String	date;
	private String	text;
	private int		layoutId;

	public MsgEntity(String id, String picture, String name, String date, String text, int layoutId)
	{
		this.id = id;
		this.picture = picture;
		this.name = name;
		this.date = date;
		this.text = text;
		this.layoutId = layoutId;
	}

	public String getPicture()
	{
		return picture;
	}

	public String getName()
	{
		return name;
	}

	public String getDate()
	{
		return date;
	}

	public String getText()
	{
		return text;
	}

	public int getLayoutId()
	{
		return layoutId;
	}
}
