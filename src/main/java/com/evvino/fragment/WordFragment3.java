/*
 * Runs a vocabulary drill screen with two modes: in spell mode the learner sees a meaning and
 * types the word on an on-screen keypad, and in meaning mode the learner sees a word and picks its
 * meaning from four choices. A word list is fetched over HTTP and each word's audio file is
 * downloaded into a shared map. From then on, a Timer task chooses the next word, and the
 * main-thread handler shows it only once its audio is present and any earlier playback has ended.
 * Each answer moves the word between the pending, wrong and finished lists and redraws three
 * proportional progress bars. When no word is left, the score is posted and the parent handler is
 * told to open the score screen.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.WordData;
import com.evvino.lsp.Recorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is bound by Handler_Inject in onCreateView, so no method that touches a view
 * may run before that call. Timer callbacks are handed back to mHandler, which keeps every list
 * and view change on the main thread, the same thread that runs the click handlers.
 */
@SuppressLint("ValidFragment")
public class WordFragment3 extends BaseFragment {

	/**
	 * Message codes that mHandler switches on; posts of these codes come from the timer tasks,
	 * from Resume, from reLoad and from wordListCompleted.
	 */
	public static final int WM_ENCODE_OK = 1;
	public static final int WM_ENCODE_ERROR = 2;
	public static final int WM_UPDATE_UI = 3;
	public static final int WM_NEXT_WORD = 4;
	public static final int WM_REPLAY_WORD = 5;
	public static final int WM_LODE_WORD_LIST = 8;
	public static final int WM_WORD_LIST_COMPLETE = 9;
	public static final int WM_LODE_WORD_LIST_BOOK = 10;
	public static final int WM_FLASH_WORD = 14;

	public static final int TYPE_MODE_SPELL = 1;
	public static final int TYPE_MODE_MEANING = 2;

	/**
	 * Codes sent to hParentHandler: 9001 carries the finished list for the score screen, and 9002
	 * carries the raw JSON when the server returns no words.
	 */
	public static final int MSG_START_WORD_SCORE_ACTIVITY = 9001;
	public static final int MSG_START_WORD_SELECT_ACTIVITY = 9002;

	// 标记是否用新的拼写
	private static final boolean newSpell = false;

	/**
	 * Static, so audio files fetched by one instance are reused by later instances in the same
	 * process. The map is keyed by the URL reported when a download completes and is checked
	 * against WordData.mp3 before a word is shown or played.
	 */
	private static HashMap<String, File> mapMp3Url = new HashMap<String, File>();
	@InjectView(R.id.word_progress1)
	TextView						word_progress1;
	@InjectView(R.id.word_progress2)
	TextView						word_progress2;
	@InjectView(R.id.word_progress3)
	TextView						word_progress3;

	@InjectView(R.id.tv_word2_mean_str)
	TextView						tv_word2_mean_str;
	@InjectView(R.id.tv_word2_spell_str)
	TextView						tv_word2_spell_str;
	@InjectView(R.id.tv_word2_phonic_str)
	TextView						tv_word2_phonic_str;

	@InjectView(R.id.layout_word2_progress)
	RelativeLayout					layout_word2_progress;
	@InjectView(R.id.layout_word2_choice_a)
	RelativeLayout					layout_word2_choice_a;
	@InjectView(R.id.layout_word2_choice_b)
	RelativeLayout					layout_word2_choice_b;
	@InjectView(R.id.layout_word2_choice_c)
	RelativeLayout					layout_word2_choice_c;
	@InjectView(R.id.layout_word2_choice_d)
	RelativeLayout					layout_word2_choice_d;
	@InjectView(R.id.layout_word2_mode_spell)
	LinearLayout					layout_word2_mode_spell;
	@InjectView(R.id.layout_word2_mode_click)
	RelativeLayout					layout_word2_mode_click;

	@InjectView(R.id.img_word2_check_A)
	ImageView						img_word2_check_A;
	@InjectView(R.id.img_word2_check_B)
	ImageView						img_word2_check_B;
	@InjectView(R.id.img_word2_check_C)
	ImageView						img_word2_check_C;
	@InjectView(R.id.img_word2_check_D)
	ImageView						img_word2_check_D;
	@InjectView(R.id.img_word2_check_spell)
	ImageView						img_word2_check_spell;
	@InjectView(R.id.img_word2_sound)
	ImageView						img_word2_sound;

	@InjectView(R.id.edit_word2)
	TextView						edit_word2;

	@InjectView(R.id.btn_word2_ok)
	Button							btn_word2_ok;
	@InjectView(R.id.tv_key_pad_q)
	TextView						tv_key_pad_q;
	@InjectView(R.id.tv_key_pad_w)
	TextView						tv_key_pad_w;
	@InjectView(R.id.tv_key_pad_e)
	TextView						tv_key_pad_e;
	@InjectView(R.id.tv_key_pad_r)
	TextView						tv_key_pad_r;
	@InjectView(R.id.tv_key_pad_t)
	TextView						tv_key_pad_t;
	@InjectView(R.id.tv_key_pad_y)
	TextView						tv_key_pad_y;
	@InjectView(R.id.tv_key_pad_u)
	TextView						tv_key_pad_u;
	@InjectView(R.id.tv_key_pad_i)
	TextView						tv_key_pad_i;
	@InjectView(R.id.tv_key_pad_o)
	TextView						tv_key_pad_o;
	@InjectView(R.id.tv_key_pad_p)
	TextView						tv_key_pad_p;
	@InjectView(R.id.tv_key_pad_a)
	TextView						tv_key_pad_a;
	@InjectView(R.id.tv_key_pad_s)
	TextView						tv_key_pad_s;
	@InjectView(R.id.tv_key_pad_d)
	TextView						tv_key_pad_d;
	@InjectView(R.id.tv_key_pad_f)
	TextView						tv_key_pad_f;
	@InjectView(R.id.tv_key_pad_g)
	TextView						tv_key_pad_g;
	@InjectView(R.id.tv_key_pad_h)
	TextView						tv_key_pad_h;
	@InjectView(R.id.tv_key_pad_j)
	TextView						tv_key_pad_j;
	@InjectView(R.id.tv_key_pad_k)
	TextView						tv_key_pad_k;
	@InjectView(R.id.tv_key_pad_l)
	TextView						tv_key_pad_l;
	@InjectView(R.id.tv_key_pad_z)
	TextView						tv_key_pad_z;
	@InjectView(R.id.tv_key_pad_x)
	TextView						tv_key_pad_x;
	@InjectView(R.id.tv_key_pad_c)
	TextView						tv_key_pad_c;
	@InjectView(R.id.tv_key_pad_v)
	TextView						tv_key_pad_v;
	@InjectView(R.id.tv_key_pad_b)
	TextView						tv_key_pad_b;
	@InjectView(R.id.tv_key_pad_n)
	TextView						tv_key_pad_n;
	@InjectView(R.id.tv_key_pad_m)
	TextView						tv_key_pad_m;
	@InjectView(R.id.tv_key_pad_ok)
	TextView						tv_key_pad_ok;
	@InjectView(R.id.tv_key_pad_shift)
	ImageView						tv_key_pad_shift;
	@InjectView(R.id.tv_word2_spell)
	TextView						tv_word2_spell;
	@InjectView(R.id.tv_word2_meaning)
	TextView						tv_word2_meaning;

