/*
 * Shows each map as one row with the content name and a completed/total size; for example,
 * complete_size "5" and word_size "20" show "5/20". Unlike AllMuluListAdapter, it sets no check
 * box or colour.
 */
package com.evvino.adapter;

import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectMuluListAdapter extends LazyAdapter<HashMap<String, String>, CollectMuluListAdapter.ViewHolder>
{

	/** 收藏列表适配器 类 **/
	public CollectMuluListAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id)
	{
		super(listView, dataList, layout_id);
	}

	// 保存控件
	public class ViewHolder
	{
		@InjectView
		public TextView	label_name;
		@InjectView
		public TextView	label_size;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		viewHold.label_name.setText(data.get("content_name").toString());
		viewHold.label_size.setText(data.get("complete_size").toString() + "/" + data.get("word_size").toString());
	}
}
