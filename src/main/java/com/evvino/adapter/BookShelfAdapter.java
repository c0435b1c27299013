/*
 * Shows the user's shelf of books plus one trailing cell that holds the add-book image. Delete
 * marks live in the static list_state, one Boolean per book. The constructor and setData rebuild
 * it to all false. MyClickListener flips a mark and swaps the delete image before calling
 * myOnClick. changeEditState toggles edit mode, clearing every mark on leaving it or marking the
 * given index on entering it. Because list_state is static, building a second adapter resets the
 * first one's marks.
 */
package com.evvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvino.R;
import com.evvino.application.App;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookShelfAdapter extends BaseAdapter
{
	/**
	 * Static, so it is shared by every instance and by the static MyClickListener. There is one
	 * flag per book, and true means marked for deletion. The constructor and setData clear and
	 * refill it.
	 */
	public static List<Boolean>					list_state	= new ArrayList<Boolean>();

	/**
	 * When true, each book's delete icon is visible. Otherwise it is invisible but still takes its
	 * space.
	 */
	public Boolean								b_edit		= false;

	private ArrayList<HashMap<String, String>>	list;
	private Context								context;
	private MyClickListener						mListener1;

	public BookShelfAdapter(Context context, ArrayList<HashMap<String, String>> list, MyClickListener listener)
	{
		this.list = list;
		this.context = context;
		this.mListener1 = listener;

		list_state.clear();
		for (int i = 0; i < list.size(); i++)
		{
			list_state.add(false);
		}
	}

	@Override
	public int getCount()
	{
		// For example, three books give a count of 4: positions 0 to 2 are books and position 3 is
		// the add cell. An empty list still yields that one cell.
		return list.size() + 1;// 多加一个添加图书的按钮
	}

	@Override
	public Object getItem(int position)
	{
		// Valid only for book positions. The add cell at list.size() has no map.
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The holder is kept in the view's tag. Reused views keep the last bind's visibility, so
		// both branches below set every view's visibility.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.mybook_list, null);
			ViewHolder holder = new ViewHolder();
			holder.label_title = (TextView) convertView.findViewById(R.id.label_title);
			holder.img_book = (ImageView) convertView.findViewById(R.id.img_book);
			holder.img_delete = (ImageView) convertView.findViewById(R.id.img_delete);
			holder.img_add = (ImageView) convertView.findViewById(R.id.img_add);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		// 绑定数据
		if (position != getCount() - 1 && getCount() != 0)// 显示图书
		{
			holder.img_add.setVisibility(View.GONE);
			holder.img_delete.setVisibility(b_edit ? View.VISIBLE : View.INVISIBLE);

			// This index holds because list_state is sized from the same list whenever list is
			// set.
			if (list_state.get(position))
				holder.img_delete.setImageResource(R.drawable.delete_select);
			else
				holder.img_delete.setImageResource(R.drawable.delete_normal);

			holder.img_book.setVisibility(View.VISIBLE);
			holder.label_title.setVisibility(View.VISIBLE);

			holder.label_title.setText(list.get(position).get("Name").toString());

			String _path = App.app.getResources().getString(R.string.book_img_pre_path) + list.get(position).get("Picture").toString();
			Picasso.with(App.app).load(_path).placeholder(R.drawable.book).into(holder.img_book);

			holder.img_delete.setTag(position);
			holder.img_delete.setOnClickListener(mListener1);
		}
		else
		{
			holder.img_add.setVisibility(View.VISIBLE);
			holder.img_delete.setVisibility(View.GONE);
			holder.img_book.setVisibility(View.GONE);
			holder.label_title.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder
	{
		public ImageView	img_book;
		public TextView		label_title;
		public ImageView	img_add;
		public ImageView	img_delete;
	}

	public static abstract class MyClickListener implements View.OnClickListener
	{
		public abstract void myOnClick(int position);

		public void onClick(View view)
		{
			int _position = (Integer) view.getTag();
			// Flips the flag and swaps the icon on the clicked view itself, with no
			// notifyDataSetChanged, then reports the position.
			if (list_state.get(_position))
			{
				((ImageView) view).setImageResource(R.drawable.delete_normal);
				list_state.set(_position, false);
			}
			else
			{
				((ImageView) view).setImageResource(R.drawable.delete_select);
				list_state.set(_position, true);
			}

			myOnClick(_position);
		}
	}

	public void changeEditState(int index)
	{
		// For example, entering edit mode with index 2 marks only book 2, and leaving it clears
		// every mark. An index outside the list marks nothing.
		b_edit = !b_edit;

		if (!b_edit)
			for (int i = 0; i < list_state.size(); i++)
			{
				list_state.set(i, false);
			}
		else
			for (int i = 0; i < list_state.size(); i++)
			{
				if (i == index)
					list_state.set(i, true);
			}

		this.notifyDataSetChanged();
	}

	// 设置新的集合数据，比如从一个到多个，刷新列表
	public void setData(ArrayList<HashMap<String, String>> dataList)
	{
		// Resets one false flag per new book so that list_state and list stay the same length.
		list = dataList;
		list_state.clear();

		for (int i = 0; i < dataList.size(); i++)
		{
			list_state.add(false);
		}

		this.notifyDataSetChanged();
	}

	public Boolean getDeleteState()
	{
		return b_edit;
	}

	public void setDeleteState(Boolean value)
	{
		// Only stores the value. The icons change at the next redraw.
		b_edit = value;
	}

	public List<Boolean> getDeleteList()
	{
		// Returns the static list itself, so the caller's changes show in the adapter.
		return list_state;
	}
}
