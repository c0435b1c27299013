/*
 * Paints one of four slot states that live in a static array shared by every instance. It shows
 * the decoded frame when one exists and the slot is not in placeholder mode; otherwise it shows a
 * filled background with centred placeholder text, plus an optional mic-off caption. Static
 * methods, called with a slot index from user and data updates, change a slot, and the view bound
 * to that slot redraws. setFrom binds a view to a slot and must run before that slot's state calls
 * view.invalidate.
 */
package com.evvino.live.code;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.evvino.R;
import com.evvino.application.App;

public class Video_Playback_View extends View {
	/**
	 * Slot 0 gets its own placeholder texts in updateNormalText. hasAudioData, checkLock,
	 * checkUsed and updateUserUp accept only indexes 1 to 3, while hasVideoData also accepts 0.
	 */
	private static VideoPlaybackFrom[] videos = {
			// 0, 1, 2, 3
			new VideoPlaybackFrom(), new VideoPlaybackFrom(), new VideoPlaybackFrom(), new VideoPlaybackFrom() };
	public ImageView img_sound_work;
	boolean Started = false;
	public Bitmap mBitmap;

	private int mBGColor;
	private int mNormalTextColor;
	private int mNormalTextSize;
	private Paint mPaint;
	private Rect mBound;

	private int width, height;
	int W = 320;
	int H = 240;
	private int from = 0;

	public Video_Playback_View(Context context, int from) {
		super(context);
		// A freshly built view has no measured size yet, so the bitmap is normally created later
		// by onMeasure.
		W = this.getMeasuredWidth();
		H = this.getMeasuredHeight();
		if (W > 0 && H > 0)
			mBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		mPaint = new Paint();
		this.from = from;
	}

	public Video_Playback_View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The loop visits only attributes present in XML. Absent ones keep their field default of
		// 0, so the getColor and getDimensionPixelSize fallbacks never apply to them.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Video_Playback_View, defStyle, 0);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);

