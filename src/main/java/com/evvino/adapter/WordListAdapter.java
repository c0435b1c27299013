package com.evvino.adapter;

import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Word rows. Each map holds "eng", "chi", "pho" and "state"; state is -10000 for a word not yet
 * learned and 0 for a mastered one.
 */
public class WordListAdapter extends LazyAdapter<HashMap<String, String>, WordListAdapter.ViewHolder>
{
	private Typeface	mPhoneticFont;

	public WordListAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id, Typeface phoneticFont)
	{
		super(listView, dataList, layout_id);

		mPhoneticFont = phoneticFont;
	}

	public class ViewHolder
	{
		@InjectView
		public TextView	label_spelling;
		@InjectView
		public TextView	label_phonic;
		@InjectView
		public TextView	label_meaning;
		@InjectView
		public TextView	label_state;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		viewHold.label_spelling.setText(data.get("eng"));
		// The phonetic symbols are coded for the Kingsoft phonetic font.
		viewHold.label_phonic.setTypeface(mPhoneticFont);
		viewHold.label_phonic.setText(data.get("pho"));
		viewHold.label_meaning.setText(data.get("chi"));

		int state = Integer.parseInt(data.get("state"));
		if (state == -10000)
			viewHold.label_state.setText("未学");
		else if (state == 0)
			viewHold.label_state.setText("已掌握");
		else
			viewHold.label_state.setText("不熟悉");
	}
}
