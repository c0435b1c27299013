/*
 * Hosts the book reading view and binds its toolbar of play/pause, stop, language, repeat and
 * speed controls to toggles on that view, redrawing each button from the view's current option
 * state. Playback state lives in the Playing flag. Button clicks set it, and so do messages the
 * content view posts to ChapterHandler, which also starts the follow-reading recorder, shows or
 * hides the tool panel and forwards some codes to the parent handler. RecordHandler turns recorder
 * progress into tip text. Views must be bound before the chapter loads, because loading hands
 * ChapterHandler to the bound content view.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.lsp.LSP_Bok_Content;
import com.evvino.lsp.LSP_Bok_Content_View;
import com.evvino.lsp.Recorder;
import com.evvino.ui.VerticalSeekBar;

/**
 * Lint is silenced for the extra constructor. When the system rebuilds the fragment through the
 * no-arg one, a plain Handler replaces the parent, and that Handler ignores the codes
 * ChapterHandler forwards.
 */
@SuppressLint("ValidFragment")
public class ReadFragment extends BaseFragment implements OnClickListener, OnCheckedChangeListener {

	private LSP_Bok_Content_View Content_View;

	private EditText EditBig;
	private EditText EditSmall;
	private LinearLayout ToolPanel;
	private ImageView ImageButton_Play;
	private ImageView ImageButton_Stop;
	private ImageView ImageButton_Follow;
	private ImageView ImageButton_Language;
	private ImageView button_repeat;
	private ImageView button_speed;
	private VerticalSeekBar seekbar_playspeed;
	public ReadFragment() {
		this.hParentHandler = new Handler();
	};

	public ReadFragment(Handler parent_handler) {
		this.hParentHandler = parent_handler;
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View mainView = inflater.inflate(R.layout.fragment_read, container,
				false);

		Handler_Inject.injectFragment(this, mainView);

		// Must run before LoadChapter, which calls InitChapter on the Content_View that BindView
		// looks up.
		BindView(mainView);
		LoadChapter();
		return mainView;
	}

	@InjectInit
	private void init() {

	}
	
	
	/**
	 * The stop button clears this flag again in draw-panel mode.
	 */
	public void setAlreadyPlayParagraph(Boolean b){
		this.Content_View.alreadyPlayParagraph=b;
	}

	/**
	 * PauseChapterView(false) only releases the recorder and refreshes the play icon. Playing
	 * stays unchanged and the view is not paused, only deactivated.
	 */
	public void Pause() {

		PauseChapterView(false);
		Content_View.SetActive(false);

	}

	public void Resume() {

		// Reactivates the view and forces a redraw. BindView also calls this once the view is
		// bound.
		Content_View.SetActive(true);
		Content_View.invalidate();

	}

	public void Stop() {

		Content_View.SetActive(false);

	}

	public void ResetCounter() {

	}

	// 目录信息
	private LSP_Bok_Content Chapter;
	// 加载目录页面
	private void LoadChapter() {

		// Shared singleton chapter. InitChapter receives ChapterHandler, so the view reports
		// playback events back to this fragment.
		Chapter = LSP_Bok_Content.Instance();
		
		Content_View.InitChapter(Chapter, ChapterHandler);

	}

	@Override
	public void onClick(View v) {

	}

	/***
	 * 控件布局
	 */
	
