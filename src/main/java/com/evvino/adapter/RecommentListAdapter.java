/*
 * Recommendation rows built on LazyAdapter: each map supplies three books for one row. deal sets
 * the titles and the cover images, built from a resource prefix plus each picture name. It then
 * attaches the three listeners and stores the row position in each book's tag. MyClickListener
 * reads that tag back and passes the position to myOnClick.
 */
package com.evvino.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;
import com.evvino.R;
import com.evvino.application.App;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Recommended books, three to a row. Each map holds "Name1".."Name3" and "Picture1".."Picture3";
 * a tap on book n calls listener n with the row position.
 */
public class RecommentListAdapter extends LazyAdapter<HashMap<String, String>, RecommentListAdapter.ViewHolder>
{
	/**
	 * One listener instance serves the same column in every row; rows are told apart only by the
	 * position tag.
	 */
	private MyClickListener	mListener1;
	private MyClickListener	mListener2;
	private MyClickListener	mListener3;

	public RecommentListAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id, MyClickListener listener1, MyClickListener listener2, MyClickListener listener3)
	{
		super(listView, dataList, layout_id);

		mListener1 = listener1;
		mListener2 = listener2;
		mListener3 = listener3;
	}

	public class ViewHolder
	{
		@InjectView
		public LinearLayout	layout_book1;
		@InjectView
		public LinearLayout	layout_book2;
		@InjectView
		public LinearLayout	layout_book3;

		@InjectView
		public ImageView	img_book1;
		@InjectView
		public ImageView	img_book2;
		@InjectView
		public ImageView	img_book3;

		@InjectView
		public TextView		label_title1;
		@InjectView
		public TextView		label_title2;
		@InjectView
		public TextView		label_title3;

		/** the version above a ranking row's books (RankListAdapter); recommendation rows have none */
		@InjectView
		public TextView		label_author;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		// Every field is rewritten on each bind because rows are recycled.
		viewHold.label_title1.setText(data.get("Name1"));
		viewHold.label_title2.setText(data.get("Name2"));
		viewHold.label_title3.setText(data.get("Name3"));

		// 封面图片
		String _pre = App.app.getResources().getString(R.string.book_img_pre_path);
		// The cover URL is the book_img_pre_path string followed by the map's "PictureN". The book
		// drawable shows until the image arrives.
		Picasso.with(App.app).load(_pre + data.get("Picture1")).placeholder(R.drawable.book).into(viewHold.img_book1);
		Picasso.with(App.app).load(_pre + data.get("Picture2")).placeholder(R.drawable.book).into(viewHold.img_book2);
		Picasso.with(App.app).load(_pre + data.get("Picture3")).placeholder(R.drawable.book).into(viewHold.img_book3);

		// The tag is reset on every bind: a row view first used for position 0 and reused for
		// position 7 must report 7, not 0.
		viewHold.layout_book1.setOnClickListener(mListener1);
		viewHold.layout_book1.setTag(position);
		viewHold.layout_book2.setOnClickListener(mListener2);
		viewHold.layout_book2.setTag(position);
		viewHold.layout_book3.setOnClickListener(mListener3);
		viewHold.layout_book3.setTag(position);
	}

	/**
	 * Turns a click on a book into its row position, read from the view tag.
	 */
	public static abstract class MyClickListener implements View.OnClickListener
	{
		/**
		 * This receives the row position; the listener's column tells which of the row's three
		 * books was tapped.
		 */
		public abstract void myOnClick(int position);

		public void onClick(View view)
		{
			// The tag must be an Integer set by deal; unboxing a view without one would throw.
			int _position = (Integer) view.getTag();
			myOnClick(_position);
		}
	}
}
