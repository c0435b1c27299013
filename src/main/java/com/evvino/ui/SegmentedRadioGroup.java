/*
 * Restyles the group's children once inflation has added them: each child gets a background that
 * is orange while checked and white otherwise, and each RadioButton also gets text that is white
 * while checked and dark grey otherwise, so the checked segment stands out.
 */
package com.evvino.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup drawn as a segmented control: its buttons are segments side by side, the checked one
 * filled orange with white text.
 */
public class SegmentedRadioGroup extends RadioGroup
{
	public SegmentedRadioGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The checked set comes first because a state list uses the first entry that matches, and
		// the empty set matches every state, so placed first it would always win.
		int[][] states = new int[][] { new int[] { android.R.attr.state_checked }, new int[0] };
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);

			StateListDrawable background = new StateListDrawable();
			background.addState(states[0], new ColorDrawable(Color.parseColor("#FF6600")));
			background.addState(states[1], new ColorDrawable(Color.WHITE));
			child.setBackground(background);

			if (child instanceof RadioButton)
				((RadioButton) child).setTextColor(new ColorStateList(states, new int[] { Color.WHITE, Color.parseColor("#333333") }));
		}
	}
}