	@InjectView(R.id.tv_word2_A_mean_str)
	TextView						tv_word2_A_mean_str;
	@InjectView(R.id.tv_word2_B_mean_str)
	TextView						tv_word2_B_mean_str;
	@InjectView(R.id.tv_word2_C_mean_str)
	TextView						tv_word2_C_mean_str;
	@InjectView(R.id.tv_word2_D_mean_str)
	TextView						tv_word2_D_mean_str;

	@InjectView(R.id.tv_word2_answer_spell)
	TextView						tv_word2_answer_spell;

	/**
	 * list_unit holds words not yet answered, list_false holds words answered wrongly, list_finish
	 * holds words taken as learned, list_book holds meaning-only entries used as wrong choices,
	 * and list_answer holds the three choices picked for the current question.
	 */
	private List<WordData>			list_unit		= new ArrayList<WordData>();
	private List<WordData>			list_finish		= new ArrayList<WordData>();
	private List<WordData>			list_false		= new ArrayList<WordData>();
	private List<WordData>			list_book		= new ArrayList<WordData>();
	private List<WordData>			list_answer		= new ArrayList<WordData>();
	/**
	 * Set only in spell mode after a wrong answer. While it is true, the next pick repeats the
	 * same word and the next correct answer only clears the flag.
	 */
	private boolean					isSpellErr		= false;
	private WordData				currentWord;
	/**
	 * Text typed so far. The view shows this text, sometimes followed by the blinking bar, so this
	 * field is the value that gets checked.
	 */
	private String					curSpell		= "";
	/**
	 * Toggled by WM_FLASH_WORD to blink a "|" after the typed text.
	 */
	private boolean					flashSign		= false;
	InputMethodManager				imm;
	private AnimationDrawable		anim;
	MediaPlayer						media			= new MediaPlayer();

	private int						typeMode		= TYPE_MODE_SPELL;
	private final int				TYPE_CONTENT_UNIT	= 1;
	private final int				TYPE_CONTENT_BOOK	= 2;
	private int						TYPE_CONTENT		= TYPE_CONTENT_UNIT;

	/**
	 * Answer counters: ex_done counts every submitted answer and ex_correct counts the correct
	 * ones, including a correct retry after a spelling error.
	 */
	private int						ex_done			= 0;
	private int						ex_correct		= 0;							// 正确数
	/**
	 * A single Timer runs MyTask and DownloadTask. onDestroy cancels it, and after that,
	 * scheduling on a cancelled java.util.Timer throws IllegalStateException.
	 */
	private Timer					timer			= new Timer();
	/**
	 * Handles Recorder callbacks on the main thread: a silent spell restarts recording, a
	 * non-empty WAV file is passed to postWavFile, and an error pauses the drill.
	 */
	private Handler					recordHandler	= new Handler() {
														@Override
														public void handleMessage(Message msg) {
															switch (msg.what) {
															case Recorder.RECORD_STATE_RECORD_CONTINUE:
															{
																Toast.makeText(activity, "五秒没有侦测到录音，请响亮地读出来。", Toast.LENGTH_SHORT).show();
																startRecord();
															}
															break;

															case Recorder.RECORD_STATE_FILE_READY:
															{
																// The WAV name arrives in the message bundle under
																// "wav" and is resolved against fileDir. A missing
																// or zero-length file is dropped without any
																// message.
																String wavFileName = msg.getData().getString("wav");
																File fileWAV = new File(fileDir + File.separator + wavFileName);
																if (fileWAV.exists() && fileWAV.length() > 0) {
																	// Marks playback as busy so that queued WM_NEXT_WORD
																	// and WM_REPLAY_WORD messages keep retrying every
																	// 500 ms until the MediaPlayer completion listener
																	// sets the flag back.
																	waitingPlayDone = false;
																	postWavFile(fileWAV, wavFileName);
																	break;
																}
															}
															break;

															case Recorder.MESSAGE_CODE_ERROR:
															{
																Toast.makeText(activity, "录音出现问题，请点击开始继续", Toast.LENGTH_SHORT).show();
																pauseStudy();
															}
															break;

															default:
															{
																Toast.makeText(getActivity(), "recordHandler = " + msg.what, Toast.LENGTH_SHORT).show();
															}
															break;
															}
														}
													};

	/**
	 * Recordings are looked up under an "ebeaudio" folder on external storage.
	 */
	private String					fileDir			= Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ebeaudio";
	/**
	 * True when no word audio is playing. WM_NEXT_WORD and WM_REPLAY_WORD wait in 500 ms steps
	 * while it is false.
	 */
	private boolean					waitingPlayDone	= true;

