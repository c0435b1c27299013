package com.evvino.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evvino.R;

/**
 * A panel at the bottom of the screen to share to a WeChat friend or to the WeChat moments,
 * answered through OnItemClickListener.
 */
public class SharePopupWindow extends PopupWindow
{
	public SharePopupWindow(Activity activity, final OnItemClickListener listener)
	{
		super(activity.getLayoutInflater().inflate(R.layout.pop_share, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// With a background, a touch outside the panel closes it.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		getContentView().findViewById(R.id.tv_share_wechat_friend).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				listener.onShareWeChatFriendClick();
			}
		});
		getContentView().findViewById(R.id.tv_share_wechat_moments).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				listener.onShareWeChatMomentsClick();
			}
		});
		getContentView().findViewById(R.id.tv_share_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	/**
	 * Shows the panel at the bottom of the activity's window. parent only has to come from that
	 * activity; it need not be attached.
	 */
	public void showPopupWindow(View parent)
	{
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public interface OnItemClickListener
	{
		// 微信好友
		void onShareWeChatFriendClick();

		// 微信朋友圈
		void onShareWeChatMomentsClick();
	}
}
