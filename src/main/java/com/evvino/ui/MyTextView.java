/*
 * TextView that draws its own text with a private Paint. Size and color are parsed from the raw
 * android:textSize and android:textColor attribute strings, and the size is scaled against a
 * 720x1208 reference screen. onDraw converts the text with Common.ToDBC and wraps it character by
 * character to the view width. The constructor casts the context to Activity to read display
 * metrics.
 */
package com.evvino.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.evvino.application.App;
import com.evvino.common.Common;

public class MyTextView extends TextView {
	private Paint paint1 = new Paint();
	private float textSize;
	private int textColor;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;

		float ratioWidth = ((float) screenWidth) / 720.0f;
		float ratioHeight = ((float) screenHeight) / 1208.0f;
		// The smaller ratio wins. A 1080x1920 screen gives 1.5 and about 1.589, so RATIO is 1.5
		// and a size of 16 becomes 24.
		float RATIO = Math.min(ratioWidth, ratioHeight);

		String strSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
				"textSize");
		if (strSize == null) {
			// Defaults to 20 when no textSize attribute is present.
			textSize = 20;
		} else {
			// The unit suffix is stripped and the number kept, e.g. "16.0sp" becomes 16.0.
			strSize = strSize.replaceAll("[a-zA-Z]", "");
			this.textSize = Float.valueOf(strSize);
		}
		String strColor = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "textColor");
		if (strColor == null) {
			textColor = Color.BLACK;
		} else if (strColor.indexOf("@") >= 0) {
			strColor = strColor.replaceAll("@", "");
			textColor = App.app.getResources().getColor(Integer.valueOf(strColor));
		} else {
			textColor = Color.parseColor(strColor);
		}
		paint1.setTextSize(Math.round(this.textSize * RATIO));
		paint1.setColor(textColor);
		paint1.setTextAlign(Align.LEFT);
		paint1.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint.FontMetrics fm = paint1.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		float x = 0;
		// The first baseline sits one line height down, and each later line moves by the line
		// height plus leading plus 4 px.
		float y = lineHeight;
		String txt = getText().toString();
		txt = Common.ToDBC(txt);

		// Wrapping uses the width less 15 px.
		String[] texts = autoSplit(txt, paint1, getWidth() - 15);
		for (String text : texts) {
			// autoSplit's array can keep unused null slots, so those are skipped.
			if (text == null)
				continue;
			canvas.drawText(text, x, y, paint1);
			y = y + lineHeight + fm.leading + 4;
		}
	}

	/**
	 * Returns the whole string as one line if it fits. Otherwise it widens a window [start, end)
	 * one character at a time; once the window measures wider than width, that window, including
	 * the character that pushed it over, becomes a line and the next line starts at end.
	 */
	private String[] autoSplit(String content, Paint p, float width) {
		int length = content.length();
		float textWidth = p.measureText(content);
		if (textWidth <= width) {
			return new String[] { content };
		}

		int start = 0, end = 1, i = 0;
		// The slot count is the total width over the line width, rounded up. For example, 250 over
		// 100 gives 3.
		int lines = (int) Math.ceil(textWidth / width);
		String[] lineTexts = new String[lines];
		for (; start < length;) {
			if (p.measureText(content, start, end) > width) {
				lineTexts[i++] = content.substring(start, end);
				start = end;
			}
			// When end reaches the length, the rest from start onward is stored as the last line
			// and the loop stops.
			if (end == length) {
				lineTexts[i] = content.substring(start, end);
				break;
			}
			end += 1;
		}
		return lineTexts;
	}
}
