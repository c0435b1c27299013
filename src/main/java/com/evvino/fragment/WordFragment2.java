/*
 * Runs a vocabulary drill for the current book: it makes sure the book's word file is on disk,
 * offering a download when it is missing, then parses that file on a background thread into a
 * per-unit list and a whole-book list. It then serves one word at a time in either spelling mode
 * (type the word shown by its meaning) or meaning mode (pick the meaning from four choices).
 * mHandler is the hub between threads: the parse thread posts WM_ENCODE_OK, which schedules
 * InitDataTask on the Timer; that task fills the three order queues and posts 777, which runs
 * MyTask to pick currentWord and post WM_NEXT_WORD so the UI shows it. Each answer updates ex_done
 * and ex_correct, redraws the circular progress, and schedules MyTask again two seconds later.
 * onDestroy stops the Timer, drops pending messages and releases the MediaPlayer.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.download.FileLoaderManager;
import com.android.pc.ioc.download.FileResultEntity;
import com.android.pc.ioc.event.EventBus;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.lsp.LSP_ReadingStream;
import com.evvino.ui.CircleProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public class WordFragment2 extends BaseFragment {

	/**
	 * Message codes for mHandler; WM_ENCODE_OK is posted by the parse thread, and WM_NEXT_WORD by
	 * MyTask and by the mode switches in clicks().
	 */
	public static final int WM_ENCODE_OK = 1;
	public static final int WM_ENCODE_ERROR = 2;
	public static final int WM_UPDATE_UI = 3;
	public static final int WM_NEXT_WORD = 4;

	@InjectView
	RelativeLayout layout_word2_mode_spell, layout_word2_mode_click, layout_word2_playword, layout_word2_choice_a, layout_word2_choice_b, layout_word2_choice_c, layout_word2_choice_d;

	@InjectView
	TextView tv_word2_spell, tv_word2_meaning;// 背单词，释义默写
	@InjectView
	TextView tv_word2_unit, tv_word2_book;// 本单元，全部单词
	@InjectView
	TextView tv_word2_randomorder, tv_word2_spellorder, tv_word2_bookorder;// 随机，字母，课本序列

	@InjectView
	TextView tv_word2_spellstr, tv_word2_phonicstr, tv_word2_meanstr, tv_word2_answer_spell;// 描述单词
	@InjectView
	ImageView img_word2_sound, img_word2_check_spell;// 发音图标，拼写对错
	@InjectView
	EditText edit_word2;// 单词输入框
	@InjectView
	Button btn_word2_ok;// 单词确定按钮
	@InjectView
	CircleProgressView circleProgressView_word2;// 进度条

	@InjectView
	TextView tv_word2_A_meanstr, tv_word2_B_meanstr, tv_word2_C_meanstr, tv_word2_D_meanstr;// 四个单词释义
	@InjectView
	ImageView img_word2_check_A, img_word2_check_B, img_word2_check_C, img_word2_check_D;// 四个对错标记

	/**
	 * Frame animation of the sound icon, started by PlaySound(); the player's completion listener
	 * stops it and sets it back to null.
	 */
	private AnimationDrawable anim;
	/**
	 * Word being asked right now; MyTask sets it on the Timer thread, while the handler and click
	 * cases read it; it stays null until the first MyTask run, which is why the mode switches
	 * check it.
	 */
	private WordData currentWord;
	/**
	 * Source lists: list_unit holds words whose ContentID equals the current content ID, and
	 * list_book holds every parsed word, including those also in list_unit.
	 */
	private List<WordData> list_unit = new ArrayList<WordData>();
	private List<WordData> list_book = new ArrayList<WordData>();
	/**
	 * Consumable queues copied from one source list; MyTask removes one word per question and
	 * refills the queue from the source once it is empty.
	 */
	private List<WordData> list_randomorder = new ArrayList<WordData>();
	private List<WordData> list_spellorder = new ArrayList<WordData>();
	private List<WordData> list_bookorder = new ArrayList<WordData>();
	/**
	 * The three wrong choices for the current question in meaning mode, rebuilt by
	 * random3MeanStr().
	 */
	private List<WordData> list_answer = new ArrayList<WordData>();

	/**
	 * String table read from the word file; each word record stores indices into it for spelling,
	 * phonetic and meaning.
	 */
	String[] wordStrings = null;
	/**
	 * One player reused for every pronunciation; PlaySound() calls reset() before loading a new
	 * source.
	 */
	MediaPlayer media = new MediaPlayer();

	private final int TYPE_MODE_SPELL = 1;// 背单词
	private final int TYPE_MODE_MEANING = 2;// 默写
	private int TYPE_MODE = TYPE_MODE_SPELL;

	private final int TYPE_CONTENT_UNIT = 1;// 本单元
	private final int TYPE_CONTENT_BOOK = 2;// 全部单词
	private int TYPE_CONTENT = TYPE_CONTENT_UNIT;

	private final int TYPE_ORDER_NORMAL = 1;// 课本顺序
	private final int TYPE_ORDER_RANDOM = 2;// 随机
	private final int TYPE_ORDER_SPELL = 3;// 字母顺序
	private int TYPE_ORDER = TYPE_ORDER_RANDOM;

	/**
	 * Answer counters behind the progress ring; in this class they only ever increase.
	 */
	private int ex_done = 0;
	private int ex_correct = 0;

	Handler hParentHandler;
	/**
	 * Runs InitDataTask and MyTask on its own background thread; those tasks hand their results to
	 * the UI only through mHandler.
	 */
	private Timer timer = new Timer();

	/**
	 * Kept as a field so the confirm button's listener can cancel the same dialog.
	 */
	AlertDialog alertDialog;

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WM_ENCODE_OK:
				// The list building happens on the Timer thread, 200 ms after parsing reports
				// success.
				timer.schedule(new InitDataTask(), 200);
				break;
			case WM_NEXT_WORD:
				// Spelling mode shows the meaning as the prompt, hides the earlier verdict and
				// clears and re-enables the input for a fresh attempt.
				if (TYPE_MODE == TYPE_MODE_SPELL) {
					tv_word2_spellstr.setText("");
					tv_word2_phonicstr.setText("");
					tv_word2_meanstr.setText(currentWord.Mean);
					tv_word2_answer_spell.setVisibility(View.GONE);
					tv_word2_answer_spell.setText("");
					img_word2_check_spell.setVisibility(View.GONE);
					btn_word2_ok.setVisibility(View.VISIBLE);
					// Restores the normal text colour, since a wrong answer turns the input red.
					edit_word2.setTextColor(Color.parseColor("#1a1a1a"));
					edit_word2.setClickable(true);
					edit_word2.setText("");
				} else if (TYPE_MODE == TYPE_MODE_MEANING) {
					tv_word2_spellstr.setText(currentWord.Spelling);
					tv_word2_phonicstr.setText(currentWord.Phonic);
					tv_word2_meanstr.setText("");
				}
				// Runs in both modes, so the four choices are ready if the user switches to
				// meaning mode mid-question.
				random3MeanStr();
				break;
			// Posted by InitDataTask once the queues are built; MyTask runs at once to serve the
			// first word.
			case 777:
				timer.schedule(new MyTask(), 0);
				break;
			// Posted by the parse thread when the current unit has no words: the unit tab is
			// hidden and the range becomes the whole book. It is sent before WM_ENCODE_OK through
			// the same handler, so InitDataTask already sees TYPE_CONTENT_BOOK.
			case 444:
				tv_word2_unit.setVisibility(View.GONE);
				initWordRangeView();
				tv_word2_book.setBackgroundResource(R.drawable.shape_word2_type_select);
				tv_word2_book.setTextColor(Color.parseColor("#fe6700"));
				TYPE_CONTENT = TYPE_CONTENT_BOOK;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The fragment has only this constructor, so the framework cannot re-create it by itself; the
	 * lint check is silenced on the class for that reason.
	 */
	public WordFragment2(Handler handler) {
		hParentHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.fragment_word2, container, false);
		// Binds the @InjectView fields and the @InjectMethod click listener to the inflated views.
		Handler_Inject.injectFragment(this, rootView);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The Timer is cancelled first so no task can post again; pending messages are then
		// dropped and the player is released.
		timer.cancel();
		mHandler.removeCallbacksAndMessages(null);
		media.release();
	}

	@InjectInit
	private void init() {
		// Either opens the download dialog or goes straight to EncodeWordFile(); the word lists
		// stay empty until one of those paths finishes.
		CheckDownloadState("检查到您还没下载单词库，是否立即下载");
		// 字体文件
		Typeface type = Typeface.createFromAsset(activity.getAssets(), "font/kingsoft_phonetic_ue.ttf");
		tv_word2_phonicstr.setTypeface(type);

		Typeface type2 = Typeface.createFromAsset(activity.getAssets(), "font/consolai.ttf");
		tv_word2_spellstr.setTypeface(type2);

		// 设置播放音乐
		media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

				if (anim != null) {
					anim.stop();
					anim = null;
				}

				// Puts back the still icon that PlaySound() swapped for the animation.
				img_word2_sound.setBackgroundResource(R.drawable.img_word2_sound_normal);
			}
		});
	}

	@InjectMethod({

	@InjectListener(ids = { R.id.layout_word2_root, R.id.tv_word2_spell, R.id.tv_word2_meaning, R.id.tv_word2_unit, R.id.tv_word2_book, R.id.tv_word2_randomorder, R.id.tv_word2_spellorder, R.id.tv_word2_bookorder, R.id.layout_word2_playword, R.id.layout_word2_choice_a, R.id.layout_word2_choice_b, R.id.layout_word2_choice_c, R.id.layout_word2_choice_d, R.id.btn_word2_ok }, listeners = OnClick.class) })
	public void clicks(View view) {
		// One handler serves every listed view ID and dispatches on the clicked ID.
		switch (view.getId()) {
		case R.id.layout_word2_root:
			// Tapping the background hides the soft keyboard.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			break;
		case R.id.tv_word2_spell:
			// A mode switch keeps the same word and only redraws it through WM_NEXT_WORD; nothing
			// happens if the mode is already selected.
			if (TYPE_MODE != TYPE_MODE_SPELL) {
				TYPE_MODE = TYPE_MODE_SPELL;
				// 刷新
				if (currentWord != null) {
					android.os.Message msg = new android.os.Message();
					msg.what = WM_NEXT_WORD;
					mHandler.sendMessage(msg);
				}
				// 刷新模式
				layout_word2_mode_click.setVisibility(View.GONE);
				layout_word2_mode_spell.setVisibility(View.VISIBLE);
				// 刷新反选
				initWordTypeView();
				tv_word2_spell.setBackgroundResource(R.drawable.shape_word2_type_select);
				tv_word2_spell.setTextColor(Color.parseColor("#fe6700"));
			}
			break;
		case R.id.tv_word2_meaning:
			if (TYPE_MODE != TYPE_MODE_MEANING) {
				TYPE_MODE = TYPE_MODE_MEANING;
				// 刷新
				if (currentWord != null) {
					android.os.Message msg = new android.os.Message();
					msg.what = WM_NEXT_WORD;
					mHandler.sendMessage(msg);
				}
				// 刷新模式
				layout_word2_mode_spell.setVisibility(View.GONE);
				layout_word2_mode_click.setVisibility(View.VISIBLE);
				// 刷新反选
				initWordTypeView();
				tv_word2_meaning.setBackgroundResource(R.drawable.shape_word2_type_select);
				tv_word2_meaning.setTextColor(Color.parseColor("#fe6700"));
			}
			break;
		case R.id.tv_word2_unit:
			// Changing the range rebuilds all three queues from the new source list, so the next
			// MyTask draws from it; the word on screen stays until it is answered.
			if (TYPE_CONTENT != TYPE_CONTENT_UNIT) {
				TYPE_CONTENT = TYPE_CONTENT_UNIT;
				// 刷新反选
				initWordRangeView();
				initRandomOrder(TYPE_CONTENT);
				initSpellOrder(TYPE_CONTENT);
				initBookOrder(TYPE_CONTENT);
				tv_word2_unit.setBackgroundResource(R.drawable.shape_word2_type_select);
				tv_word2_unit.setTextColor(Color.parseColor("#fe6700"));
			}
			break;
		case R.id.tv_word2_book:
			if (TYPE_CONTENT != TYPE_CONTENT_BOOK) {
				TYPE_CONTENT = TYPE_CONTENT_BOOK;
				// 刷新反选
				initWordRangeView();
				initRandomOrder(TYPE_CONTENT);
				initSpellOrder(TYPE_CONTENT);
				initBookOrder(TYPE_CONTENT);
				tv_word2_book.setBackgroundResource(R.drawable.shape_word2_type_select);
				tv_word2_book.setTextColor(Color.parseColor("#fe6700"));
			}
			break;
		case R.id.tv_word2_randomorder:
			if (TYPE_ORDER != TYPE_ORDER_RANDOM) {
				TYPE_ORDER = TYPE_ORDER_RANDOM;
				// 刷新反选
				initWordOrderView();
				tv_word2_randomorder.setBackgroundResource(R.drawable.shape_word2_type_select);
				tv_word2_randomorder.setTextColor(Color.parseColor("#fe6700"));
			}
			break;
		case R.id.tv_word2_spellorder:
			// Sorts whatever is left in the spelling queue right away, so a partly used queue is
			// also in alphabetical order.
			if (TYPE_ORDER != TYPE_ORDER_SPELL) {
				TYPE_ORDER = TYPE_ORDER_SPELL;
				// 按字母排序
				sortList_spellorder();
				// 刷新反选
				initWordOrderView();
				tv_word2_spellorder.setBackgroundResource(R.drawable.shape_word2_type_select);
				tv_word2_spellorder.setTextColor(Color.parseColor("#fe6700"));
			}
			break;
		case R.id.tv_word2_bookorder:
			// list_bookorder is never reordered, so switching the order only changes which queue
			// MyTask reads.
			if (TYPE_ORDER != TYPE_ORDER_NORMAL) {
				TYPE_ORDER = TYPE_ORDER_NORMAL;
				// 刷新反选
				initWordOrderView();
				tv_word2_bookorder.setBackgroundResource(R.drawable.shape_word2_type_select);
				tv_word2_bookorder.setTextColor(Color.parseColor("#fe6700"));
			}
			break;
		case R.id.layout_word2_playword:
			// Plays the current word's recording, if one has been chosen.
			PlaySound();
			break;
		case R.id.layout_word2_choice_a:
			// A right choice counts as correct and turns that row green; a wrong one gets the
			// error mark and findCorrectAnswer() reveals the right row.
			if (tv_word2_A_meanstr.getText().equals(currentWord.Mean)) {
				ex_correct++;
				img_word2_check_A.setBackgroundResource(R.drawable.img_word2_correct);
				layout_word2_choice_a.setBackgroundResource(R.drawable.shape_word2_answer_correct);
			} else {
				img_word2_check_A.setBackgroundResource(R.drawable.img_word2_error);
				findCorrectAnswer();

			}
			ex_done++;
			updateProgress4Ex();
			img_word2_check_A.setVisibility(View.VISIBLE);
			// Locks all four rows but keeps their colours, so the verdict stays visible for the
			// two seconds before MyTask serves the next word.
			setAnswerClickableAndInitBack(false, false);
			timer.schedule(new MyTask(), 2000);
			break;
		case R.id.layout_word2_choice_b:
			if (tv_word2_B_meanstr.getText().equals(currentWord.Mean)) {
				ex_correct++;
				img_word2_check_B.setBackgroundResource(R.drawable.img_word2_correct);
				layout_word2_choice_b.setBackgroundResource(R.drawable.shape_word2_answer_correct);
			} else {
				img_word2_check_B.setBackgroundResource(R.drawable.img_word2_error);
				findCorrectAnswer();
			}
			ex_done++;
			updateProgress4Ex();
			img_word2_check_B.setVisibility(View.VISIBLE);
			setAnswerClickableAndInitBack(false, false);
			timer.schedule(new MyTask(), 2000);
			break;
		case R.id.layout_word2_choice_c:
			if (tv_word2_C_meanstr.getText().equals(currentWord.Mean)) {
				ex_correct++;
				img_word2_check_C.setBackgroundResource(R.drawable.img_word2_correct);
				layout_word2_choice_c.setBackgroundResource(R.drawable.shape_word2_answer_correct);
			} else {
				img_word2_check_C.setBackgroundResource(R.drawable.img_word2_error);
				findCorrectAnswer();
			}
			ex_done++;
			updateProgress4Ex();
			img_word2_check_C.setVisibility(View.VISIBLE);
			setAnswerClickableAndInitBack(false, false);
			timer.schedule(new MyTask(), 2000);
			break;
		case R.id.layout_word2_choice_d:
			if (tv_word2_D_meanstr.getText().equals(currentWord.Mean)) {
				ex_correct++;
				img_word2_check_D.setBackgroundResource(R.drawable.img_word2_correct);
				layout_word2_choice_d.setBackgroundResource(R.drawable.shape_word2_answer_correct);
			} else {
				img_word2_check_D.setBackgroundResource(R.drawable.img_word2_error);
				findCorrectAnswer();
			}
			ex_done++;
			updateProgress4Ex();
			img_word2_check_D.setVisibility(View.VISIBLE);
			setAnswerClickableAndInitBack(false, false);
			timer.schedule(new MyTask(), 2000);
			break;
		case R.id.btn_word2_ok:
			// Empty input is ignored; otherwise the button is hidden and the field locked until
			// WM_NEXT_WORD resets them.
			if (!TextUtils.isEmpty(edit_word2.getText().toString())) {
				btn_word2_ok.setVisibility(View.GONE);

				edit_word2.setClickable(false);
				edit_word2.clearFocus();

				// Exact, case-sensitive comparison, so "Apple" does not match "apple"; a miss
				// shows the right spelling under the red input.
				if (edit_word2.getText().toString().equals(currentWord.Spelling)) {
					ex_correct++;
					img_word2_check_spell.setBackgroundResource(R.drawable.img_word2_correct);
				} else {
					tv_word2_answer_spell.setText(currentWord.Spelling);
					tv_word2_answer_spell.setVisibility(View.VISIBLE);
					edit_word2.setTextColor(Color.parseColor("#f21700"));
					img_word2_check_spell.setBackgroundResource(R.drawable.img_word2_error);
				}
				ex_done++;
				updateProgress4Ex();

				// Schedules the next word two seconds ahead, the same delay used in meaning mode.
				timer.schedule(new MyTask(), 2000);
				img_word2_check_spell.setVisibility(View.VISIBLE);
			}

			break;
		default:
			break;
		}

	}

	private void updateProgress4Ex() {
		// Guards the 0/0 case; otherwise the percent is truncated, so 3 of 4 gives 75 and 2 of 3
		// gives 66.
		if (ex_done == 0) {
			circleProgressView_word2.updateProgress(0);
		} else {
			float rate = (float) ex_correct / (float) ex_done;
			circleProgressView_word2.updateProgress((int) (100 * rate));
		}
	}

	public void findCorrectAnswer() {
		// Marks every row whose text equals the meaning; random3MeanStr() only picks wrong choices
		// with a different meaning, so exactly one row is lit.
		if (tv_word2_D_meanstr.getText().equals(currentWord.Mean)) {
			img_word2_check_D.setBackgroundResource(R.drawable.img_word2_correct);
			layout_word2_choice_d.setBackgroundResource(R.drawable.shape_word2_answer_correct);
			img_word2_check_D.setVisibility(View.VISIBLE);
		}

		if (tv_word2_C_meanstr.getText().equals(currentWord.Mean)) {
			img_word2_check_C.setBackgroundResource(R.drawable.img_word2_correct);
			layout_word2_choice_c.setBackgroundResource(R.drawable.shape_word2_answer_correct);
			img_word2_check_C.setVisibility(View.VISIBLE);
		}

		if (tv_word2_B_meanstr.getText().equals(currentWord.Mean)) {
			img_word2_check_B.setBackgroundResource(R.drawable.img_word2_correct);
			img_word2_check_B.setVisibility(View.VISIBLE);
			layout_word2_choice_b.setBackgroundResource(R.drawable.shape_word2_answer_correct);
		}

		if (tv_word2_A_meanstr.getText().equals(currentWord.Mean)) {
			img_word2_check_A.setBackgroundResource(R.drawable.img_word2_correct);
			img_word2_check_A.setVisibility(View.VISIBLE);
			layout_word2_choice_a.setBackgroundResource(R.drawable.shape_word2_answer_correct);
		}

	}

	public void setAnswerClickableAndInitBack(boolean clickable, boolean init) {
		// Called with (true, true) when a new question is shown and with (false, false) after an
		// answer, which keeps the result colours.
		if (init) {
			layout_word2_choice_a.setBackgroundResource(R.drawable.shape_word2_answer_normal);
			layout_word2_choice_b.setBackgroundResource(R.drawable.shape_word2_answer_normal);
			layout_word2_choice_c.setBackgroundResource(R.drawable.shape_word2_answer_normal);
			layout_word2_choice_d.setBackgroundResource(R.drawable.shape_word2_answer_normal);
		}
		layout_word2_choice_d.setClickable(clickable);
		layout_word2_choice_c.setClickable(clickable);
		layout_word2_choice_b.setClickable(clickable);
		layout_word2_choice_a.setClickable(clickable);
	}

	/**
	 * 单词模式
	 */
	public void initWordTypeView() {
		// Resets both mode tabs to the plain look; callers then highlight the selected one.
		tv_word2_spell.setBackground(null);
		tv_word2_meaning.setBackground(null);
		tv_word2_spell.setTextColor(Color.parseColor("#666666"));
		tv_word2_meaning.setTextColor(Color.parseColor("#666666"));
	}

	public void initWordRangeView() {
		// Resets both range tabs; callers, including the 444 message, then highlight the active
		// one.
		tv_word2_unit.setBackground(null);
		tv_word2_book.setBackground(null);
		tv_word2_unit.setTextColor(Color.parseColor("#666666"));
		tv_word2_book.setTextColor(Color.parseColor("#666666"));

	}

	public void initWordOrderView() {
		// Resets the three order tabs before the chosen one is highlighted.
		tv_word2_randomorder.setBackground(null);
		tv_word2_spellorder.setBackground(null);
		tv_word2_bookorder.setBackground(null);
		tv_word2_randomorder.setTextColor(Color.parseColor("#666666"));
		tv_word2_spellorder.setTextColor(Color.parseColor("#666666"));
		tv_word2_bookorder.setTextColor(Color.parseColor("#666666"));
	}

	private void CheckDownloadState(String title) {
		// The file name comes from the book ID padded to four digits, so book 7 gives
		// "Word0007.100e"; the same pattern is used in EncodeWordFile() and PlaySound().
		String fileName = String.format("Word%04d.100e", App.app.getCurrentBookID());
		final String currentpath = App.app.GetContentPath(fileName);
		final String downloadpath = "http://wordfiles.example/ForProduct/WordFile/" + fileName;

		File file = new File(currentpath);
		if (!file.exists()) {
			// The custom layout is set after show(), once the dialog's window exists.
			alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alert_tip);

			TextView labelTip = (TextView) window.findViewById(R.id.label_tip);
			labelTip.setText(title);

			Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
			btnCancel.setText("否");
			// The cancel button is hidden, so the dialog offers only the confirm choice.
			btnCancel.setVisibility(View.GONE);
			Button btnOk = (Button) window.findViewById(R.id.btn_ok);
			btnOk.setText("是");

			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					alertDialog.cancel();
					// 开始下载
					EventBus eventBus = EventBus.getDefault();
					// Registering just before the download starts makes its status events reach
					// onEventMainThread().
					eventBus.register(WordFragment2.this);
					FileLoaderManager.download(downloadpath, currentpath);
				}
			});

		} else {
			EncodeWordFile();
		}

	}

	// 接收下载状态
	public void onEventMainThread(FileResultEntity entity) {
		// Other statuses are ignored and the subscription stays, so later events still arrive;
		// both outcomes unregister, and the retry path registers again only when the user
		// confirms.
		if (entity.getStatus() == 3) {
			// 下载完成
			EventBus eventBus = EventBus.getDefault();
			eventBus.unregister(this);
			EncodeWordFile();
		} else if (entity.getStatus() == 2) {
			// 下载失败
			EventBus eventBus = EventBus.getDefault();
			eventBus.unregister(this);
			CheckDownloadState("下载失败，是否重试");
		}
	}

	public void EncodeWordFile() {
		// Parses on a new thread because it reads the whole file. The layout is three header ints
		// (word count, string-table offset, string-table size), then seven ints per word.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 读文件头
				String fileName = String.format("Word%04d.100e", App.app.getCurrentBookID());
				LSP_ReadingStream stream = new LSP_ReadingStream(getActivity(), fileName, "r");
				WordHeader header = new WordHeader();
				header.WordCount = stream.ReadInteger();
				header.StringPose = stream.ReadInteger();
				header.StringSize = stream.ReadInteger();
				// 读字符串表
				stream.seek(header.StringPose);
				wordStrings = stream.ReadStringList(header.StringSize);
				// 读所有单词信息
				stream.seek(12);
				for (int i = 0; i < header.WordCount; i++) {
					WordData wordData = new WordData();
					wordData.WordID = stream.ReadInteger();
					wordData.ContentID = stream.ReadInteger();
					int SpellingID = stream.ReadInteger();
					int PhonicID = stream.ReadInteger();
					int MeanID = stream.ReadInteger();
					wordData.AudioStart = stream.ReadInteger();
					wordData.AudioLength = stream.ReadInteger();
					// A record with any out-of-range string index is skipped, but its seven ints
					// were already read, so the next record stays aligned.
					if (!isWordStringIndex(SpellingID) || !isWordStringIndex(PhonicID) || !isWordStringIndex(MeanID)) {
						continue;
					}
					wordData.Spelling = wordStrings[SpellingID];
					wordData.Phonic = wordStrings[PhonicID];
					wordData.Mean = wordStrings[MeanID];
					// 把单词信息添加进列表
					if (wordData.ContentID == App.app.getCurrentContentID()) {
						list_unit.add(wordData);
					}
					list_book.add(wordData);
				}

				stream.close();

				// An empty unit leads to the 444 message, which moves the range to the whole book
				// before the lists are built.
				if (list_unit.size() == 0) {
					android.os.Message msg = new android.os.Message();
					msg.what = 444;
					mHandler.sendMessage(msg);
				}

				android.os.Message msg = new android.os.Message();
				msg.what = WM_ENCODE_OK;
				mHandler.sendMessage(msg);
			}
		});
		thread.start();
	}

	private boolean isWordStringIndex(int id) {
		// Valid only when the table was loaded and 0 <= id < length.
		return wordStrings != null && id >= 0 && id < wordStrings.length;
	}

	public void initRandomOrder(int TYPE_CONTENT) {
		// When the chosen source list is empty the queue is left as it was, not cleared.
		if (TYPE_CONTENT == TYPE_CONTENT_BOOK) {
			if (list_book != null && list_book.size() > 0) {
				list_randomorder.clear();
				list_randomorder.addAll(list_book);
			}
		} else if (TYPE_CONTENT == TYPE_CONTENT_UNIT) {
			if (list_unit != null && list_unit.size() > 0) {
				list_randomorder.clear();
				list_randomorder.addAll(list_unit);
			}
		}
	}

	public void initSpellOrder(int TYPE_CONTENT) {
		if (TYPE_CONTENT == TYPE_CONTENT_BOOK) {
			if (list_book != null && list_book.size() > 0) {
				list_spellorder.clear();
				list_spellorder.addAll(list_book);
			}
		} else if (TYPE_CONTENT == TYPE_CONTENT_UNIT) {
			if (list_unit != null && list_unit.size() > 0) {
				list_spellorder.clear();
				list_spellorder.addAll(list_unit);
			}
		}
		// Sorted after every refill so the spelling queue always starts in alphabetical order.
		sortList_spellorder();
	}

	public void initBookOrder(int TYPE_CONTENT) {
		if (TYPE_CONTENT == TYPE_CONTENT_BOOK) {
			if (list_book != null && list_book.size() > 0) {
				list_bookorder.clear();
				list_bookorder.addAll(list_book);
			}
		} else if (TYPE_CONTENT == TYPE_CONTENT_UNIT) {
			if (list_unit != null && list_unit.size() > 0) {
				list_bookorder.clear();
				list_bookorder.addAll(list_unit);
			}
		}
	}

	public void sortList_spellorder() {
		// String.compareTo orders by UTF-16 code, so capitals sort before lowercase and "Zoo"
		// comes before "apple".
		Collections.sort(list_spellorder, new Comparator<WordData>() {

			@Override
			public int compare(WordData lhs, WordData rhs) {
				return lhs.Spelling.compareTo(rhs.Spelling);
			}

		});
	}

	public void random3MeanStr() {
		list_answer.clear();
		// Draws at random from the whole book until it has three words whose meaning differs from
		// the current one; contains() compares by identity because WordData keeps Object.equals,
		// so one entry is never picked twice.
		if (currentWord != null && list_book != null && !list_book.isEmpty()) {
			int range = list_book.size();
			while (list_answer.size() < 3) {
				int result = (int) (Math.random() * range);
				WordData temp = list_book.get(result);
				if (!TextUtils.equals(temp.Mean, currentWord.Mean)) {
					if (!list_answer.contains(temp)) {
						list_answer.add(temp);
					}
				}
			}

			// Hides the old marks, then unlocks the rows and restores their normal backgrounds.
			img_word2_check_A.setVisibility(View.GONE);
			img_word2_check_B.setVisibility(View.GONE);
			img_word2_check_C.setVisibility(View.GONE);
			img_word2_check_D.setVisibility(View.GONE);

			setAnswerClickableAndInitBack(true, true);
			// 释义随机
			int index = (int) (Math.random() * 4);
			switch (index) {
			case 0:
				tv_word2_A_meanstr.setText(currentWord.Mean);
				tv_word2_B_meanstr.setText(list_answer.get(0).Mean);
				tv_word2_C_meanstr.setText(list_answer.get(1).Mean);
				tv_word2_D_meanstr.setText(list_answer.get(2).Mean);
				break;
			case 1:
				tv_word2_A_meanstr.setText(list_answer.get(0).Mean);
				tv_word2_B_meanstr.setText(currentWord.Mean);
				tv_word2_C_meanstr.setText(list_answer.get(1).Mean);
				tv_word2_D_meanstr.setText(list_answer.get(2).Mean);
				break;
			case 2:
				tv_word2_A_meanstr.setText(list_answer.get(1).Mean);
				tv_word2_B_meanstr.setText(list_answer.get(0).Mean);
				tv_word2_C_meanstr.setText(currentWord.Mean);
				tv_word2_D_meanstr.setText(list_answer.get(2).Mean);
				break;
			case 3:
				tv_word2_A_meanstr.setText(list_answer.get(0).Mean);
				tv_word2_B_meanstr.setText(list_answer.get(1).Mean);
				tv_word2_C_meanstr.setText(list_answer.get(2).Mean);
				tv_word2_D_meanstr.setText(currentWord.Mean);
				break;
			default:
				break;
			}

		}

	}

	private void PlaySound() {
		// The recording lives inside the word file at AudioStart, AudioLength bytes long; it is
		// copied to tmp.mp3 in the files directory and played from there. The icon animation
		// starts on the UI thread right away.
		if (currentWord != null) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Takes its own copy of currentWord, since MyTask may replace the field while
					// this thread runs.
					WordData word = currentWord;
					if (word == null) {
						return;
					}
					String fileName = String.format("Word%04d.100e", App.app.getCurrentBookID());
					long fileLength = new File(App.app.GetContentPath(fileName)).length();
					// The sum is done in long so it cannot overflow; for example, 2,000,000,000
					// plus 500,000,000 passes the int range but still compares correctly with the
					// file length.
					if (word.AudioStart < 0 || word.AudioLength < 0 || (long) word.AudioStart + (long) word.AudioLength > fileLength) {
						return;
					}
					LSP_ReadingStream stream = new LSP_ReadingStream(App.app, fileName, "r");
					stream.seek(word.AudioStart);
					byte[] buffer = new byte[word.AudioLength];
					int readSize = stream.ReadBytes(buffer, word.AudioLength);
					// A short read plays nothing, and the stream is still closed.
					if (readSize == word.AudioLength) {
						String strMp3Path = App.app.getFilesDir().getAbsolutePath() + "/" + "tmp.mp3";
						try {
							FileOutputStream fout = new FileOutputStream(strMp3Path);
							fout.write(buffer);
							fout.close();
							// reset() brings the reused player back to idle so setDataSource() is
							// allowed again.
							media.reset();
							try {
								media.setDataSource(strMp3Path);
								media.prepare();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							media.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					stream.close();
				}
			});
			thread.start();
			img_word2_sound.setBackgroundResource(R.drawable.animator_word2_sound);
			anim = (AnimationDrawable) img_word2_sound.getBackground();
			anim.start();
		}
	}

	public void Resume() {
		// Posts WM_UPDATE_UI to mHandler, which has no case for it and takes the default branch.
		android.os.Message msg = new android.os.Message();
		msg.what = WordFragment2.WM_UPDATE_UI;
		mHandler.sendMessage(msg);
	}

	/**
	 * The three header ints, in file order.
	 */
	public class WordHeader {
		int WordCount;
		int StringPose;
		int StringSize;
	}

	/**
	 * One parsed word record: IDs, the three resolved strings and the audio slice within the word
	 * file.
	 */
	public class WordData implements Comparator<WordData> {
		int WordID;
		int ContentID;
		String Spelling;
		String Phonic;
		String Mean;
		int AudioStart;
		int AudioLength;
		String sortKey;// 辅助排序

		@Override
		public int compare(WordData lhs, WordData rhs) {
			return lhs.sortKey.compareTo(rhs.sortKey);
		}
	}

	private class MyTask extends TimerTask {

		@Override
		public void run() {
			// Chooses the next word by the current order: book and spelling order take the head,
			// random order removes a random index; a queue that is empty is refilled first from
			// the current range.
			if (TYPE_ORDER == TYPE_ORDER_NORMAL) {
				if (list_bookorder != null) {
					if (list_bookorder.size() > 0) {
						WordData word = list_bookorder.remove(0);
						currentWord = word;
					} else {
						initBookOrder(TYPE_CONTENT);

						WordData word = list_bookorder.remove(0);
						currentWord = word;
					}
				}
			} else if (TYPE_ORDER == TYPE_ORDER_RANDOM) {
				if (list_randomorder != null) {
					if (list_randomorder.size() == 0) {
						initRandomOrder(TYPE_CONTENT);

						int size = list_randomorder.size();
						// Uniform pick over the remaining words; with 5 left and Math.random() at
						// 0.63, index (int)(3.15) = 3 is taken.
						int randomIndex = (int) (Math.random() * size);
						WordData word = list_randomorder.remove(randomIndex);
						currentWord = word;
					} else {
						int size = list_randomorder.size();
						int randomIndex = (int) (Math.random() * size);
						WordData word = list_randomorder.remove(randomIndex);
						currentWord = word;
					}
				}

			} else if (TYPE_ORDER == TYPE_ORDER_SPELL) {
				if (list_spellorder != null) {
					if (list_spellorder.size() == 0) {
						initSpellOrder(TYPE_CONTENT);

						WordData word = list_spellorder.remove(0);
						currentWord = word;
					} else {
						WordData word = list_spellorder.remove(0);
						currentWord = word;
					}
				}

			}
			// Posted in every branch, so the handler redraws the screen for the new currentWord.
			android.os.Message msg = new android.os.Message();
			msg.what = WM_NEXT_WORD;
			mHandler.sendMessage(msg);
		}
	}

	private class InitDataTask extends TimerTask {
		@Override
		public void run() {
			// Fills all three queues from the current range, then posts 777 so the first word is
			// served.
			initRandomOrder(TYPE_CONTENT);
			initSpellOrder(TYPE_CONTENT);
			initBookOrder(TYPE_CONTENT);

			android.os.Message msg = new android.os.Message();
			msg.what = 777;
			mHandler.sendMessage(msg);
		}
	}

}
