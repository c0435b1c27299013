/*
 * Shows each map as one row: deal writes the content name, a completed/total size, a check box
 * image picked by the check value and a text colour picked by the collect value.
 */
package com.evvino.adapter;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;
import com.evvino.R;
import com.evvino.application.App;

import java.util.ArrayList;
import java.util.HashMap;

public class AllMuluListAdapter extends LazyAdapter<HashMap<String, String>, AllMuluListAdapter.ViewHolder>
{

	/****************************************
	 * 目录列表适配器 类
	 ****************************************/
	public AllMuluListAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id)
	{
		// The list view, data list and row layout id go straight to LazyAdapter; this class keeps
		// no state of its own.
		super(listView, dataList, layout_id);
	}

	// 保存控件
	public class ViewHolder
	{
		@InjectView
		public TextView	label_name;
		@InjectView
		public TextView	label_size;
		@InjectView
		public ImageView img;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		viewHold.label_name.setText(data.get("content_name").toString());
		// Every key read in deal must be present, because toString on a missing value throws. For
		// example, complete_size "3" and word_size "10" show as "3/10".
		viewHold.label_size.setText(data.get("complete_size").toString()+"/"+data.get("word_size").toString());

		// check and collect are compared with "0" and "1", ignoring case. Any other value leaves
		// the background or colour as the reused row last had it.
		if (data.get("check").toString().equalsIgnoreCase("0"))
		{
			viewHold.img.setBackgroundResource(R.drawable.checkbox_normal);
		}
		else if (data.get("check").toString().equalsIgnoreCase("1"))
		{
			viewHold.img.setBackgroundResource(R.drawable.checkbox_select);
		}
		if (data.get("collect").toString().equalsIgnoreCase("0"))
		{
			viewHold.label_name.setTextColor(App.app.getResources().getColor(R.color.color_text1));
			viewHold.label_size.setTextColor(App.app.getResources().getColor(R.color.color_text1));
		}
		else if (data.get("collect").toString().equalsIgnoreCase("1"))
		{
			viewHold.label_name.setTextColor(App.app.getResources().getColor(R.color.color_orange));
			viewHold.label_size.setTextColor(App.app.getResources().getColor(R.color.color_orange));
		}
	}
}
