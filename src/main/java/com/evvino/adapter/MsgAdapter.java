/*
 * List adapter for notices whose rows may use different layouts. The holder records the layout it
 * was inflated from, and getView reuses a recycled row only when that layout matches the entity's.
 * Otherwise it inflates a fresh row. Each bind rewrites the texts and asks Picasso to load the
 * sender's picture.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Notices, one row each, in the layout the entity names. The row shows the sender's picture (a
 * full URL) and name, the date and the text.
 */
public class MsgAdapter extends BaseAdapter
{
	private Context					context;
	private ArrayList<MsgEntity>	list;

	public MsgAdapter(Context context, ArrayList<MsgEntity> list)
	{
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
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
		// The entity is read first because its layout decides whether the recycled row fits.
		MsgEntity entity = list.get(position);

		// A row is reused only for an entity with the same layout.
		if (convertView == null || ((ViewHolder) convertView.getTag()).layoutId != entity.getLayoutId())
		{
			// Every layout an entity names must contain img, label_name, label_time and
			// label_content, because the binds below use all four.
			convertView = LayoutInflater.from(context).inflate(entity.getLayoutId(), parent, false);
			ViewHolder holder = new ViewHolder();
			holder.layoutId = entity.getLayoutId();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.label_name = (TextView) convertView.findViewById(R.id.label_name);
			holder.label_time = (TextView) convertView.findViewById(R.id.label_time);
			holder.label_content = (TextView) convertView.findViewById(R.id.label_content);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.label_name.setText(entity.getName());
		holder.label_time.setText(entity.getDate());
		holder.label_content.setText(entity.getText());
		// Picasso replaces any earlier request for the same ImageView, so a recycled row does not
		// end up with the previous sender's picture.
		Picasso.with(context).load(entity.getPicture()).into(holder.img);

		return convertView;
	}

	class ViewHolder
	{
		/**
		 * This is compared in getView with the next entity's layout ID.
		 */
		public int			layoutId;
		public ImageView	img;
		public TextView		label_name;
		public TextView		label_time;
		public TextView		label_content;
	}
}
