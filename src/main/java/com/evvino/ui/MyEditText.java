/*
 * Password field whose right compound drawable works as a visibility toggle. A touch released over
 * that drawable flips bShowPwd, swaps the right icon between the show and hide images, and resets
 * the left icon to the padlock. It also switches the input type between visible and masked
 * password text. Every event is then passed on to EditText.
 */
package com.evvino.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.evvino.R;

public class MyEditText extends EditText {
	public Boolean bShowPwd = false;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.editTextStyle);
	}

	public MyEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Index 2 is the right drawable in the left, top, right, bottom array; without one
			// there is no toggle.
			if (getCompoundDrawables()[2] != null) {

				// The hit zone lies between where the right compound area begins and where the
				// plain right padding starts. For example, width 400, right padding 10 and total
				// right padding 60 give x between 340 and 390.
				boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight()))
						&& (event.getX() < ((getWidth() - getPaddingRight())));

				if (isInnerWidth) {
					bShowPwd = !bShowPwd;
					Drawable nav_left = getResources().getDrawable(R.drawable.padlock_icon);
					nav_left.setBounds(0, 0, nav_left.getMinimumWidth(), nav_left.getMinimumHeight());

					if (bShowPwd) {
						// show password

						Drawable nav_right = getResources().getDrawable(R.drawable.show_pwd);
						nav_right.setBounds(0, 0, nav_right.getMinimumWidth(), nav_right.getMinimumHeight());
						setCompoundDrawables(nav_left, null, nav_right, null);
						setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						// hide password

						Drawable nav_right = getResources().getDrawable(R.drawable.hide_pwd);
						nav_right.setBounds(0, 0, nav_right.getMinimumWidth(), nav_right.getMinimumHeight());
						setCompoundDrawables(nav_left, null, nav_right, null);
						setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
