package com.evvino.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: drawn turned by -90 degrees, with the maximum at the top, and
 * dragged up and down.
 */
public class VerticalSeekBar extends SeekBar
{
	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// The bar is laid out as a horizontal one as long as this view is high.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c)
	{
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The top is the maximum, the bottom 0.
				setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
				break;
		}
		return true;
	}

	/**
	 * Sets the progress and moves the thumb to it.
	 */
	public synchronized void setProgressAndThumb(int progress)
	{
		setProgress(progress);
		// Lays the turned bar out again, which places the thumb at the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
