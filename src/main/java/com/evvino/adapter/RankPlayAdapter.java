package com.evvino.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;
import com.evvino.common.RankDataBean;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ranking as a ListView: one row per entry of data (dataList holds the same entries as maps).
 * Each row is bound by a RankAdapter over data, so the rows look, click and play their recordings
 * exactly as RankAdapter's do.
 */
public class RankPlayAdapter extends LazyAdapter<HashMap<String, String>, RankPlayAdapter.ViewHolder>
{
	private RankAdapter	mRankAdapter;

	public RankPlayAdapter(ListView listView, ArrayList<HashMap<String, String>> dataList, int layout_id, Context context, RankAdapter.OnItemClickListener listener, List<RankDataBean.DataBean> data)
	{
		super(listView, dataList, layout_id);

		mRankAdapter = new RankAdapter(context, data, listener);
		// RankAdapter redraws after every play state change; redraw the list then.
		mRankAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				notifyDataSetChanged();
			}
		});
	}

	public class ViewHolder
	{
		@InjectView
		public TextView			tv_item_rank_recycler_order;
		@InjectView
		public CircleImageView	img_item_rank_recycler_icon;
		@InjectView
		public ImageView		img_item_rank_recycler_play;
		@InjectView
		public TextView			tv_item_rank_recycler_name;
		@InjectView
		public TextView			tv_item_rank_recycler_time;
		@InjectView
		public TextView			tv_item_rank_recycler_score;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		ViewHolder viewHold = (ViewHolder) view.getTag();

		RankAdapter.MyHolder holder = mRankAdapter.new MyHolder(view);
		holder.tv_item_rank_recycler_order = viewHold.tv_item_rank_recycler_order;
		holder.img_item_rank_recycler_icon = viewHold.img_item_rank_recycler_icon;
		holder.img_item_rank_recycler_play = viewHold.img_item_rank_recycler_play;
		holder.tv_item_rank_recycler_name = viewHold.tv_item_rank_recycler_name;
		holder.tv_item_rank_recycler_time = viewHold.tv_item_rank_recycler_time;
		holder.tv_item_rank_recycler_score = viewHold.tv_item_rank_recycler_score;
		// bindViewHolder also records the position, which the row's click listener reads back.
		mRankAdapter.bindViewHolder(holder, position);

		return view;
	}

	@Override
	public void deal(HashMap<String, String> data, ViewHolder viewHold, int position)
	{
		// Bound by RankAdapter in getView, from the DataBean the map was made of.
	}

	/**
	 * Stops and releases the player; see RankAdapter.closeMedia.
	 */
	public void closeMedia()
	{
		mRankAdapter.closeMedia();
	}
}
