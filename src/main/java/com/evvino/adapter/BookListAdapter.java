/*
 * Fills each row of a book catalogue list with the book's name, author, grade, style, a cover
 * image and an add button. The button's tag carries the row position. MyClickListener reads that
 * tag back and passes the position to myOnClick, so the caller learns which book was pressed
 * without tracking views. OnUpdateList redraws the rows after the caller changes the data.
 */
package com.evvino.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;
import com.evvino.R;
import com.evvino.application.App;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class BookListAdapter extends LazyAdapter<HashMap<String, String>, BookListAdapter.ViewHolder>
{
	private MyClickListener	mListener1;

	/************************************************** 书库 **************************************************/
	public BookListAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id, MyClickListener listener1)
	{
		super(listView, dataList, layout_id);

		mListener1 = listener1;
	}

	public class ViewHolder
	{
		@InjectView
		public TextView		label_title;

		@InjectView
		public TextView		label_version;

		@InjectView
		public TextView		label_grade;

		@InjectView
		public TextView		label_style;

		@InjectView
		public Button		btn_add;

		@InjectView
		public ImageView	img_book;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		viewHold.label_title.setText(data.get("Name").toString());
		viewHold.label_version.setText(data.get("Author").toString());
		viewHold.label_grade.setText(data.get("Grade").toString());
		viewHold.label_style.setText(data.get("Style").toString());

		// 封面图片
		String _path = App.app.getResources().getString(R.string.book_img_pre_path) + data.get("Picture").toString();
		Picasso.with(App.app).load(_path).placeholder(R.drawable.book).into(viewHold.img_book);

		viewHold.btn_add.setOnClickListener(mListener1);
		// The tag must be the position as an Integer, because onClick casts it back. It is set on
		// every bind because row views are reused for other positions.
		viewHold.btn_add.setTag(position);
		// equals is exact, so only "1" disables the button. Every other value re-enables it, which
		// also restores reused rows.
		if (data.get("IsCollect").equals("1"))// 已收藏
		{
			viewHold.btn_add.setText("已收藏");
			viewHold.btn_add.setEnabled(false);
		}
		else
		{
			viewHold.btn_add.setText("加入书架");
			viewHold.btn_add.setEnabled(true);
		}
	}

	public void OnUpdateList()
	{
		this.notifyDataSetChanged();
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
