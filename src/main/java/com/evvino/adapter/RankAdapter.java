/*
 * Shows a ranking in a RecyclerView; each row has an order number, avatar, name, time, score and a
 * play icon when the entry has a recording. A tap runs playMedia before the listener's
 * onItemClick. One shared MediaPlayer plays one recording at a time. position_play names the
 * selected row and STATE_MEDIA says whether it is idle, playing or paused, while each entry's play
 * state picks its icon. The callbacks and playMedia post to handler, whose message redraws every
 * row. closeMedia releases the player, so playMedia must not run after it.
 */
package com.evvino.adapter;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectView;
import com.bumptech.glide.Glide;
import com.evvino.R;
import com.evvino.common.RankDataBean;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;

/**
 * 排行榜Adapter
 *
 */
public class RankAdapter extends RecyclerView.Adapter
{
	private Context							mContext;
	private List<RankDataBean.DataBean>		mList;
	private OnItemClickListener				mOnItemClickListener;
	/**
	 * -1 means no row is selected for playback.
	 */
	private int								position_play	= -1;
	private final int						STATE_NORMAL	= 0;
	private final int						STATE_PLAYING	= 1;
	private final int						STATE_PAUSE		= 2;
	/**
	 * Holds one of the three STATE_ values.
	 */
	private int								STATE_MEDIA		= STATE_NORMAL;
	private MediaPlayer						player			= null;
	/**
	 * Every message sent to it, whatever its what value, triggers notifyDataSetChanged.
	 */
	private Handler							handler;
	private Thread							thread;

