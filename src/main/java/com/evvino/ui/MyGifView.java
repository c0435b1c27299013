/*
 * ImageView that animates a Movie: each draw shows the frame at the elapsed time modulo the
 * movie's duration, draws it at the top-left, and invalidates to schedule the next frame.
 */
package com.evvino.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyGifView extends ImageView {

	private Movie movie;
	private long movieStart;

	public MyGifView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");

	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final long curTime = SystemClock.uptimeMillis();
		// The first draw records the start time, so playback begins at frame time 0.
		if (movieStart == 0) {
			movieStart = curTime;
		}

		if (movie != null) {

			final int duraction = movie.duration();
			// For example, a duration of 1000 ms and an elapsed time of 2350 ms select the frame
			// at 350 ms.
			final int relTime = (int) ((curTime - movieStart) % duraction);
			movie.setTime(relTime);
			movie.draw(canvas, 0, 0);

			this.invalidate();
		}

		super.onDraw(canvas);
	}

}