	private TextView tx1,label_tip,label_play;
	private void BindView(View mainView) {

		tx1 = (TextView) mainView.findViewById(R.id.textView1);
		label_tip = (TextView) mainView.findViewById(R.id.label_tip);
		label_play = (TextView) mainView.findViewById(R.id.label_play);

		EditSmall = (EditText) mainView.findViewById(R.id.editText_Small);
		// Both edit boxes start hidden and are handed to the content view, which controls them
		// from then on.
		EditSmall.setVisibility(View.INVISIBLE);

		EditBig = (EditText) mainView.findViewById(R.id.editText_Big);
		EditBig.setVisibility(View.INVISIBLE);




		Content_View = (LSP_Bok_Content_View) mainView
				.findViewById(R.id.view_player_read);
		Content_View.SetEditSmall(EditSmall);
		Content_View.SetEditBig(EditBig);
		ToolPanel = (LinearLayout) mainView
				.findViewById(R.id.player_controlpanel_);
		// An empty listener makes the panel clickable, so taps on it are consumed instead of
		// reaching views behind it.
		ToolPanel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
			};
		});


		Resume();

		ImageButton_Play = (ImageView) mainView.findViewById(R.id.button_play);
		ImageButton_Play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggle: when playing, pause the view for real and clear the flag. Otherwise
				// draw-panel chapters play the current paragraph and others play the whole
				// chapter. Playing is set at once, before message 1 confirms it.
				if (Playing) {

					PauseChapterView(true);

				} else {
					if(Chapter.mHead.drawPanel){
						Content_View.playCurrentParagraph();	
					}
					else{
						Content_View.Play();
					}

					Playing = true;
					SetPlayButtonImage();
				}

			}
		});
		ImageButton_Stop = (ImageView) mainView.findViewById(R.id.button_stop);
		ImageButton_Stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recorder is released before stopping. Playing is not cleared here; it
				// changes on ChapterHandler message 2 or the next play press.
				ReleaseRecorder();
				Content_View.Stop();
				if(Chapter.mHead.drawPanel&&Content_View.alreadyPlayParagraph){
					Content_View.alreadyPlayParagraph=false;

				}
			}
		});


		ImageButton_Language = (ImageView) mainView
				.findViewById(R.id.button_language);
		ImageButton_Language.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Content_View.ToggleLanguageOtion();
				Content_View.invalidate();
				SetLanguageButtonImage();

			}
		});


		button_repeat = (ImageView) mainView.findViewById(R.id.button_repeat);
		button_repeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Content_View.ToggleRepeatOtion();
				SetRepeatButtonImage();
				HintRepeat();
				// Restarts the view's countdown for hiding the tools after this interaction.
				Content_View.ResetTool_Hide_Counter();
			}
		});

		button_speed = (ImageView) mainView.findViewById(R.id.button_speed);
		button_speed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Content_View.ToggleSpeedOtion();
				SetSpeedButtonImage();
			}
		});
		seekbar_playspeed = (VerticalSeekBar) mainView.findViewById(R.id.seekbar_playspeed);
		seekbar_playspeed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {  
			@Override  
			public void onStopTrackingTouch(SeekBar seekBar) {  
			}  

			@Override  
			public void onStartTrackingTouch(SeekBar seekBar) {  
			}  

			@Override  
			public void onProgressChanged(SeekBar seekBar, int progress,  
					boolean fromUser) { 
				// Keeps the vertical thumb drawn in step with the value. The raw progress, not
				// progress2speed, goes to the view.
				seekbar_playspeed.setProgressAndThumb(progress);
				Content_View.setPlayerSpeed(progress);
			}  
		});  





		SetPlayButtonImage();

	}
	/**
	 * Maps 0..15 linearly to 0.5..2.0 in steps of 0.1, for example 0 gives 0.5, 5 gives 1.0 and 15
	 * gives 2.0. Any value outside that range gives 1.0.
	 */
	public float progress2speed(int progress){
		if(progress>=0&&progress<=15){
			return (progress+5)/10.0f;
		}
		else{
			return 1.0f;
		}

	}

	public void SwitchFollowing(Boolean bFollow) {
		// Any running recording is dropped before the mode changes. The play label then reflects
		// the new follow option, and the tip is cleared.
		ReleaseRecorder();
		Content_View.ToggleFollowOption(bFollow);
		HintFollow();
		SetPlayButtonImage();
		label_tip.setText("");

	}

	// ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	// ＝＝＝Operation＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝

	// 暂停 处理当前操作
	private void PauseChapterView(boolean Really_Stop) {

		// With Really_Stop false, only the recorder is released and the icon refreshed. The view
		// keeps playing state.
		ReleaseRecorder();

		if (Really_Stop) {
			Content_View.Pause();
			Playing = false;

		}
		SetPlayButtonImage();
	}

	private boolean Playing = false;

	/**
	 * Codes come from the content view. 1 means playback started: the recorder is released so
	 * recording and playback do not overlap. 2 clears Playing only when no recorder instance
	 * exists, so a pending follow recording keeps the playing state.
	 */
	private Handler ChapterHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Playing = true;
				SetPlayButtonImage();
				ReleaseRecorder();
				label_tip.setText("播放课文中...");
				break;
			case 2:
				if (Recorder.noRecorderInstance()) {
					Playing = false;
					SetPlayButtonImage();
					label_tip.setText("");
				}
				break;

			case 4:
				// Follow-reading turn: the recorder reports its states to RecordHandler.
				Recorder.startInstanceRecorder(RecordHandler);
				break;
			case 6:
				Bundle bundle = msg.getData();
				// Status text arrives in the bundle under "msg".
				tx1.setText(bundle.getString("msg"));
				break;
			case 7:
				ToolPanel.setVisibility(View.VISIBLE);
				break;
			case 8:
				// Hiding the panel also turns the speed option off, so the speed seekbar is not
				// left visible without its panel.
				ToolPanel.setVisibility(View.GONE);
				//不允许出现控制面板，此时顺便也关闭速度控制
				if(Content_View.SpeedOtion()){
					Content_View.ToggleSpeedOtion();
					SetSpeedButtonImage();
				}
				break;
			case 10:
				hParentHandler.sendEmptyMessage(10);
				break;
			// Code 11 is forwarded to the parent as 10, the same as code 10.
			case 11:
				hParentHandler.sendEmptyMessage(10);
				break;
			case 12:
				hParentHandler.sendEmptyMessage(12);
				break;

			}

			super.handleMessage(msg);
		}
	};

	Handler hParentHandler;

	/**
	 * Error shows the bundled "message" and releases the recorder. Done releases it and tells the
	 * view the follow turn is over. The three state codes only update the tip label.
	 */
	private Handler RecordHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Recorder.MESSAGE_CODE_ERROR:
				Bundle bundle = msg.getData();
				Toast.makeText(getActivity(),
						bundle.getString("message"), Toast.LENGTH_SHORT).show();
				ReleaseRecorder();
				break;

			case Recorder.MESSAGE_CODE_DONE:
				ReleaseRecorder();
				Content_View.FollowDone();
				break;

			case Recorder.RECORD_STATE_WAITING:
				label_tip.setText("正在等待您的录音...");
				break;

			case Recorder.RECORD_STATE_RECORDING:
				label_tip.setText("正在录音中...");
				break;
			case Recorder.RECORD_STATE_RECORD_STOPPED:
				label_tip.setText("录音完成，正在播放您的录音...");
				break;

			default:
				break;
			}

		}
	};

	private void ReleaseRecorder() {

		// Recorder is a static singleton, so this releases whichever recording is active.
		Recorder.releaseInstanceRecorder();

	}

	// ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	// ＝＝＝Hint 操作提示＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝

	private void HintFollow() {

		if (Content_View.FollowOption()) {
		}

	}

	private void Hint(String Str) {
		Toast.makeText(getActivity(), Str, Toast.LENGTH_SHORT).show();
	}

	// ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	// ＝＝＝Image 图标图案＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝

	// 播放 暂停
	private void SetPlayButtonImage() {

		// While stopped, the label reads follow or play depending on the follow option.
		if (Playing) {
			ImageButton_Play.setImageResource(R.drawable.selector_player_fragment_pause);
			label_play.setText("暂停");

		} else {
			ImageButton_Play.setImageResource(R.drawable.selector_player_fragment_play);
			label_play.setText(Content_View.FollowOption()?"跟读":"播放");
		}

	}

	private void SetFollowButtonImage() {

		if (Content_View.FollowOption()) {
			ImageButton_Follow.setImageResource(R.drawable.play_control_9);
		} else {
			ImageButton_Follow.setImageResource(R.drawable.play_control_5);

		}

	}

	private void SetRepeatButtonImage() {

		if (Content_View.RepeatOtion()) {
			button_repeat.setImageResource(R.drawable.img_repeat_press);

		} else {
			button_repeat.setImageResource(R.drawable.img_repeat_normal);

		}

	}
	private void SetSpeedButtonImage() {
		if (Content_View.SpeedOtion()) {
			// The speed seekbar is visible only while the speed option is on.
			seekbar_playspeed.setVisibility(View.VISIBLE);

			button_speed.setImageResource(R.drawable.img_playerfragment_speed_select);
		} else {
			seekbar_playspeed.setVisibility(View.GONE);

			button_speed.setImageResource(R.drawable.img_playerfragment_speed_normal);

		}

	}

	private void SetLanguageButtonImage() {

		// 中文开着
		if (Content_View.LanguageOtion()) {
			ImageButton_Language.setImageResource(R.drawable.chinese);

		}
		// 英文开着
		else {
			ImageButton_Language.setImageResource(R.drawable.selector_player_fragment_english);


		}

	}

	private void HintRepeat() {
		if (Content_View.RepeatOtion()) {
			Hint("您打开了循环状态");
		} else {
			Hint("您关闭了循环状态");
		}

	}

	public void finish() {

		ReleaseRecorder();

		// Recorder first, then the view, so no recording outlives the view's teardown.
		Content_View.Finish();

		if ((Chapter != null) && (Chapter.mHead.BackPictureCount > 0)) {
			for (int n = 0; n < Chapter.mHead.BackPictureCount; n++) {
			}
		}
		System.gc();
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// showChinese is static, so the switch affects every content view instance, not only this
		// one.
		LSP_Bok_Content_View.showChinese=arg1;
		Content_View.invalidate();
	}

	public void restoreState() {
		Content_View.restoreState();
	}
	
	
}
