/*
 * Fills each cell of the chosen-books grid with a title, a cover loaded through Picasso and a
 * delete icon. b_showDelete decides whether the icon shows. UpdateDeleteState flips it and
 * redraws, while SetDeleteState only stores the value. The icon's tag carries the cell position,
 * which MyClickListener reads back and passes to myOnClick.
 */
package com.evvino.adapter;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;
import com.evvino.R;
import com.evvino.application.App;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class MyBookGridAdapter extends LazyAdapter<HashMap<String, String>, MyBookGridAdapter.ViewHolder>
{
	public GridView		g_GridView;

	public Boolean		b_showDelete	= false;

	private MyClickListener	mListener1;

	/******** 已选书籍 ********/
	public MyBookGridAdapter(GridView listView, ArrayList<HashMap<String, String>> dataList, int layout_id, MyClickListener listener1)
	{
		super(listView, dataList, layout_id);

		// The same grid that was given to the base constructor, kept public for callers.
		g_GridView = listView;

		mListener1 = listener1;
	}

	public class ViewHolder
	{
		@InjectView
		public TextView		label_title;
		@InjectView
		public ImageView	img_book;

		@InjectView
		public ImageView	img_delete;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		viewHold.label_title.setText(data.get("Name").toString());

		String _path = App.app.getResources().getString(R.string.book_img_pre_path) + data.get("Picture").toString();
		Picasso.with(App.app).load(_path).placeholder(R.drawable.book).into(viewHold.img_book);

		// INVISIBLE rather than GONE keeps the icon's space, so the cell layout does not shift
		// when delete mode changes.
		viewHold.img_delete.setVisibility(b_showDelete ? View.VISIBLE : View.INVISIBLE);
		viewHold.img_delete.setOnClickListener(mListener1);
		// Set on every bind because grid cells are reused for other positions.
		viewHold.img_delete.setTag(position);
	}

	public void UpdateDeleteState()
	{
		b_showDelete = !b_showDelete;
		this.notifyDataSetChanged();
	}

	public Boolean GetDeleteState()
	{
		return b_showDelete;
	}

	public void SetDeleteState(Boolean value)
	{
		// No redraw happens here. Visible icons change only at the next bind.
		b_showDelete = value;
	}

	public static abstract class MyClickListener implements View.OnClickListener
	{
		public abstract void myOnClick(int position);

		public void onClick(View view)
		{
			int _position = (Integer) view.getTag();
			myOnClick(_position);
		}
	}
}
