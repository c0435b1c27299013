package com.evvino.adapter;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ranking rows: the recommendation rows' three books under their textbook version ("Author").
 * A tap on book n calls listener n, a tap on the version calls listener 4, each with the row position.
 */
public class RankListAdapter extends RecommentListAdapter
{
	private MyClickListener	mListener4;

	public RankListAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id, MyClickListener listener1, MyClickListener listener2, MyClickListener listener3, MyClickListener listener4)
	{
		super(listView, dataList, layout_id, listener1, listener2, listener3);

		mListener4 = listener4;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		super.deal(data, viewHold, position);

		viewHold.label_author.setText(data.get("Author"));
		viewHold.label_author.setOnClickListener(mListener4);
		viewHold.label_author.setTag(position);
	}
}