	/**
	 * Main-thread state machine. Every word switch, list load, score submission and cursor blink
	 * goes through this handler, so the lists are never changed from the Timer thread.
	 */
	public Handler					mHandler		= new Handler() {
														@Override
														public void handleMessage(Message msg) {
															switch (msg.what) {
															case WM_ENCODE_ERROR: {
																Log.i("com.evvino", "载入词库失败，是否重试");
																// The cached file name comes from the current book
																// id padded to four digits; for example, book 7
																// gives "Word0007.100e". The file is deleted so that
																// a retry fetches it again.
																String fileName = String.format("Word%04d.100e", App.app.getCurrentBookID());
																String currentPath = App.app.GetContentPath(fileName);
																File file = new File(currentPath);
																file.delete();
																CheckDownloadState("载入词库失败，是否重试");
															}
																break;
															case WM_NEXT_WORD:
																Log.i("com.evvino", "WM_NEXT_WORD studying=" + studying);
																if (studying) {
																	if (waitingPlayDone) {

																		// A word is not shown until its audio file is in
																		// mapMp3Url. Until then, the message reposts itself
																		// every 500 ms, so a word whose download keeps
																		// failing stays waiting here.
																		if (currentWord != null && mapMp3Url.containsKey(currentWord.mp3)) {
																			PlaySound();
																		} else {
																			mHandler.sendEmptyMessageDelayed(WM_NEXT_WORD, 500);
																			break;
																		}

																		// Spell mode shows only the meaning and resets the
																		// answer area. Re-enabling the OK key also
																		// re-enables the letter keys and the cursor blink,
																		// because both check it.
																		if (typeMode == TYPE_MODE_SPELL) {
																			tv_word2_spell_str.setText("");
																			tv_word2_phonic_str.setText("");
																			tv_word2_mean_str.setText(currentWord.Mean);
																			tv_word2_answer_spell.setVisibility(View.GONE);
																			tv_word2_answer_spell.setText("");
																			img_word2_check_spell.setVisibility(View.GONE);
																			btn_word2_ok.setVisibility(View.VISIBLE);
																			tv_key_pad_ok.setEnabled(true);
																			edit_word2.setTextColor(Color.parseColor("#1a1a1a"));
																			edit_word2.setClickable(true);
																			curSpell = "";
																			edit_word2.setText(curSpell);
																		} else if (typeMode == TYPE_MODE_MEANING) {
																			// Meaning mode shows the spelling and wraps any
																			// phonetic in slashes; an empty phonetic leaves the
																			// field blank.
																			tv_word2_spell_str.setText(currentWord.Spelling);
																			if (currentWord.Phonic.length() > 0) {
																				tv_word2_phonic_str.setText(String.format(" /%s/", currentWord.Phonic));
																			} else {
																				tv_word2_phonic_str.setText("");
																			}
																			tv_word2_mean_str.setText("");
																		}

																		// Runs in both modes, so the four meaning choices
																		// are refilled even while the spell layout is shown.
																		random3MeanStr();
																	} else {
																		mHandler.sendEmptyMessageDelayed(WM_NEXT_WORD, 500);
																	}
																} else {
																	// A word reached while paused is not shown;
																	// WM_UPDATE_UI sees waitingResume and posts
																	// WM_NEXT_WORD again for it.
																	waitingResume = true;
																}
																break;
															case WM_REPLAY_WORD:
																if (waitingPlayDone) {
																	PlaySound();
																} else {
																	mHandler.sendEmptyMessageDelayed(WM_REPLAY_WORD, 500);
																}
																break;

															// Loads with the book, content and preUnit ids
															// passed in by reLoad. downloadWordList ignores the
															// request unless needLoad has been set again.
															case WM_LODE_WORD_LIST_BOOK: // 载入单元测试
																Log.i("com.evvino", "WM_LODE_WORD_LIST_BOOK");
																Bundle mb = msg.getData();
																downloadWordList(mb.getInt("bookId"), mb.getInt("contentId"), mb.getInt("preUnit"));
																break;

															case WM_LODE_WORD_LIST: // 载入单元测试
																downloadWordList(App.app.getCurrentBookID(), App.app.getCurrentContentID(), 0);
																break;
															// Sent by wordListCompleted once MyTask finds no
															// word left to ask.
															case WM_WORD_LIST_COMPLETE:// 单词测试完成
																submitWordScore();
																break;
															case 444: {
																TYPE_CONTENT = TYPE_CONTENT_BOOK;
															}
																break;

															// Cursor blink: every 500 ms the text is redrawn
															// with or without a trailing "|", and the handler
															// posts this message again. Once the answer is
															// submitted (OK key disabled) the bar stays off.
															case WM_FLASH_WORD: {
																// The blink keeps running in spell and meaning modes
																// alike until onPause removes it.
																flashSign = !flashSign;
																if (!tv_key_pad_ok.isEnabled()) {
																	flashSign = false;
																}
																edit_word2.setText(curSpell + (flashSign ? "|" : ""));
																mHandler.sendEmptyMessageDelayed(WM_FLASH_WORD, 500);
															}
																break;
															// Posted by Resume; it restarts studying and replays
															// a word that came in while the drill was paused.
															case WM_UPDATE_UI:
																studying = true;
																if (waitingResume) {
																	waitingResume = false;
																	mHandler.sendEmptyMessage(WM_NEXT_WORD);
																}
																break;
															}
														}
													};

	/**
	 * activeSign gates startRecord and is cleared by finish. studying is cleared by pauseStudy,
	 * and needLoad lets exactly one downloadWordList run after each reset or reLoad.
	 */
	private boolean					activeSign		= true;								// 是否继续
	private boolean					studying		= true;								// 启动或暂停面板
	private boolean					needLoad		= true;
	private boolean					waitingResume	= false;

	/**
	 * Parent handler that receives MSG_START_WORD_SCORE_ACTIVITY and
	 * MSG_START_WORD_SELECT_ACTIVITY; it must not be null, since it is used without a check.
	 */
	Handler							hParentHandler;

	public WordFragment3(Handler hParent) {
		hParentHandler = hParent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_word3, container, false);
		// Binds the annotated view fields to the inflated layout. The keypad is then set to lower
		// case, which also stores false in the shift key's tag so that getKeyPadUpperCase reads a
		// real value.
		Handler_Inject.injectFragment(this, v);
		layout_word2_mode_spell.setVisibility(View.VISIBLE);
		keyPadUpperCases(false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the cursor blink; WM_FLASH_WORD keeps reposting itself from then on.
		mHandler.sendEmptyMessageDelayed(WM_FLASH_WORD, 500);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(WM_FLASH_WORD);
		// Pausing also stops audio, releases the recorder and clears activeSign, so recording does
		// not restart until reset or reLoad.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops pending word picks and loads, drops every queued handler message, and releases the
		// player under the same lock that PlaySound's worker thread holds.
		timer.cancel();
		mHandler.removeCallbacksAndMessages(null);
		synchronized (this) {
			if (media != null) {
				media.release();
				media = null;
			}
		}
	}

