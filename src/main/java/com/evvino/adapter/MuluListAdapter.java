/*
 * Shows each map as one row with a name, a size and a download label. The name gets a free-trial
 * suffix when the current book id is found in the app's free book ids. The label text and row
 * colours follow the LoadState of the LSP_Bok_List InfoContent entry at the same position, so that
 * array must be indexed like this adapter's data list.
 */
package com.evvino.adapter;

import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.lsp.LSP_Bok_List;

import java.util.ArrayList;
import java.util.HashMap;

public class MuluListAdapter extends LazyAdapter<HashMap<String, String>, MuluListAdapter.ViewHolder>
{

	/** 列表适配器 类 **/
	public MuluListAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id)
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

		@InjectView
		public TextView	label_download;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		// The current id is turned into a string and searched for as a substring of
		// getFreeBookID(). The Name check keeps the suffix from being added to a name that already
		// has it.
		if (App.app.getFreeBookID().contains("" + App.app.getCurrentBookID()) && !data.get("Name").contains("免费试用"))
			viewHold.label_name.setText(data.get("Name").toString() + "(免费试用)");
		else
			viewHold.label_name.setText(data.get("Name").toString());

		viewHold.label_size.setText(data.get("Size").toString());

		// LoadState 1 gives the text1 colour and the not-downloaded text. Every other value gives
		// orange and the downloaded text.
		if (LSP_Bok_List.Instance().InfoContent[position].LoadState == 1)
		{
			viewHold.label_name.setTextColor(App.app.getResources().getColor(R.color.color_text1));
			viewHold.label_size.setTextColor(App.app.getResources().getColor(R.color.color_text1));
			viewHold.label_download.setTextColor(App.app.getResources().getColor(R.color.color_text1));
			viewHold.label_download.setText("未下载");
		}
		else
		{
			viewHold.label_name.setTextColor(App.app.getResources().getColor(R.color.color_orange));
			viewHold.label_size.setTextColor(App.app.getResources().getColor(R.color.color_orange));
			viewHold.label_download.setTextColor(App.app.getResources().getColor(R.color.color_orange));
			viewHold.label_download.setText("已下载");
		}
	}

}
