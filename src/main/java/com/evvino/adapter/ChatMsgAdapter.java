/*
 * List adapter for live-class chat, reading each message map by position. A row is inflated only
 * when there is no recycled view, and its two text views are kept in a holder in the view's tag.
 * Later binds then only reset the texts.
 */
package com.evvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvino.R;

import java.util.List;
import java.util.Map;

/**
 * Chat messages of a live class. Each map holds the sender's "UserNickName" and the "Text".
 */
public class ChatMsgAdapter extends BaseAdapter
{
	private Context						context;
	/**
	 * The list is held by reference, so after the caller changes it, notifyDataSetChanged is
	 * needed for the list to show it.
	 */
	private List<Map<String, String>>	list;

	public ChatMsgAdapter(Context context, List<Map<String, String>> list)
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
		// The position serves as the ID, so IDs move when messages are inserted above.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_msg, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.tv_chat_msg_name = (TextView) convertView.findViewById(R.id.tv_chat_msg_name);
			holder.tv_chat_msg_text = (TextView) convertView.findViewById(R.id.tv_chat_msg_text);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		// Both texts are set on every bind because a recycled row still shows its previous
		// message.
		holder.tv_chat_msg_name.setText(list.get(position).get("UserNickName") + "：");
		holder.tv_chat_msg_text.setText(list.get(position).get("Text"));

		return convertView;
	}

	class ViewHolder
	{
		public TextView	tv_chat_msg_name;
		public TextView	tv_chat_msg_text;
	}
}
