package com.evvino.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.evvino.R;

/**
 * The book shelf's "+" menu: the library or the QR scan, answered through InnerClick.
 */
public class MenuPop extends PopupWindow
{
	private Activity	mActivity;

	public MenuPop(Activity activity, final InnerClick innerClick)
	{
		super(activity.getLayoutInflater().inflate(R.layout.pop_menu, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mActivity = activity;
		// With a background, a touch outside the menu closes it.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		getContentView().findViewById(R.id.tv_menu_library).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				innerClick.shukuClick();
			}
		});
		getContentView().findViewById(R.id.tv_menu_scan).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				innerClick.scanClick();
			}
		});
	}

	/**
	 * Drops the menu below the anchor and dims the screen behind it; the caller's dismiss listener
	 * brightens it again.
	 */
	public void show(View anchor, int xoff, int yoff, int gravity)
	{
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.alpha = 0.6f;
		mActivity.getWindow().setAttributes(lp);

		showAsDropDown(anchor, xoff, yoff, gravity);
	}

	public interface InnerClick
	{
		// 书库
		void shukuClick();

		// 扫一扫
		void scanClick();
	}
}
