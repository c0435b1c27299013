/*
 * Shows each notice map as a row with its Title and Time, and an image that Picasso loads from the
 * Picture value.
 */
package com.evvino.adapter;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;
import com.evvino.application.App;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeListAdapter extends LazyAdapter<HashMap<String, String>, NoticeListAdapter.ViewHolder>
{

	public NoticeListAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id)
	{
		super(listView, dataList, layout_id);
	}

	public class ViewHolder
	{
		@InjectView
		public ImageView img;

		@InjectView
		public TextView	label_title;
		@InjectView
		public TextView	label_time;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		viewHold.label_title.setText(data.get("Title").toString());
		viewHold.label_time.setText(data.get("Time").toString());

		// Unlike the book adapters, Picture is used as the whole image address with no prefix
		// added, and no placeholder is given.
		String _path = data.get("Picture").toString();
		Picasso.with(App.app).load(_path).into(viewHold.img);
	}
}
