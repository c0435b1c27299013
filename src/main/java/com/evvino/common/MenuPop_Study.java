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
 * The study screen's menu: item 1 the study report, item 2 the rank, answered through InnerClick.
 */
public class MenuPop_Study extends PopupWindow
{
	private Activity	mActivity;

	public MenuPop_Study(Activity activity, final InnerClick innerClick)
	{
		super(activity.getLayoutInflater().inflate(R.layout.pop_menu_study, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mActivity = activity;
		// With a background, a touch outside the menu closes it.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		getContentView().findViewById(R.id.tv_menu_report).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				innerClick.reportClick();
			}
		});
		getContentView().findViewById(R.id.tv_menu_rank).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				innerClick.rankClick();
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

	/**
	 * Shows or hides item 1 (report) or item 2 (rank).
	 */
	public void setViewVisible(int item, int visibility)
	{
		if (item == 1)
			getContentView().findViewById(R.id.tv_menu_report).setVisibility(visibility);
		else if (item == 2)
			getContentView().findViewById(R.id.tv_menu_rank).setVisibility(visibility);
	}

	public interface InnerClick
	{
		void reportClick();

		void rankClick();
	}
}
