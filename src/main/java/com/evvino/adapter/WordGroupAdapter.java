package com.evvino.adapter;

import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the words just studied. Each map holds "spelling", "phonic" and "meaning".
 */
public class WordGroupAdapter extends LazyAdapter<HashMap<String, String>, WordGroupAdapter.ViewHolder>
{
	private Typeface	mPhoneticFont;

	public WordGroupAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id)
	{
		super(listView, dataList, layout_id);

		// The phonetic symbols are coded for the Kingsoft phonetic font, as on the study screen.
		mPhoneticFont = Typeface.createFromAsset(listView.getContext().getAssets(), "font/kingsoft_phonetic_ue.ttf");
	}

	public class ViewHolder
	{
		@InjectView
		public TextView	label_spelling;
		@InjectView
		public TextView	label_phonic;
		@InjectView
		public TextView	label_meaning;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		viewHold.label_spelling.setText(data.get("spelling"));
		viewHold.label_phonic.setTypeface(mPhoneticFont);
		viewHold.label_phonic.setText(data.get("phonic"));
		viewHold.label_meaning.setText(data.get("meaning"));
	}
}
