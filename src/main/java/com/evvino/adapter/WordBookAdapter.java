package com.evvino.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Word book rows, one per book. Each map holds "bookId", "bookName", "wordCount" and "addedCount";
 * a row with "with_delete" also offers deleting. The buttons post 101 (practise the book), 102 (view
 * its words) and 103 (delete it) to the handler, with the book id in arg1.
 */
public class WordBookAdapter extends LazyAdapter<HashMap<String, String>, WordBookAdapter.ViewHolder>
{
	private Handler	mHandler;

	public WordBookAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id, Handler handler)
	{
		super(listView, dataList, layout_id);

		mHandler = handler;
	}

	public class ViewHolder
	{
		@InjectView
		public TextView	label_title;
		@InjectView
		public TextView	label_count;
		@InjectView
		public Button	btn_work;
		@InjectView
		public Button	btn_view;
		@InjectView
		public Button	btn_delete;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		int bookId = Integer.parseInt(data.get("bookId"));

		viewHold.label_title.setText(data.get("bookName"));
		viewHold.label_count.setText("已背" + data.get("addedCount") + "/" + data.get("wordCount") + "个单词");

		viewHold.btn_work.setOnClickListener(new BookClick(101, bookId));
		viewHold.btn_view.setOnClickListener(new BookClick(102, bookId));
		viewHold.btn_delete.setOnClickListener(new BookClick(103, bookId));
		viewHold.btn_delete.setVisibility(data.containsKey("with_delete") ? View.VISIBLE : View.GONE);
	}

	private class BookClick implements View.OnClickListener
	{
		private int	mWhat;
		private int	mBookId;

		BookClick(int what, int bookId)
		{
			mWhat = what;
			mBookId = bookId;
		}

		public void onClick(View view)
		{
			mHandler.obtainMessage(mWhat, mBookId, 0).sendToTarget();
		}
	}
}