	public RankAdapter(Context context, List<RankDataBean.DataBean> data, OnItemClickListener listener)
	{
		mContext = context;
		mList = data;
		mOnItemClickListener = listener;

		// On completion, the selection is cleared and a redraw is requested. On prepared, playback
		// starts once prepareAsync has finished.
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				position_play = -1;
				STATE_MEDIA = STATE_NORMAL;
				handler.sendEmptyMessage(0);
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.start();
			}
		});
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				notifyDataSetChanged();
			}
		};
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		MyHolder holder = new MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_rank_recycler, parent, false));

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		// Listeners are attached only when one was given. Without one, a tap neither plays audio
		// nor reports.
		if (mOnItemClickListener != null)
		{
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The position is read at tap time rather than captured at bind time, so it
					// stays right after items move.
					int pos = holder.getLayoutPosition();
					playMedia(pos);
					mOnItemClickListener.onItemClick(holder.itemView, pos);
				}
			});

			holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					int pos = holder.getLayoutPosition();
					mOnItemClickListener.onItemLongClick(holder.itemView, pos);

					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}

		// 前三名序号使用不同颜色
		if (position == 0)
			((MyHolder) holder).tv_item_rank_recycler_order.setTextColor(Color.parseColor("#FF6600"));
		else if (position == 1)
			((MyHolder) holder).tv_item_rank_recycler_order.setTextColor(Color.parseColor("#1ab1f8"));
		else if (position == 2)
			((MyHolder) holder).tv_item_rank_recycler_order.setTextColor(Color.parseColor("#ffaf0d"));
		else
			((MyHolder) holder).tv_item_rank_recycler_order.setTextColor(Color.parseColor("#4d4d4d"));
		((MyHolder) holder).tv_item_rank_recycler_order.setText(position + 1 + "");

		((MyHolder) holder).tv_item_rank_recycler_name.setText(mList.get(position).getTruename());// 设置名称
		((MyHolder) holder).tv_item_rank_recycler_time.setText(mList.get(position).getCompletedate());// 设置时间
		((MyHolder) holder).tv_item_rank_recycler_score.setText(mList.get(position).getScore() + "分");// 设置分数
		((MyHolder) holder).img_item_rank_recycler_play.setVisibility(mList.get(position).getMp3url() != null && mList.get(position).getMp3url().length() > 0 ? View.VISIBLE : View.GONE);// 如果有录音，显示播放图标

		// Only the selected row shows its entry's play state (0 idle, 1 playing, 2 paused). Every
		// other row gets the idle icon, which also resets reused rows.
		if (position_play == position)
		{
			if (mList.get(position).getPlayState() == 0)// 未播放
			{
				Glide.with(mContext).load(R.drawable.img_rankitem_record_normal).into(((MyHolder) holder).img_item_rank_recycler_play);
			}
			else if (mList.get(position).getPlayState() == 1)// 正在播放
			{
				Glide.with(mContext).load(R.drawable.gif_player_read_playing).into(((MyHolder) holder).img_item_rank_recycler_play);
			}
			else if (mList.get(position).getPlayState() == 2)// 暂停播放
			{
				Glide.with(mContext).load(R.drawable.img_rankitem_record_pause).into(((MyHolder) holder).img_item_rank_recycler_play);
			}
		}
		else
		{
			Glide.with(mContext).load(R.drawable.img_rankitem_record_normal).into(((MyHolder) holder).img_item_rank_recycler_play);
		}

		// The avatar is loaded from the entry's usericon address.
		Picasso.with(mContext).load(mList.get(position).getUsericon()).into(((MyHolder) holder).img_item_rank_recycler_icon);
	}

	class MyHolder extends RecyclerView.ViewHolder
	{
		@InjectView(R.id.tv_item_rank_recycler_order)
		TextView		tv_item_rank_recycler_order;

		@InjectView(R.id.img_item_rank_recycler_icon)
		CircleImageView	img_item_rank_recycler_icon;

		@InjectView(R.id.img_item_rank_recycler_play)
		ImageView		img_item_rank_recycler_play;

		@InjectView(R.id.tv_item_rank_recycler_name)
		TextView		tv_item_rank_recycler_name;

		@InjectView(R.id.tv_item_rank_recycler_time)
		TextView		tv_item_rank_recycler_time;

		@InjectView(R.id.tv_item_rank_recycler_score)
		TextView		tv_item_rank_recycler_score;

		/**
		 * Looks up every row view once so that binds need no further lookups.
		 */
		public MyHolder(View itemView)
		{
			super(itemView);
			tv_item_rank_recycler_order = (TextView) itemView.findViewById(R.id.tv_item_rank_recycler_order);
			img_item_rank_recycler_icon = (CircleImageView) itemView.findViewById(R.id.img_item_rank_recycler_icon);
			img_item_rank_recycler_play = (ImageView) itemView.findViewById(R.id.img_item_rank_recycler_play);
			tv_item_rank_recycler_name = (TextView) itemView.findViewById(R.id.tv_item_rank_recycler_name);
			tv_item_rank_recycler_time = (TextView) itemView.findViewById(R.id.tv_item_rank_recycler_time);
			tv_item_rank_recycler_score = (TextView) itemView.findViewById(R.id.tv_item_rank_recycler_score);
		}
	}

	public void playMedia(int position)
	{
		// Sets the same callbacks as the constructor again, on every call.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				position_play = -1;
				STATE_MEDIA = STATE_NORMAL;
				handler.sendEmptyMessage(0);
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.start();
			}
		});

		// A repeat tap cycles the state. For example, tap row 3 with nothing selected and it
		// starts playing with state 1. Tap it again and it pauses with state 2. Tap again and it
		// resumes with state 1. Tapping row 5 then takes the else branch.
		if (position == position_play)// 点击的是当前正在播放的条目
		{
			if (STATE_MEDIA == STATE_NORMAL)// 如果是初始状态，则播放
			{
				player.start();

				STATE_MEDIA = STATE_PLAYING;
				mList.get(position).setPlayState(1);
			}
			else if (STATE_MEDIA == STATE_PLAYING)// 如果是播放中，则暂停
			{
				player.pause();

				STATE_MEDIA = STATE_PAUSE;
				mList.get(position).setPlayState(2);
			}
			else if (STATE_MEDIA == STATE_PAUSE)// 如果是暂停中，则继续播放
			{
				player.start();

				STATE_MEDIA = STATE_PLAYING;
				mList.get(position).setPlayState(1);
			}
		}
		else
		{
			// A new row resets the player, loads that row's address and prepares it in the
			// background, and the prepared callback starts it. The row is marked as playing at
			// once, before any sound begins.
			position_play = position;
			STATE_MEDIA = STATE_NORMAL;
			mList.get(position).setPlayState(0);

			try
			{
				player.reset();
				player.setDataSource(mList.get(position).getMp3url());
				player.prepareAsync();

				STATE_MEDIA = STATE_PLAYING;
				mList.get(position).setPlayState(1);
			}
			catch (Exception e)
			{
				// An exception from reset, setDataSource or prepareAsync undoes the selection, so
				// the row draws as idle again.
				position_play = -1;
				STATE_MEDIA = STATE_NORMAL;
				mList.get(position).setPlayState(0);
			}
		}

		// One redraw follows every branch, so the icons match the new state.
		handler.sendEmptyMessage(0);
	}

	public void closeMedia()
	{
		position_play = -1;
		STATE_MEDIA = STATE_NORMAL;
		// The null check makes a second call do no more than reset the state.
		if (player != null)
		{
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	public int getItemCount()
	{
		return mList.size();
	}

	/**
	 * The caller implements this. onItemClick fires after playMedia has handled the tapped row.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}
}