	@InjectInit
	private void init() {
		// Loads custom fonts from assets for the phonetic and spelling views, and installs the
		// completion listener that ends the sound animation and reports playback as done.
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		Typeface type = Typeface.createFromAsset(activity.getAssets(), "font/kingsoft_phonetic_ue.ttf"); // 设置字体  
		tv_word2_phonic_str.setTypeface(type);

		type = Typeface.createFromAsset(activity.getAssets(), "font/consolai.ttf"); // 设置字体  
		tv_word2_spell_str.setTypeface(type);

		media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer media) {
				if (anim != null) {
					anim.stop();
					anim = null;
				}
				img_word2_sound.setBackgroundResource(R.drawable.img_word3_sound_normal);
				waitingPlayDone = true;
			}
		});
	}

	/**
	 * Exact, case-sensitive match against the stored spelling, so spaces and capitals must match
	 * too.
	 */
	private boolean checkCurSpell(String s) {
		return s.equals(currentWord.Spelling);
	}

	@InjectMethod({ @InjectListener(ids = { R.id.btn_word2_ok, R.id.layout_word2_playword, R.id.tv_key_pad_q, R.id.tv_key_pad_w, R.id.tv_key_pad_e, R.id.tv_key_pad_r, R.id.tv_key_pad_t, R.id.tv_key_pad_y,
			R.id.tv_key_pad_u, R.id.tv_key_pad_i, R.id.tv_key_pad_o, R.id.tv_key_pad_p, R.id.tv_key_pad_a, R.id.tv_key_pad_s, R.id.tv_key_pad_d, R.id.tv_key_pad_f, R.id.tv_key_pad_g, R.id.tv_key_pad_h,
			R.id.tv_key_pad_j, R.id.tv_key_pad_k, R.id.tv_key_pad_l, R.id.tv_key_pad_z, R.id.tv_key_pad_x, R.id.tv_key_pad_c, R.id.tv_key_pad_v, R.id.tv_key_pad_b, R.id.tv_key_pad_n, R.id.tv_key_pad_m,
			R.id.tv_key_pad_ok, R.id.tv_key_pad_shift, R.id.tv_word2_spell, R.id.tv_word2_meaning, R.id.tv_key_pad_quotation, R.id.tv_key_pad_hyphen, R.id.tv_key_pad_dot, R.id.tv_key_pad_back,
			R.id.tv_key_pad_space, R.id.layout_word2_choice_a, R.id.layout_word2_choice_b, R.id.layout_word2_choice_c, R.id.layout_word2_choice_d }, listeners = { OnClick.class }) })
	public void clicks(View view) {
		// A single handler for every keypad key, both mode tabs, the sound area and the four
		// choice panels, dispatched by view id.
		String originSpell = curSpell;
		switch (view.getId()) {

		case R.id.tv_word2_spell:
			// Switching to spell mode reloads the whole list from the server through reset, so
			// progress in the current list is dropped.
			if (typeMode != TYPE_MODE_SPELL) {
				typeMode = TYPE_MODE_SPELL;
				studying = true;
				waitingPlayDone = true;
				reset();
				layout_word2_mode_click.setVisibility(View.GONE);
				layout_word2_mode_spell.setVisibility(View.VISIBLE);
				initWordTypeView();
			}
			break;
		case R.id.tv_word2_meaning: // 选择释义模式
			// Hides any system keyboard, then stops audio and recording before the list is
			// reloaded for meaning mode.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘
			if (typeMode != TYPE_MODE_MEANING) {
				typeMode = TYPE_MODE_MEANING;
				pauseStudy();
				studying = true;
				waitingPlayDone = true;
				reset();
				layout_word2_mode_spell.setVisibility(View.GONE);
				layout_word2_mode_click.setVisibility(View.VISIBLE);
				initWordTypeView();
			}
			break;

		case R.id.layout_word2_playword:
			PlaySound();
			break;
		case R.id.layout_word2_choice_a:
			selectLayoutClick(tv_word2_A_mean_str, img_word2_check_A, layout_word2_choice_a);
			break;
		case R.id.layout_word2_choice_b:
			selectLayoutClick(tv_word2_B_mean_str, img_word2_check_B, layout_word2_choice_b);
			break;
		case R.id.layout_word2_choice_c:
			selectLayoutClick(tv_word2_C_mean_str, img_word2_check_C, layout_word2_choice_c);
			break;
		case R.id.layout_word2_choice_d:
			selectLayoutClick(tv_word2_D_mean_str, img_word2_check_D, layout_word2_choice_d);
			break;
		case R.id.btn_word2_ok:
		case R.id.tv_key_pad_ok:
			// An empty answer is ignored. Otherwise the OK key is disabled, which freezes keypad
			// input and the blinking bar until the next word turns it back on.
			if (!TextUtils.isEmpty(curSpell)) {
				btn_word2_ok.setVisibility(View.GONE);
				tv_key_pad_ok.setEnabled(false);
				edit_word2.setClickable(false);
				edit_word2.clearFocus();

				// For example, if the spelling is "apple" and the learner types "appel", the
				// correct spelling is shown in red, the word goes to list_false and isSpellErr
				// becomes true.
				if (checkCurSpell(curSpell)) {
					ex_correct++;
					setCurrentWordCorrect();
					img_word2_check_spell.setBackgroundResource(R.drawable.img_word2_correct);
				} else {
					tv_word2_answer_spell.setText(currentWord.Spelling);
					tv_word2_answer_spell.setVisibility(View.VISIBLE);
					edit_word2.setTextColor(Color.parseColor("#f21700"));
					img_word2_check_spell.setBackgroundResource(R.drawable.img_word2_error);
					setCurrentWordError();
				}
				ex_done++;
				updateProgress4Ex(false);

				// The delay is read after setCurrentWordError has run, so a wrong spelling waits
				// 4000 ms to leave the correct answer on screen, while a right one waits 1500 ms.
				timer.schedule(new MyTask(), isSpellErr ? 4000 : 1500);
				img_word2_check_spell.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.tv_key_pad_q:
		case R.id.tv_key_pad_w:
		case R.id.tv_key_pad_e:
		case R.id.tv_key_pad_r:
		case R.id.tv_key_pad_t:
		case R.id.tv_key_pad_y:
		case R.id.tv_key_pad_u:
		case R.id.tv_key_pad_i:
		case R.id.tv_key_pad_o:
		case R.id.tv_key_pad_p:
		case R.id.tv_key_pad_a:
		case R.id.tv_key_pad_s:
		case R.id.tv_key_pad_d:
		case R.id.tv_key_pad_f:
		case R.id.tv_key_pad_g:
		case R.id.tv_key_pad_h:
		case R.id.tv_key_pad_j:
		case R.id.tv_key_pad_k:
		case R.id.tv_key_pad_l:
		case R.id.tv_key_pad_z:
		case R.id.tv_key_pad_x:
		case R.id.tv_key_pad_c:
		case R.id.tv_key_pad_v:
		case R.id.tv_key_pad_b:
		case R.id.tv_key_pad_n:
		case R.id.tv_key_pad_m:
		case R.id.tv_key_pad_quotation: // 单引号
		case R.id.tv_key_pad_hyphen: // 连字符
		case R.id.tv_key_pad_dot: // 点
			if (tv_key_pad_ok.isEnabled()) {
				TextView tv = (TextView) view;
				String step = tv.getText().toString();
				// Fits the key to the expected spelling: if the next expected character is a
				// space, the space is added first, and if the expected character at the new
				// position is a capital, the key is upper-cased. For example, with "New York" and
				// "New" typed, pressing "y" gives "New Y". Past the end of the spelling, the key's
				// label is appended as shown.
				if (currentWord.Spelling.length() > curSpell.length()) {

					if (currentWord.Spelling.charAt(curSpell.length()) == ' ') {
						curSpell += " ";
					}

					if (currentWord.Spelling.charAt(curSpell.length()) >= 'A' && currentWord.Spelling.charAt(curSpell.length()) <= 'Z') {
						step = step.toUpperCase();
					}
				}
				curSpell += step;
				edit_word2.setText(curSpell);
			}
			break;

		case R.id.tv_key_pad_shift:
			// The current case is read from the shift key's tag and flipped. Because a key's label
			// text is what gets typed, this changes the letters that are entered.
			keyPadUpperCases(!getKeyPadUpperCase());
			break;

		case R.id.tv_key_pad_back:
			if (tv_key_pad_ok.isEnabled() && curSpell.length() > 0) {
				curSpell = curSpell.substring(0, curSpell.length() - 1);
				edit_word2.setText(curSpell);
			}
			break;
		case R.id.tv_key_pad_space:
			// Avoids two spaces in a row; one space may still be added to an empty answer.
			if (tv_key_pad_ok.isEnabled() && !curSpell.endsWith(" ")) {
				curSpell += " ";
				edit_word2.setText(curSpell);
			}
			break;

		}
	}

	/**
	 * Records only the first miss of a word until the flag is cleared. Spell mode sets isSpellErr
	 * so that the word repeats. A new word (state 0) becomes state 1, a state 2 word stays 2, and
	 * the word is appended to list_false each time.
	 */
	private void setCurrentWordError() {

		if (!isSpellErr) {
			isSpellErr = (typeMode == TYPE_MODE_SPELL);
			if (currentWord.state == 0) {
				currentWord.state = 1;
			}
			list_false.add(currentWord);
		}
	}

	/**
	 * State 0 words (right the first time) go to list_finish at a random index. A word answered
	 * right after a miss (state 1) is marked 2 and put back into list_unit at a random index, so
	 * it must be answered right once more. A correct retry after a spelling error only clears the
	 * flag.
	 */
	private void setCurrentWordCorrect() {

		if (isSpellErr) {
			isSpellErr = false;
		} else {
			if (currentWord.state == 1) {
				currentWord.state = 2;
				// Random index in 0..size inclusive. For example, with 4 entries the index is
				// floor(random*5), so the word can land anywhere, including at the end.
				list_unit.add((int) (Math.random() * (list_unit.size() + 1)), currentWord);
			} else {
				list_finish.add((int) (Math.random() * (list_finish.size() + 1)), currentWord);
			}
		}
	}

	private void selectLayoutClick(TextView tv_mean_choose, ImageView img_check, RelativeLayout item) {
		// Compares the chosen panel's text with the word's meaning. On a miss, the correct panel
		// is also marked through findCorrectAnswer, and every panel is locked until the next word
		// is shown.
		if (tv_mean_choose.getText().equals(currentWord.Mean)) {
			ex_correct++;
			setCurrentWordCorrect();
			img_check.setBackgroundResource(R.drawable.img_word2_correct);
			item.setBackgroundResource(R.drawable.shape_word2_answer_correct);
		} else {
			setCurrentWordError();
			img_check.setBackgroundResource(R.drawable.img_word2_error);
			findCorrectAnswer();
		}
		ex_done++;
		updateProgress4Ex(false);
		img_check.setVisibility(View.VISIBLE);
		setAnswerClickableAndInitBack(false, false);
		timer.schedule(new MyTask(), 2000);
	}

	/**
	 * Counts the entries whose state equals type; the progress bars use state 2 to count words
	 * that are still failing.
	 */
	private int countWordList(List<WordData> list, int type) {
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).state == type)
				count++;
		}
		return count;
	}

	/**
	 * When the shrink animation ends, the view is hidden and given its new margins, so the next
	 * redraw starts from the right position.
	 */
	private void hideViewAfterAnimation(Animation ani, final View v, final int left, final int right) {
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(left, 0, right, 0);
				v.setLayoutParams(params);
			}
		});
	}

	/**
	 * Places bar v between a left share width1 and a right share width2 out of totalCount, and
	 * labels it with its percentage. The view tag holds the bar's previous count and must be set
	 * by an earlier call (updateProgress4Ex(true) does this) before a call with playAnim, because
	 * it is unboxed without a check.
	 */
	private void updateProgress(TextView v, int width1, int width2, int totalCount, boolean playAnim) {
		if (layout_word2_progress != null) {
			int totalWidth = layout_word2_progress.getWidth();
			int oldWidth = v.getWidth();
			int oldLeft = v.getLeft();
			v.getRight();
			// A bar whose own count (totalCount minus both shares) is zero or less is hidden.
			boolean needHide = (totalCount - width1 - width2 > 0) ? false : true;
			boolean needScale = true;
			if (playAnim) {
				int lastCount = (Integer) v.getTag();
				if (lastCount == totalCount - width1 - width2) {
					needScale = false;
				} else {
					needScale = true;
				}
			}

			// The left edge starts 50 px before its share, clamped at 0, so neighbouring bars
			// overlap slightly.
			int leftMargin = width1 * totalWidth / totalCount - 50;
			if (leftMargin < 0) {
				leftMargin = 0;
			}
			int rightMargin = width2 * totalWidth / totalCount;
			int newWidth = totalWidth - rightMargin - leftMargin;
			int progress = (totalCount - width1 - width2) * 100 / totalCount;
			// The rightmost bar takes whatever is left of 100 so that the labels add up. For
			// example, with 3 words split 1/1/1 the bars read 33%, 33% and 100-66=34%.
			if (width2 == 0) {
				progress = 100 - width1 * 100 / totalCount;
			}
			v.setText(String.format("%d%%", progress));
			v.setTag(Integer.valueOf(totalCount - width1 - width2)); // 存储当前剩余单词数目，与之前的进行比较

			Animation ani = null;
			try {
				// A visible bar that drops to zero shrinks to 30% width and is hidden when the
				// animation ends. It returns early, so its margins are set by the listener instead
				// of here.
				if (playAnim && v.getVisibility() == View.VISIBLE && needHide) {
					ani = new ScaleAnimation(1.0f, 0.3f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, (leftMargin == oldLeft) ? 0.0f : 1.0f,
												Animation.RELATIVE_TO_SELF, 0.5f);
					hideViewAfterAnimation(ani, v, leftMargin, rightMargin);
					return;
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(leftMargin, 0, rightMargin, 0);
				v.setLayoutParams(params);
				v.setVisibility(needHide ? View.INVISIBLE : View.VISIBLE);

				if (playAnim && !needHide) {
					// A bar whose count changed grows from its old width to its new one, pinned on
					// the left if its left edge stayed put and on the right otherwise. A bar whose
					// count did not change but whose position moved slides over instead.
					if (needScale && newWidth > 0) {
						ani = new ScaleAnimation(oldWidth * 1.0f / newWidth, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, (leftMargin == oldLeft) ? 0.0f : 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
					} else if (leftMargin != oldLeft) {
						ani = new TranslateAnimation(oldLeft - leftMargin, 0, 0, 0);
					}
				}
			} finally {
				if (ani != null) {
					ani.setDuration(300);
					v.startAnimation(ani);

				}
			}
		}
	}

	/**
	 * 更新单词进度
	 * 
	 * @param init
	 *            是否是初始化进度条，如果是，则没动画
	 */
	private void updateProgress4Ex(boolean init) {
		// Every word in the drill is in exactly one of the three lists, except the word on screen,
		// which has already been removed by MyTask.
		int totalCount = list_unit.size() + list_false.size() + list_finish.size();
		if (totalCount <= 0) {
			// 防止除0
			updateProgress(word_progress1, 0, 1, 1, false);
			updateProgress(word_progress2, 0, 1, 1, false);
			updateProgress(word_progress3, 0, 0, 1, false);

		} else {
			// Bar one covers passed words, bar two covers failing words (state 2), and bar three
			// covers the rest still waiting. For example, with 10 words, 3 passed and 2 failing,
			// the bars span 0-30%, 30-50% and 50-100%, labelled 30%, 20% and 50%.
			int failCount = countWordList(list_unit, 2) + countWordList(list_false, 2);
			int passCount = list_finish.size();
			int waitCount = totalCount - failCount - passCount;
			layout_word2_progress.getWidth();
			updateProgress(word_progress1, 0, totalCount - passCount, totalCount, !init);
			updateProgress(word_progress2, passCount, waitCount, totalCount, !init);
			updateProgress(word_progress3, totalCount - waitCount, 0, totalCount, !init);
		}
	}

	/**
	 * Builds "spelling,flag" pairs joined by ";", where the flag is 0 if the word was right the
	 * first time and 1 otherwise. Backslashes are doubled first, then "," becomes \1 and ";"
	 * becomes \2, so that inserted backslashes are not doubled again; for example, "a;b" with
	 * state 1 gives "a\2b,1". An empty list gives "".
	 */
	private String getWordScore() {
		StringBuilder words = null;
		for (int i = 0; i < list_finish.size(); i++) {
			if (words == null) {
				words = new StringBuilder();
			} else {
				words.append(";");
			}
			words.append(list_finish.get(i).Spelling.replace("\\", "\\\\").replace(",", "\\1").replace(";", "\\2"));
			words.append(",");
			words.append((list_finish.get(i).state == 0) ? "0" : "1");
		}
		return words != null ? words.toString() : "";
	}

	private void submitWordScore() {
		String words = getWordScore();

		// Sends the score with the current mode. Only the JSON callback forwards list_finish and
		// the mode (under "(t)") to the parent, so the score screen opens only after the server
		// replies.
		App.getHttp("http://words.example/service/", new StringHandler() {
			@Override
			public void onJSONObject(JSONObject json) {
				Bundle b = new Bundle();
				WordData.saveToBundle(b, list_finish);
				b.putInt("(t)", typeMode);

				Message msg = new Message();
				msg.what = MSG_START_WORD_SCORE_ACTIVITY;
				msg.setData(b);

				hParentHandler.sendMessage(msg);
			}

		}, "action", "submit_book_word", "option", typeMode + "", "words", words);
	}

	public void wordListCompleted() {
		mHandler.sendEmptyMessage(WM_WORD_LIST_COMPLETE);
	}

	public void findCorrectAnswer() {
		// Marks every panel whose text equals the correct meaning, so two panels can both be
		// marked if their texts are the same.
		if (tv_word2_D_mean_str.getText().equals(currentWord.Mean)) {
			img_word2_check_D.setBackgroundResource(R.drawable.img_word2_correct);
			layout_word2_choice_d.setBackgroundResource(R.drawable.shape_word2_answer_correct);
			img_word2_check_D.setVisibility(View.VISIBLE);
		}

		if (tv_word2_C_mean_str.getText().equals(currentWord.Mean)) {
			img_word2_check_C.setBackgroundResource(R.drawable.img_word2_correct);
			layout_word2_choice_c.setBackgroundResource(R.drawable.shape_word2_answer_correct);
			img_word2_check_C.setVisibility(View.VISIBLE);
		}

		if (tv_word2_B_mean_str.getText().equals(currentWord.Mean)) {
			img_word2_check_B.setBackgroundResource(R.drawable.img_word2_correct);
			img_word2_check_B.setVisibility(View.VISIBLE);
			layout_word2_choice_b.setBackgroundResource(R.drawable.shape_word2_answer_correct);
		}

		if (tv_word2_A_mean_str.getText().equals(currentWord.Mean)) {
			img_word2_check_A.setBackgroundResource(R.drawable.img_word2_correct);
			img_word2_check_A.setVisibility(View.VISIBLE);
			layout_word2_choice_a.setBackgroundResource(R.drawable.shape_word2_answer_correct);
		}
	}

	// 设置四个选项的可点击状态，并可选重置其背景
	public void setAnswerClickableAndInitBack(boolean bool, boolean isInit) {
		if (isInit) {
			layout_word2_choice_a.setBackgroundResource(R.drawable.shape_word2_answer_normal);
			layout_word2_choice_b.setBackgroundResource(R.drawable.shape_word2_answer_normal);
			layout_word2_choice_c.setBackgroundResource(R.drawable.shape_word2_answer_normal);
			layout_word2_choice_d.setBackgroundResource(R.drawable.shape_word2_answer_normal);
		}
		layout_word2_choice_d.setClickable(bool);
		layout_word2_choice_c.setClickable(bool);
		layout_word2_choice_b.setClickable(bool);
		layout_word2_choice_a.setClickable(bool);
	}

	/**
	 * Highlights the tab of the active mode and draws the other as normal.
	 */
	public void initWordTypeView() {
		if (typeMode == TYPE_MODE_MEANING) {
			tv_word2_spell.setBackgroundResource(R.drawable.shape_word3_btn_normal);
			tv_word2_spell.setTextColor(Color.parseColor("#222222"));
			tv_word2_meaning.setBackgroundResource(R.drawable.shape_word3_btn_select);
			tv_word2_meaning.setTextColor(Color.parseColor("#ffffff"));
		} else {
			tv_word2_meaning.setBackgroundResource(R.drawable.shape_word3_btn_normal);
			tv_word2_meaning.setTextColor(Color.parseColor("#222222"));
			tv_word2_spell.setBackgroundResource(R.drawable.shape_word3_btn_select);
			tv_word2_spell.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	private void CheckDownloadState(String text) {
	}

	public void random3MeanStr() {
		list_answer.clear();
		// Leaves the previous choices on screen if there is no current word or no meaning list.
		if (currentWord == null || list_book == null || list_book.isEmpty())
			return;

		int range = list_book.size();
		// Keeps drawing random entries until it has three whose meaning differs from the answer
		// and which contains() does not find among those already picked. The loop only ends if
		// list_book holds at least three such entries.
		while (list_answer.size() < 3) {
			int result = (int) (Math.random() * range);
			WordData temp = list_book.get(result);
			if (!TextUtils.equals(temp.Mean, currentWord.Mean) && !list_answer.contains(temp)) {
				list_answer.add(temp);
			}
		}

		img_word2_check_A.setVisibility(View.GONE);
		img_word2_check_B.setVisibility(View.GONE);
		img_word2_check_C.setVisibility(View.GONE);
		img_word2_check_D.setVisibility(View.GONE);
		setAnswerClickableAndInitBack(true, true);

		// 正确答案随机放在四个选项之一
		int random = (int) (Math.random() * 4);

		switch (random) {
		case 0:
			tv_word2_A_mean_str.setText(currentWord.Mean);
			tv_word2_B_mean_str.setText(list_answer.get(0).Mean);
			tv_word2_C_mean_str.setText(list_answer.get(1).Mean);
			tv_word2_D_mean_str.setText(list_answer.get(2).Mean);
			break;
		case 1:
			tv_word2_A_mean_str.setText(list_answer.get(0).Mean);
			tv_word2_B_mean_str.setText(currentWord.Mean);
			tv_word2_C_mean_str.setText(list_answer.get(1).Mean);
			tv_word2_D_mean_str.setText(list_answer.get(2).Mean);
			break;
		case 2:
			tv_word2_A_mean_str.setText(list_answer.get(1).Mean);
			tv_word2_B_mean_str.setText(list_answer.get(0).Mean);
			tv_word2_C_mean_str.setText(currentWord.Mean);
			tv_word2_D_mean_str.setText(list_answer.get(2).Mean);
			break;
		case 3:
			tv_word2_A_mean_str.setText(list_answer.get(0).Mean);
			tv_word2_B_mean_str.setText(list_answer.get(1).Mean);
			tv_word2_C_mean_str.setText(list_answer.get(2).Mean);
			tv_word2_D_mean_str.setText(currentWord.Mean);
			break;
		}
	}

	private void postWavFile(File fileWAV, String wavFileName) {
	}

	public void startRecord() {
		if (activeSign && studying) {
			// The third argument grows by 800 per character of the spelling; a five-letter word
			// passes 4000.
			Recorder.startInstanceRecorder(activity, recordHandler, currentWord.Spelling.length() * 800);
		}
	}

	private void PlaySound() {
		if (currentWord != null) {
			// Playback runs on a worker thread, locked on the fragment as onDestroy and pauseStudy
			// are, so the player is not released or stopped while it is being set up. Audio is
			// played only if the word's file is already in mapMp3Url.
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (WordFragment3.this) {
						if (media != null && mapMp3Url.containsKey(currentWord.mp3)) {
							File f = mapMp3Url.get(currentWord.mp3);
							media.reset();
							try {
								media.setDataSource(f.getPath());
								media.prepare();
								media.start();
							} catch (IllegalStateException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}).start();

			// The sound animation starts on the calling thread even when no file is played. It is
			// stopped by the completion listener.
			img_word2_sound.setBackgroundResource(R.drawable.animator_word3_sound);
			anim = (AnimationDrawable) img_word2_sound.getBackground();
			anim.start();

		}
	}

	/**
	 * Fires on the Timer thread and hands the pick to mHandler; it takes the chosen word out of its
	 * list and leaves all view work to mHandler through WM_NEXT_WORD.
	 */
	private class MyTask extends TimerTask {
		/**
		 * Takes the first entry whose spelling differs from the current word, so the same word is
		 * not asked twice in a row. Returns false if the list is empty or holds only the current
		 * word.
		 */
		private boolean getWordFromList(List<WordData> list) {
			for (int i = 0; i < list.size(); i++) {
				WordData word = list.get(i);
				if (currentWord != null && word.Spelling.equals(currentWord.Spelling)) {
					continue;
				}
				list.remove(i);
				currentWord = word;
				mHandler.sendEmptyMessage(WM_NEXT_WORD);
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					pickWord();
				}
			});
		}

		private void pickWord() {
			// After a spelling error the current word stays and is shown again. Otherwise the
			// order is wrong words first, then untried words, and then a finished word, used only
			// while the other two lists still hold just the current word. When none of these gives
			// a word, the list is complete and the score is submitted.
			if (isSpellErr) {
				mHandler.sendEmptyMessage(WM_NEXT_WORD);
			} else {

				if (getWordFromList(list_false)) {
					return;
				}

				if (getWordFromList(list_unit)) {
					return;
				}

				if (list_false.size() > 0 || list_unit.size() > 0) {
					if (getWordFromList(list_finish)) {
						return;
					}
				}
				wordListCompleted();
			}
		}
	}

	private class DownloadTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread and only posts a message, so the load itself runs on the
			// main thread.
			mHandler.sendEmptyMessage(WM_LODE_WORD_LIST);
		}
	}

	private class PlayTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(WM_REPLAY_WORD);
		}
	}

	public class WordHeader {
		int StringPose;
		int StringSize;
		int WordCount;
	}

	/**
	 * Posting WM_UPDATE_UI rather than setting studying here keeps the change on the handler's
	 * thread.
	 */
	public void Resume() {
		Message msg = new Message();
		msg.what = WM_UPDATE_UI;
		mHandler.sendMessage(msg);
	}

	public void finish() {
		Log.e("word", "finish");
		activeSign = false;
		pauseStudy();
	}

	/**
	 * Stops playback under the player lock, then releases the shared recorder.
	 */
	public void pauseStudy() {
		studying = false;
		synchronized (this) {
			if (media != null) {
				media.stop();
			}
		}
		Recorder.releaseInstanceRecorder();
	}

	/**
	 * Restarts the drill and schedules a reload of the current book and content 1 ms later through
	 * DownloadTask.
	 */
	public void reset() {
		activeSign = true;
		studying = true;
		needLoad = true;
		isSpellErr = false;
		timer.schedule(new DownloadTask(), 1);
	}

	// 重新加载记忆模式的列表
	public void reLoad(Bundle mb) {
		activeSign = true;
		studying = true;
		needLoad = true;
		Message msg = new Message();
		msg.setData(mb);
		msg.what = WM_LODE_WORD_LIST_BOOK;
		mHandler.sendMessage(msg);
	}

	// 载入单词列表
	private void downloadWordList(long bookId, long contentId, int preUnit) {
		// Runs only once per reset or reLoad; repeated load requests are ignored until needLoad is
		// set again.
		if (!needLoad) {
			return;
		}
		needLoad = false;
		list_unit.clear();
		list_finish.clear();
		list_false.clear();
		// Empties the bars at once, without animation, while the request is in flight.
		updateProgress4Ex(true);
		initWordTypeView();
		// 服务器端获取单词列表
		App.getHttp("http://words.example/service/", new StringHandler() {
			@Override
			public void onJSONObject(JSONObject json) throws JSONException {
				if (!json.has("data")) {
					App.makeToast("获取单词信息错误。");
					Log.i("com.evvino", "获取单词信息错误。" + json.toString());
					return;
				}
				// Clears the lists again in the callback, in case words were added between the
				// request and the reply.
				list_unit.clear();
				list_finish.clear();
				list_false.clear();

				// An empty "data" array sends the raw reply and the mode to the parent as
				// MSG_START_WORD_SELECT_ACTIVITY instead of starting a drill.
				if (getJSONArray("data").length() <= 0) {
					Bundle b = new Bundle();
					b.putString("json", json.toString());
					b.putInt("(t)", typeMode);

					Message msg = new Message();
					msg.what = MSG_START_WORD_SELECT_ACTIVITY;
					msg.setData(b);

					hParentHandler.sendMessage(msg);

				} else {
					// Each word's audio download starts here. A word is not shown until its file
					// arrives, because WM_NEXT_WORD waits for it.
					WordData.getFormJSONArray(getJSONArray("data"), list_unit);
					for (WordData wd : list_unit) {
						downloadWordMp3(wd);
					}

					list_book.clear();
					// Each string in "means" becomes a meaning-only entry used as a wrong choice.
					for (int i = 0; i < getJSONArray("means").length(); i++) {
						String str = getJSONArray("means").getString(i);
						WordData w = new WordData();
						w.Spelling = "";
						w.Phonic = "";
						w.Mean = str;
						w.mp3 = "";
						list_book.add(w);
					}

					// Picks the first word straight away; the pick is handed to mHandler.
					timer.schedule(new MyTask(), 0);
					updateProgress4Ex(true);
				}
			}

			@Override
			public void onErr(String url) {
				Log.e("com.evvino", "获取单词信息错误 ------------Err Url=" + url);
			}
		}, "action", "get_book_word", "contentId", "" + contentId, "bookId", "" + bookId, "preUnit", "" + preUnit, "option", "" + typeMode);
	}

	public int getTypeMode() {
		return typeMode;
	}

	/**
	 * Stores files under a "words/" content folder, named after the last path segment of the URL.
	 * A failed download calls this method again with no limit or delay.
	 */
	private void downloadWordMp3(WordData wordData) {
		if (!mapMp3Url.containsKey(wordData.mp3)) {
			String pathDir = App.app.GetContentPath("words/");
			if (!new File(pathDir).exists()) {
				try {
					new File(pathDir).mkdirs();
				} catch (Exception e) {
				}
			}
			String path = App.app.GetContentPath("words/" + getFileNameWithSuffix(wordData.mp3));
			App.getHttpFile(wordData.mp3, new File(path), new StringHandler() {
				@Override
				public void onFileOK(String url, File file) {
					mapMp3Url.put(url, file);
				}

				@Override
				public void onErr(String url) {
					downloadWordMp3(wordData);
				}
			});
		}
	}

	private class FlashTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(WM_FLASH_WORD);
		}
	}

	// 获取带后缀的文件名
	public String getFileNameWithSuffix(String pathandFileName) {
		// Returns the text after the last "/"; for example, "a/b/c.mp3" gives "c.mp3". A string
		// with no slash gives null.
		int start = pathandFileName.lastIndexOf("/");

		if (start != -1) {
			return pathandFileName.substring(start + 1);
		} else {
			return null;
		}
	}

	private void keyPadUpperCase(boolean upperCase, TextView tv) {
		tv.setText(upperCase ? tv.getText().toString().toUpperCase() : tv.getText().toString().toLowerCase());
	}

	/**
	 * Changes every letter key's label to the chosen case and stores the state in the shift key's
	 * tag, which getKeyPadUpperCase reads back.
	 */
	private void keyPadUpperCases(boolean upperCase) {
		tv_key_pad_shift.setImageResource(upperCase ? R.drawable.button_shift_u : R.drawable.button_shift);
		tv_key_pad_shift.setTag(upperCase);
		keyPadUpperCase(upperCase, tv_key_pad_q);
		keyPadUpperCase(upperCase, tv_key_pad_w);
		keyPadUpperCase(upperCase, tv_key_pad_e);
		keyPadUpperCase(upperCase, tv_key_pad_r);
		keyPadUpperCase(upperCase, tv_key_pad_t);
		keyPadUpperCase(upperCase, tv_key_pad_y);
		keyPadUpperCase(upperCase, tv_key_pad_u);
		keyPadUpperCase(upperCase, tv_key_pad_i);
		keyPadUpperCase(upperCase, tv_key_pad_o);
		keyPadUpperCase(upperCase, tv_key_pad_p);
		keyPadUpperCase(upperCase, tv_key_pad_a);
		keyPadUpperCase(upperCase, tv_key_pad_s);
		keyPadUpperCase(upperCase, tv_key_pad_d);
		keyPadUpperCase(upperCase, tv_key_pad_f);
		keyPadUpperCase(upperCase, tv_key_pad_g);
		keyPadUpperCase(upperCase, tv_key_pad_h);
		keyPadUpperCase(upperCase, tv_key_pad_j);
		keyPadUpperCase(upperCase, tv_key_pad_k);
		keyPadUpperCase(upperCase, tv_key_pad_l);
		keyPadUpperCase(upperCase, tv_key_pad_z);
		keyPadUpperCase(upperCase, tv_key_pad_x);
		keyPadUpperCase(upperCase, tv_key_pad_c);
		keyPadUpperCase(upperCase, tv_key_pad_v);
		keyPadUpperCase(upperCase, tv_key_pad_b);
		keyPadUpperCase(upperCase, tv_key_pad_n);
		keyPadUpperCase(upperCase, tv_key_pad_m);
	}

	private boolean getKeyPadUpperCase() {
		// A missing tag counts as lower case.
		return tv_key_pad_shift.getTag() == null ? false : ((Boolean) tv_key_pad_shift.getTag()).booleanValue();
	}

}
