/*
 * Draws a circular progress gauge. A light disc is filled from the bottom by a band whose top edge
 * follows the percentage, two dashed arcs split a ring by the same share, and two text lines show
 * a label and "N%". onMeasure fixes a square size and recomputes the radius. onDraw renders
 * everything into an offscreen ARGB_4444 bitmap and then copies it to the view's canvas.
 * updateProgress stores a value from 0 to 100 and triggers a redraw.
 */
package com.evvino.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvino.R;

import java.text.DecimalFormat;

public class CircleProgressView extends View {

	private int width;

	private int height;

	private int progress = 0;

	private Path path = new Path();

	private DecimalFormat df = new DecimalFormat("0.0");

	private Canvas bitmapCanvas;

	private Bitmap bitmap;

	private Paint paint_progress;

	private Paint circlePaint;

	private Paint pathPaint;

	private Paint textPaint;

	private Paint paint_background;

	private Paint paint_clicleline;

	private Paint paint_clicleline2;

	private float maxProgress;

	private int radius = 100;

	private int minPadding;

	public CircleProgressView(Context context) {
		this(context, null);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
		// Only index 0 of the styleable is read, as the progress color, with a green default.
		int progressColor = array.getColor(0,
				Color.parseColor("#b3e072"));
		array.recycle();

		paint_progress = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint_progress.setColor(progressColor);
		paint_progress.setDither(true);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(Color.parseColor("#f8f8f8"));

		pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathPaint.setColor(Color.parseColor("#b4df73"));
		pathPaint.setDither(true);

		// With SRC_IN, the band paints only where the disc is already drawn on the otherwise
		// transparent bitmap, so the rectangular path is clipped to the circle.
		pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.parseColor("#afafaf"));

		paint_clicleline = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint_clicleline.setColor(Color.parseColor("#bfbfbf"));
		paint_clicleline.setStyle(Paint.Style.STROKE);
		paint_clicleline.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

		paint_clicleline2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint_clicleline2.setColor(Color.WHITE);
		paint_clicleline2.setStyle(Paint.Style.STROKE);
		paint_clicleline2.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The desired size is the padding plus twice the current radius, which starts at 100 and
		// is replaced below on every measure.
		int exceptW = getPaddingLeft() + getPaddingRight() + radius * 2;
		int exceptH = getPaddingTop() + getPaddingBottom() + radius * 2;
		int realW = resolveSize(exceptW, widthMeasureSpec);
		int realH = resolveSize(exceptH, heightMeasureSpec);
		width = height = Math.min(realW, realH);
		minPadding = Math.min(Math.min(getPaddingLeft(), getPaddingRight()), Math.min(getPaddingTop(), getPaddingBottom()));
		// For example, resolved sizes 300x400 with padding 10 on every side give width = height =
		// 300, minPadding 10 and radius (300 - 20) / 2 = 140.
		radius = (width - minPadding * 2) / 2;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmap is sized from the measured width and height, recreated when they change and
		// cleared before each draw.
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			bitmapCanvas = new Canvas(bitmap);
		}
		bitmap.eraseColor(Color.TRANSPARENT);
		bitmapCanvas.save();
		// Shifting by minPadding lets all the drawing below use coordinates from 0 to 2r.
		bitmapCanvas.translate(minPadding, minPadding);
		bitmapCanvas.drawCircle(radius, radius, radius, circlePaint);

		path.reset();
		float percent = progress * 1.0f / 100;
		// The top edge is r - r*cos((1 - p)*180°). At p = 0 this gives 2r (empty), at p = 0.5 it
		// gives r, and at p = 1 it gives 0 (full).
		float y = (float) (radius - radius * Math.cos(Math.toRadians((1 - percent) * 180)));

		// A rectangle spans the full width 2r from y down to the bottom; SRC_IN then trims it to
		// the disc.
		path.moveTo(radius * 2, y);
		path.lineTo(radius * 2, radius * 2);
		path.lineTo(0, radius * 2);

		path.lineTo(0, y);
		path.close();

		bitmapCanvas.drawPath(path, pathPaint);

		RectF oval = new RectF();
		// The arc oval is inset 10 px inside the disc bounds.
		oval.left = 10;
		oval.right = radius * 2 - 10;
		oval.top = 10;
		oval.bottom = radius * 2 - 10;

		// Integer division happens first. For progress 25, the arc is 90° and start = 45, so the
		// white arc runs clockwise from 45° to 135°, centred on the bottom. The grey arc starts at
		// 135° and sweeps 270° back to 45°.
		float start = (180 - progress * 360 / 100) / 2.0f;

		float sweep = 360 - progress * 360 / 100;

		bitmapCanvas.drawArc(oval, start, progress * 360 / 100, false, paint_clicleline2);

		bitmapCanvas.drawArc(oval, 180 - start, sweep, false, paint_clicleline);

		String str_info = "正确率";

		// The text size is a fixed 25 px, whatever the radius.
		textPaint.setTextSize(25);
		float infoTextW = textPaint.measureText(str_info);

		Paint.FontMetrics infoFontMetrics = textPaint.getFontMetrics();

		// (radius - 10) / 2 uses integer division, and subtracting half of (ascent + descent)
		// centres the text vertically on that point. With r = 140 the label centre is 65 + 20 =
		// 85, and the percent line below (+ radius) is centred at 205.
		float infoBaseLine = ((radius - 10) / 2) - ((infoFontMetrics.ascent + infoFontMetrics.descent) / 2) + 20;

		bitmapCanvas.drawText(str_info, radius - infoTextW / 2, infoBaseLine, textPaint);

		String text = (progress + "%");
		float textW = textPaint.measureText(text);

		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

		float baseLine = ((radius - 10) / 2) - ((fontMetrics.ascent + fontMetrics.descent) / 2) + radius;

		bitmapCanvas.drawText((progress + "%"), radius - textW / 2, baseLine, textPaint);

		bitmapCanvas.restore();

		// The bitmap is drawn at 0,0 because the padding offset is already applied by the
		// translate.
		canvas.drawBitmap(bitmap, 0, 0, null);

	}

	public void updateProgress(int progress) {
		// Values outside 0 to 100 are ignored, and the previous progress is kept.
		if (progress > 100 || progress < 0) {
			return;
		}
		this.progress = progress;

		invalidate();
	}

}
