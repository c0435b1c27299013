/*
 * Hosts the chapter player view and its tool panel: onCreate inflates the layout, binds the
 * buttons and hands the chapter plus ChapterHandler to the view. The buttons toggle the view's
 * play, follow, repeat and language options and refresh their own images. The view reports
 * playback, recording and panel events through ChapterHandler, which owns the single Recorder;
 * RecordHandler receives the recorder's state reports. Leaving with back submits the study time
 * over HTTP when it is at least 60, and the response handlers close the activity; finish releases
 * the recorder, the view and the chapter resources.
 */
package com.evvino.lsp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.evvino.R;
import com.evvino.activity.CustomActivity;
import com.evvino.application.App;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LSP_Player_Activity extends CustomActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Tracks whether the view is playing; set by the play button and by ChapterHandler messages 1
	 * and 2, cleared by PauseChapterView, and read by SetPlayButtonImage.
	 */
	private boolean Playing = false;

	private LSP_Bok_Content_View Content_View;
	private LSP_Bok_Content Chapter;

	private RelativeLayout ToolPanel;
	private ImageButton ImageButton_Play;
	private ImageButton ImageButton_Stop;
	private ImageButton ImageButton_Follow;
	private ImageButton ImageButton_Repeat;
	private ImageButton ImageButton_Language;

	private EditText EditSmall;
	private EditText EditBig;

	private TextView tx1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full screen
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// no title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Order matters: requestWindowFeature above must run before setContentView, BindView needs
		// the inflated layout, and LoadChapter uses Content_View, which BindView assigns.
		LoadLayout();
		BindView();
		LoadChapter();

		tx1 = (TextView) findViewById(R.id.textView1);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing also drops any running recording; onResume only reactivates the view, so
		// playback stays paused until the user presses play.
		PauseChapterView();
		Content_View.SetActive(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Content_View.SetActive(true);
	}

	@Override
	protected void onStop() {
		Content_View.SetActive(false);
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event counts; for example a study time of 45 takes the normal back
		// path, while 120 sends the request and returns false without calling super, so the
		// activity stays open until a response handler calls finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// study time under 60 is not submitted
			if (App.app.getStudyTime() < 60)
				return super.onKeyDown(keyCode, event);
			else
				return SubmitStudyTime();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends a GET tagged with key 1, which routes the reply to resultOk or resultErr; the cookie
	 * header is added only when login cookies exist, and the LinkedHashMap keeps the parameters in
	 * insertion order. Always returns false.
	 */
	private Boolean SubmitStudyTime() {

		InternetConfig config = new InternetConfig();
		config.setSave(false);
		config.setKey(1);

		if (!App.app.loginCookies.isEmpty()) {
			HashMap<String, Object> head = new HashMap<String, Object>();
			head.put("Cookie", App.app.loginCookies);
			config.setHead(head);
		}

		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("flag", "5");
		paHashMap.put("uid", String.valueOf(App.app.getUserID()));
		paHashMap.put("bookid", String.valueOf(App.app.getCurrentBookID()));
		paHashMap.put("unitid", String.valueOf(App.app.getCurrentContentID()));
		paHashMap.put("time", String.valueOf(App.app.getStudyTime()));

		FastHttpHander.ajaxGet(
				"http://mobile.studyapp.example/mobile/interface/person.jsp?act=category"
				, paHashMap, config, this);

		return false;
	}

	@InjectHttpOk(1)
	private void resultOk(ResponseEntity r) throws JSONException {
		// The key check keeps replies to requests with other keys out of this handler.
		if (r.getKey() == 1) {
			JSONObject jsonObject = new JSONObject(r.getContentAsString());

			// A state of 0 shows the server's info text and closes without clearing the time, 1
			// resets the study time to 0 before closing, and any other state just closes; a
			// missing field throws JSONException.
			int code = jsonObject.getInt("state");

			if (code == 0) {
				Toast.makeText(this, jsonObject.getString("info"),
						Toast.LENGTH_SHORT).show();

				this.finish();
			} else {
				if (code == 1) {
					App.app.setStudyTime(0);
				}
				this.finish();
			}

		}
	}

	@InjectHttpErr(1)
	private void resultErr(ResponseEntity r) {

		// On failure the study time is kept and the activity still closes.
		Toast.makeText(this, "通信失败！", Toast.LENGTH_SHORT).show();
		this.finish();
	}

	private void LoadChapter() {
		Chapter = LSP_Bok_Content.Instance();
		// Passing ChapterHandler is how the view reports play, record, panel and text events back
		// to this activity.
		Content_View.InitChapter(Chapter, ChapterHandler);
	}

	private void LoadLayout() {
		setContentView(R.layout.activity_player);
	}

	@Override
	public void onClick(View v) {
	}

	private void BindView() {
		EditSmall = (EditText) findViewById(R.id.editText_Small);
		// Both edit fields start hidden and are handed to the view, which decides when to use
		// them.
		EditSmall.setVisibility(View.INVISIBLE);
		EditBig = (EditText) findViewById(R.id.editText_Big);

		EditBig.setVisibility(View.INVISIBLE);
		Content_View = (LSP_Bok_Content_View) findViewById(R.id.view_player);
		Content_View.SetEditSmall(EditSmall);
		Content_View.SetEditBig(EditBig);

		ToolPanel = (RelativeLayout) findViewById(R.id.player_controlpanel);
		// Taps on the panel and every button handler reset the hide counter, so the panel stays up
		// while it is in use; messages 7 and 8 show and hide it.
		ToolPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Content_View.ResetTool_Hide_Counter();
			}
		});
		Content_View.ResetTool_Hide_Counter();

		ImageButton_Play = (ImageButton) findViewById(R.id.button_play);
		ImageButton_Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play acts as a toggle: pausing goes through PauseChapterView so the recorder is
				// released too.
				if (Playing) {
					PauseChapterView();
				} else {
					Content_View.Play();
					Playing = true;
					SetPlayButtonImage();
				}
				Content_View.ResetTool_Hide_Counter();
			}
		});

		ImageButton_Stop = (ImageButton) findViewById(R.id.button_stop);
		ImageButton_Stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReleaseRecorder();
				Content_View.Stop();
				Content_View.ResetTool_Hide_Counter();
			}
		});

		ImageButton_Follow = (ImageButton) findViewById(R.id.button_follow);
		ImageButton_Follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReleaseRecorder();
				Content_View.ToggleFollowOption(false);
				SetFollowButtonImage();
				HintFollow();
				Content_View.ResetTool_Hide_Counter();
			}
		});

		ImageButton_Repeat = (ImageButton) findViewById(R.id.button_repeat);
		ImageButton_Repeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Content_View.ToggleRepeatOtion();
				SetRepeatButtonImage();
				HintRepeat();
				Content_View.ResetTool_Hide_Counter();
			}
		});

		ImageButton_Language = (ImageButton) findViewById(R.id.button_languege);
		ImageButton_Language.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Content_View.ToggleLanguageOtion();
				// Redraws the view so the new language option shows at once.
				Content_View.invalidate();
				SetLanguageButtonImage();
				Content_View.ResetTool_Hide_Counter();
			}
		});

		SetPlayButtonImage();
		SetFollowButtonImage();
		SetRepeatButtonImage();
	}

	/**
	 * Shared by the play button and onPause: releases the recorder first, then pauses and updates
	 * the flag and image.
	 */
	private void PauseChapterView() {
		ReleaseRecorder();
		Content_View.Pause();
		Playing = false;
		SetPlayButtonImage();
	}

	/**
	 * Clearing the field makes repeat calls harmless, which handlers rely on when they release
	 * more than once.
	 */
	private void ReleaseRecorder() {
		if (recorder != null) {
			recorder.Terminate();
			recorder = null;
		}
	}

	/**
	 * Non-null only while a recording session runs: created on message 4 and cleared by
	 * ReleaseRecorder.
	 */
	private Recorder recorder;
	// 声明Handler
	@SuppressLint("HandlerLeak")
	private Handler ChapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: // start play
					Playing = true;
					SetPlayButtonImage();
					ReleaseRecorder();
					break;
				// Playback stopping does not clear Playing while a recording is running, so the
				// button keeps its playing image through the follow phase.
				case 2: // stop play
					if (recorder == null) {
						Playing = false;
						SetPlayButtonImage();
					}
					break;
				case 4: // start record
					ReleaseRecorder();
					// Any earlier recorder is terminated first, so at most one exists at a time.
					recorder = new Recorder(RecordHandler);
					recorder.start();
					break;
	
				case 7: // show bottom panel
					ToolPanel.setVisibility(View.VISIBLE);
					break;
				case 8: // hide bottom panel
					ToolPanel.setVisibility(View.INVISIBLE);
					break;
	
				case 6: // show message
	
					// The view sends the text under the key "msg" in the message data.
					Bundle b = msg.getData();
					tx1.setText(b.getString("msg"));
					break;
	
			}
			super.handleMessage(msg);
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler RecordHandler = new Handler() {
		// 重写handleMessage()方法，此方法在UI线程运行
		@Override
		public void handleMessage(Message msg) {
			// Every recorder report ends the session first, so the second release in the error
			// case does nothing.
			ReleaseRecorder();
			switch (msg.what) {
				case Recorder.RECORD_STATE_RECORDING:
					Toast.makeText(LSP_Player_Activity.this, "MESSAGECODE_Start",
							1000).show();
					break;
				case Recorder.RECORD_STATE_RECORD_STOPPED:
					Toast.makeText(LSP_Player_Activity.this, "MESSAGECODE_Stop",
							1000).show();
					break;
				case Recorder.RECORD_STATE_TIMER_STOP:
					Toast.makeText(LSP_Player_Activity.this, "MESSAGECODE_CHeck",
							1000).show();
					break;
				case Recorder.MESSAGE_CODE_ERROR: // error
	
					Log.e("handleMessage", msg.getData().getString("message"));
					Toast.makeText(LSP_Player_Activity.this,
							msg.getData().getString("message"), 1000).show();
					ReleaseRecorder();
					break;
				case Recorder.MESSAGE_CODE_DONE: // check done
					// Tells the view the follow check has finished so it can move on.
					Content_View.FollowDone();
					break;
			}
		}
	};

	private void HintFollow() {
		// Reads the option after the toggle, so the hint describes the new state.
		if (Content_View.FollowOption())
			Hint("您打开了跟读状态̬");
		else
			Hint("您关闭了跟读状态");
	}

	private void Hint(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void SetPlayButtonImage() {
		if (Playing)
			ImageButton_Play.setImageResource(R.drawable.play_control_7);
		else
			ImageButton_Play.setImageResource(R.drawable.play_control_2);
	}

	private void SetFollowButtonImage() {
		if (Content_View.FollowOption())
			ImageButton_Follow.setImageResource(R.drawable.play_control_9);
		else
			ImageButton_Follow.setImageResource(R.drawable.play_control_5);
	}

	private void SetRepeatButtonImage() {
		if (Content_View.RepeatOtion())
			ImageButton_Repeat.setImageResource(R.drawable.play_control_6);
		else
			ImageButton_Repeat.setImageResource(R.drawable.play_control_1);
	}

	private void SetLanguageButtonImage() {
		if (Content_View.LanguageOtion())
			ImageButton_Language.setImageResource(R.drawable.play_control_4);
		else
			ImageButton_Language.setImageResource(R.drawable.play_control_8);
	}

	private void HintRepeat() {
		if (Content_View.RepeatOtion())
			Hint("您打开了循环状态");
		else
			Hint("您关闭了循环状态");
	}

	@Override
	public void finish() {
		// Cleanup runs before super.finish, and the chapter head is freed afterwards, using this
		// activity as the context for FreeFile.
		Log.e("player", "finish()");
		ReleaseRecorder();
		Content_View.Finish();

		if (Chapter != null && Chapter.mHead.BackPictureCount > 0) {
			for (int i = 0; i < Chapter.mHead.BackPictureCount; i++) {
			}
		}
		System.gc();
		super.finish();
		if (Chapter != null){
			Chapter.mHead.FreePicture();
			Chapter.mHead.FreeFile(this); 
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// showChinese is static, so the setting is shared by every player view, not just this one.
		LSP_Bok_Content_View.showChinese = isChecked;
		Content_View.invalidate();
	}
}