			switch (attr) {
				case R.styleable.Video_Playback_View_normalPressBGColor:
					mBGColor = a.getColor(attr, Color.WHITE);
					break;
				case R.styleable.Video_Playback_View_normalTextColor:
					mNormalTextColor = a.getColor(attr, Color.BLACK);
					break;
				case R.styleable.Video_Playback_View_normalTextSize:
					// 默认设置为16sp，TypeValue也可以把sp转化为px
					mNormalTextSize = a.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
					break;
			}

		}
		a.recycle();

		// 获得绘制文本的宽和高
		mPaint = new Paint();
		mPaint.setTextSize(mNormalTextSize);
		mBound = new Rect();
		mPaint.getTextBounds(getNormalText(), 0, getNormalText().length(), mBound);
	}

	public static void
	hasVideoData(int vId) {
		if (vId >= 0 && vId < videos.length)
			videos[vId].hasVideoData();
	}

	public static void
	hasAudioData(int vId, double db) {
		if (vId > 0 && vId < videos.length) {
			VideoPlaybackFrom video = videos[vId];

			video.hasAudioData(db);
		}
	}

	public static boolean
	checkLock(int vId) {
		return vId > 0 && vId < videos.length ? videos[vId].isLocked : false;
	}

	public static boolean
	checkUsed(int vId) {
		return vId > 0 && vId < videos.length ? videos[vId].isUsed : false;
	}

	/**
	 * 
	 * @param vId
	 *            video slot index.
	 * @param uId
	 *            -1: locked, -2: unlocked, 0: no user, other: user ID.
	 * @return 0: self state unchanged, 1: now used by self, 2: no longer used by self.
	 */
	public static int
	updateUserUp(int vId, int uId) {
		int state = 0;

		if (vId > 0 && vId < videos.length) {
			VideoPlaybackFrom video = videos[vId];

			// -1 locks and -2 unlocks; both empty the slot through setLocked and then report
			// whether self use ended.
			switch (uId) {
				case -1:
				case -2:
					video.setLocked(uId == -1);
					state = video.setSelfUsed(false);
					break;
				case 0:
					video.setUsed(false);
					state = video.setSelfUsed(false);
					break;
				default:
					// Any other id marks the slot used and compares it with the logged-in user's
					// id. For example, uId 42 with user 42 returns 1 if the slot was not already
					// self-used.
					video.setUsed(true);
					state = video.setSelfUsed(uId == App.app.getUserID());
					break;
			}
		}

		return state;
	}

	public Video_Playback_View(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		// onMeasure has not run yet, so width and height are still 0 here; onDraw refreshes W and
		// H later.
		W = width;
		H = height;
	}

	public String
	getNormalText() {
		return videos[from].normalText;
	}

	/**
	 * userEmpty gets the same text as the initial normalText, so setUsed(false) restores this
	 * placeholder.
	 */
	private static void
	setNormalText(int index, String normal, String videoOff, String audioOff) {
		videos[index].normalText = normal;
		videos[index].userEmpty = normal;
		videos[index].videoOff = videoOff;
		videos[index].audioOff = audioOff;
	}

	public void
	setFrom(int from) {
		this.from = from;
		// The slot keeps one view. Binding a second view to the same slot takes over, and the
		// first view stops receiving invalidations.
		videos[from].view = this;
		invalidate();
		videos[from].updateSoundWork();
	}

	public int
	getFrom() {
		return from;
	}

	/**
	 * Until this runs, every placeholder and caption string is empty.
	 */
	public static void
	updateNormalText() {
		setNormalText(1, "老师不在台上", "老师关闭了摄像头", "老师关闭了麦克风");
		setNormalText(2, "学生视频", "学生关闭了摄像头", "学生关闭了麦克风");
		setNormalText(3, "学生视频", "学生关闭了摄像头", "学生关闭了麦克风");
		setNormalText(0, "暂无课件", "暂无课件", "");
	}

	public boolean
	isB_drawNormalPage() {
		return videos[from].drawNormalPage;
	}

	public static void
	setDrawNormalPage(int index, boolean drawNormalPage) {
		// Requires a view already bound to that slot through setFrom.
		videos[index].drawNormalPage = drawNormalPage;
		videos[index].view.invalidate();
	}

	public void
	Start() {
		Started = true;
	}

	public void
	Decode() {
	}

	public void
	Stop() {
		Started = false;
	}

	@Override
	protected void
	onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize, heightSize;
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
		widthSize = MeasureSpec.getSize(widthMeasureSpec);

		// set height and width of the view
		width = widthSize;
		height = heightSize;
		setMeasuredDimension(width, height);

		// The bitmap is reallocated only when the size changes, so repeated measures at the same
		// size keep the existing one.
		if (width > 0 && height > 0
				&& (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height))
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	}

	@Override
	protected void
	onDraw(Canvas canvas) {
		W = width;
		H = height;

		// Picks the decoder key: -1 for the user's own slot, 5 for slot 0, and otherwise the slot
		// index.
		Bitmap bitmap = VideoAudioDecoder.findCoderBitmap(videos[from].isSelfUsed ? -1L : (from == 0 ? 5L : from));

		if (!isB_drawNormalPage() && bitmap != null) {
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0,
					getWidth(), getHeight()), null);
		}
		else {
			drawNormalPage(canvas);
		}

		if (videos[from].showCloseVoice) {
			Rect mBound = new Rect();
			Paint mPaint = new Paint();
			mPaint.setTextSize(mNormalTextSize);
			mPaint.getTextBounds(videos[from].audioOff, 0, videos[from].audioOff.length(), mBound);
			mPaint.setColor(Color.parseColor("#333333"));
			// The caption sits one text height below the centre, under the placeholder text that
			// drawNormalPage centres.
			canvas.drawText(videos[from].audioOff, getWidth() / 2 - mBound.width() / 2, getHeight() / 2
					+ mBound.height() / 2 + mBound.height(), mPaint);
		}
		// Requesting another frame at the end of each draw makes the view repaint continuously, so
		// new decoded frames appear without outside calls.
		invalidate();
	}

	private void
	drawNormalPage(Canvas canvas) {
		mBound = new Rect();
		mPaint.getTextBounds(getNormalText(), 0, getNormalText().length(), mBound);
		mPaint.setColor(mBGColor);
		canvas.drawRect(0, 0, width, height, mPaint);

		mPaint.setColor(mNormalTextColor);
		// Centring uses the text bounds: a 320-wide view with text 80 wide starts the text at x =
		// 160 - 40 = 120.
		canvas.drawText(getNormalText(), getWidth() / 2 - mBound.width() / 2,
				getHeight() / 2 + mBound.height() / 2, mPaint);
	}

	@Override
	protected void
	onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
	}

}
