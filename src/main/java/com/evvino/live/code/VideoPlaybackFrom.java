/*
 * Keeps one video slot's display state and pushes changes to its bound view. Each arrival of video
 * or audio data hides the placeholder and restarts a 5-second timeout on a Handler tied to the
 * creating thread's Looper. If that timeout fires while another user holds the slot, the video-off
 * text or the sound-off icon is shown. The view field must be set before any call that invalidates
 * or reads img_sound_work.
 */
package com.evvino.live.code;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.evvino.R;

/**
 * State of one video slot, shared with the view that shows it.
 */
class VideoPlaybackFrom {
	boolean drawNormalPage = false;
	Video_Playback_View view = null;
	String normalText = "";
	String userEmpty = "";
	String videoOff = "";
	String audioOff = "";
	boolean isLocked = false;
	boolean isUsed = false;
	boolean isSelfUsed = false;
	boolean showCloseVoice = false;
	private Handler mHandler = new Handler();

	private Runnable mHasVideoDataRunnable = new Runnable() {
		@Override
		public void
		run() {
			if (isUsed && !isSelfUsed) {
				drawNormalPage = true;
				normalText = videoOff;
				view.invalidate();
			}
		}
	};

	private Runnable mHasAudioDataRunnable = new Runnable() {
		@Override
		public void
		run() {
			if (isUsed && !isSelfUsed) {
				showCloseVoice = true;
				updateVoiceImg(view.img_sound_work, -1);
			}
		}
	};

	/**
	 * Cancelling before reposting means only the newest arrival's 5 s window counts, so data
	 * arriving at least every 5 s keeps the placeholder away.
	 */
	void
	hasVideoData() {
		mHandler.removeCallbacks(mHasVideoDataRunnable);
		mHandler.postDelayed(mHasVideoDataRunnable, 5000);
		drawNormalPage = false;
		view.invalidate();
	}

	void
	hasAudioData(double db) {
		mHandler.removeCallbacks(mHasAudioDataRunnable);
		mHandler.postDelayed(mHasAudioDataRunnable, 5000);
		showCloseVoice = false;
		view.invalidate();
		updateVoiceImg(view.img_sound_work, db);
	}

	private static void
	updateVoiceImg(ImageView img, double db) {
		if (img == null)
			return;
		if (db < 0) {
			img.setImageResource(R.drawable.img_sound_off);
		}
		else {
			// Each 10 dB band picks one icon: 37.5 truncates to 37, and 37 / 10 = 3 selects
			// img_sound_3. A value of 110 or more matches no case and leaves the icon as it was.
			int idb = (int) db;
			switch (idb / 10) {
				case 0:
					img.setImageResource(R.drawable.img_sound_0);
					break;
				case 1:
					img.setImageResource(R.drawable.img_sound_1);
					break;
				case 2:
					img.setImageResource(R.drawable.img_sound_2);
					break;
				case 3:
					img.setImageResource(R.drawable.img_sound_3);
					break;
				case 4:
					img.setImageResource(R.drawable.img_sound_4);
					break;
				case 5:
					img.setImageResource(R.drawable.img_sound_5);
					break;
				case 6:
					img.setImageResource(R.drawable.img_sound_6);
					break;
				case 7:
					img.setImageResource(R.drawable.img_sound_7);
					break;
				case 8:
					img.setImageResource(R.drawable.img_sound_8);
					break;
				case 9:
					img.setImageResource(R.drawable.img_sound_9);
					break;
				case 10:
					img.setImageResource(R.drawable.img_sound_10);
					break;
			}
		}
	}

	void
	setLocked(boolean value) {
		isLocked = value;
		setUsed(false);
	}

	void
	setUsed(boolean value) {
		isUsed = value;
		drawNormalPage = !isUsed;
		if (!isUsed) {
			normalText = userEmpty;
		}
		if (!isUsed) {
			showCloseVoice = false;
		}
		// Passing -1 starts the sound icon in its off state until real levels arrive.
		if (isUsed) {
			hasVideoData();
			hasAudioData(-1);
		}
		updateSoundWork();
	}

	void
	updateSoundWork() {
		if (view.img_sound_work != null)
			view.img_sound_work.setVisibility(isUsed && !isSelfUsed ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns 0 if the value is unchanged, 1 if the slot just became the user's own, and 2 if it
	 * stopped being so.
	 */
	int
	setSelfUsed(boolean value) {
		int state = 0;

		if (isSelfUsed != value) {
			isSelfUsed = value;
			if (isSelfUsed)
				showCloseVoice = false;
			updateSoundWork();
			state = isSelfUsed ? 1 : 2;
		}

		return state;
	}
}
