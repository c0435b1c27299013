/*
 * Drives one vocabulary study session. init builds a StudyWord for the session and loads the
 * book's full word list as a pool of wrong meanings, then a background thread prepares the data
 * before the first word is shown. Each word goes through a three-button self-rating, a
 * three-choice meaning quiz, or both, and each answer is recorded with StudyWord.SetOperate. Every
 * next step is scheduled through startTimer2, whose task posts a message code to the handler; the
 * handler then advances the word, shows the group list or re-enables input. A second timer
 * animates an avatar while the word's audio, cut from the book's data file, plays, and bEnable
 * blocks button presses while a step is pending.
 */
package com.evvino.activity;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.adapter.WordGroupAdapter;
import com.evvino.application.App;
import com.evvino.common.StudyWord;
import com.evvino.common.WordInfo;
import com.evvino.lsp.LSP_ReadingStream;
import com.lidroid.xutils.exception.DbException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@InjectLayer(R.layout.activity_study_word)
public class StudyWordActivity extends CustomActivity {

	/**
	 * Message codes for the handler: MSG_UPDATE_STATE comes from the avatar timer, and the others
	 * come from startTimer2 through currentMsg.
	 */
	static final int MSG_UPDATE_STATE = 1;
	static final int MSG_DO_RIGHT = 3;
	static final int MSG_DO_WRONG = 4;
	static final int MSG_INIT_UI = 6;
	static final int MSG_SHOW_MEANING = 7;
	static final int MSG_NEXT_WORD = 5;
	/**
	 * Shared by every PlaySound thread and by onDestroy; each access is synchronized on this
	 * object, so a reset, prepare and start sequence never overlaps release.
	 */
	MediaPlayer media = new MediaPlayer();
	AlertDialog alertDialog;

	StudyWord studyWord;
	WordInfo currentWordInfo;

	/**
	 * Maps a button position to an index in currentSelects: button i+1 shows
	 * currentSelects.get(currentOrder[i]).
	 */
	int currentOrder[] = { 0, 0, 0 };
	/**
	 * Entry 0 is always the current word's meaning, and entries 1 and 2 come from GetAMeaning;
	 * each map holds the keys "id" and "meaning".
	 */
	ArrayList<HashMap<String, String>> currentSelects = new ArrayList<HashMap<String, String>>();
	/**
	 * The 1-based button number that holds the correct meaning; InitSelectUI sets it, and DoSelect
	 * and ShowOnlyRightUI read it.
	 */
	int answer = 1;
	/**
	 * The quiz button last tapped (1 to 3); 0 means none, and then UpdateSelectBackground changes
	 * nothing.
	 */
	int select = 0;
	/**
	 * Wrong taps on the current word: the first and second are recorded in operate slots 2 and 3,
	 * and the second reveals the answer.
	 */
	int wrongCnt = 0;
	/**
	 * False while a timed step is pending, so a tap cannot start a second step.
	 */
	Boolean bEnable = false;

	/**
	 * Every word of the current book, used as the pool for wrong choices.
	 */
	List<WordInfo> wordMeaning;

	static final int FLAG_INIT = 0;
	static final int FLAG_STUDY = 2;
	/**
	 * Holds FLAG_CURRENT_INIT, FLAG_CURRENT_GROUP or FLAG_STUDY, and decides what btn_next does
	 * and how ShowList labels it; FLAG_STUDY and FLAG_ALL_GROUP share the value 2.
	 */
	int currentStudyProgress = 0;
	static final int FLAG_CURRENT_INIT = 0;
	static final int FLAG_CURRENT_GROUP = 1;
	static final int FLAG_ALL_GROUP = 2;

	static final int FLAG_BTN_NORMAL = 0;
	static final int FLAG_BTN_WRONG = 1;
	static final int FLAG_BTN_RIGHT = 2;
	static final int FLAG_ONLY_SHOW_RIGHT_SELECT = 1;

	/**
	 * Reads the start position from extra "content_id" and the group list from "list_all", maps
	 * StudyPlan 1, 2 or 3 to groups of 20, 50 or 100 words, creates the StudyWord and sets the
	 * phonetic and spelling fonts.
	 */
	@InjectInit
	private void init() {
		int current_book_id = (int) App.app.getCurrentBookID();
		int load_start = Integer.valueOf(String.valueOf(getIntent().getExtras()
				.get("content_id")));

		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, String>> word_groups = (ArrayList<HashMap<String, String>>) getIntent()
				.getExtras().get("list_all");
		int study_test = getSharedPreferences("user.data", MODE_PRIVATE)
				.getInt("StudyPlan", 1);

		// unknown plan values are passed through unchanged
		int wordgroup_size = study_test;
		switch (study_test) {
		case 1:
			wordgroup_size = 20;
			break;
		case 2:
			wordgroup_size = 50;
			break;
		case 3:
			wordgroup_size = 100;
			break;
		}
		studyWord = new StudyWord(current_book_id, load_start, wordgroup_size,
				word_groups, this);
		// The pool of wrong choices is the whole book, not only the session's words.
		DbUtils db = DbUtils.create(this);
		wordMeaning = db.findAll(Selector.from(WordInfo.class).where("book_id",
				"=", current_book_id));
		Typeface type = Typeface.createFromAsset(getAssets(),
				"font/kingsoft_phonetic_ue.ttf");
		label_phonic.setTypeface(type);
		Typeface type2 = Typeface
				.createFromAsset(getAssets(), "font/consolai.ttf");
		label_spelling.setTypeface(type2);

		// InitData runs off the UI thread; the first word appears only when MSG_INIT_UI reaches
		// the handler, 1 ms later through startTimer2.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				studyWord.InitData();
				currentMsg = MSG_INIT_UI;
				time = 1;
				startTimer2();
			}
		});
		thread.start();

	}

	@InjectView
	Button btn_select1;
	@InjectView
	Button btn_select2;
	@InjectView
	Button btn_select3;

	@InjectView
	TextView label_spelling;
	@InjectView
	TextView label_phonic;
	@InjectView
	TextView label_meaning;
	@InjectView
	TextView label_tip1;
	@InjectView
	TextView label_tip2;
	@InjectView
	Button btn_next;
	@InjectView
	Button btn_play;
	@InjectView
	ImageView img;
	@InjectView
	ListView info_list;
	@InjectView
	RelativeLayout list;

	/**
	 * The choice buttons' tags give the 1-based button number. In state 2 with no self-rating yet
	 * (slot 1 still 0) a tap counts as a rating, and otherwise as a quiz answer. If saving fails
	 * on btn_next, a toast appears and the screen stays open.
	 */
	@InjectMethod(@InjectListener(ids = { R.id.btn_back, R.id.btn_next,
			R.id.btn_select1, R.id.btn_select2, R.id.btn_select3,
			R.id.btn_play }, listeners = OnClick.class))
	private void click(View view) {
		switch (view.getId()) {
		case R.id.btn_next:
			if (currentStudyProgress == FLAG_CURRENT_GROUP) {
				list.setVisibility(View.INVISIBLE);
				currentStudyProgress = FLAG_CURRENT_INIT;
			} else if (currentStudyProgress == FLAG_STUDY) {
				try {
					studyWord.SaveWordsData();
					finish();
				} catch (DbException e) {
					e.printStackTrace();
					Toast.makeText(StudyWordActivity.this, "保存失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btn_select1:
		case R.id.btn_select2:
		case R.id.btn_select3:
			if (bEnable) {
				int val = Integer.valueOf(String.valueOf(view.getTag()));
				if (studyWord.getState() == 2) {
					if (studyWord.GetOperate(1) == 0) {
						DoEvaluate(val);
					} else {
						DoSelect(val);
					}
				} else {
					DoSelect(val);
				}
			}
			break;
		// startTimer runs the avatar animation while the sound plays.
		case R.id.btn_play:
			PlaySound();
			startTimer();
			break;
		case R.id.btn_back:
			Exit();
			break;
		}
	}

	/**
	 * Stores the rating in slot 1. Ratings 1 and 3 (the buttons InitUI labels as known and not
	 * known) skip the quiz: the meaning shows with sound, and 2000 ms later MSG_SHOW_MEANING hides
	 * it and moves on. Any other value, such as 2, turns the same buttons into a meaning quiz for
	 * this word.
	 */
	private void DoEvaluate(int val) {
		studyWord.SetOperate(1, val);
		if (studyWord.getState() == 2) {
			if (studyWord.GetOperate(1) == 1
					|| studyWord.GetOperate(1) == 3) {
				bEnable = false;
				currentMsg = MSG_SHOW_MEANING;
				label_meaning.setVisibility(View.VISIBLE);
				PlaySound();
				startTimer();
				time = 2000;
				startTimer2();
			} else {
				InitSelectUI();
			}
		}
	}

	private void DoSelect(int val) {
		select = val;
		if (val == answer) {
			ShowDoRightUI();
		} else {
			ShowDoWrongUI();
		}
	}

	/**
	 * Records a right answer as value 2, in slot 2 on the first try or in slot 3 after one miss.
	 * It then marks the tapped button, shows the meaning, plays the word and posts MSG_DO_RIGHT
	 * after 1000 ms.
	 */
	private void ShowDoRightUI() {
		bEnable = false;
		if (wrongCnt == 0) {
			studyWord
					.SetOperate(2, 2);
		}
		if (wrongCnt == 1) {
			studyWord.SetOperate(3,
					2);
		}
		UpdateSelectBackground(FLAG_BTN_RIGHT, false);
		currentMsg = MSG_DO_RIGHT;
		label_meaning.setVisibility(View.VISIBLE);
		PlaySound();
		startTimer();
		time = 1000;
		startTimer2();
	}

	/**
	 * Records a miss as value 1, in slot 2 for the first and slot 3 for the second. It marks the
	 * tapped button and posts MSG_DO_WRONG after 500 ms, which re-enables input or, after two
	 * misses, reveals the answer.
	 */
	private void ShowDoWrongUI() {
		bEnable = false;
		wrongCnt++;
		if (wrongCnt == 1) {
			studyWord
					.SetOperate(2, 1);
		}
		if (wrongCnt == 2) {
			studyWord.SetOperate(3,
					1);
		}
		UpdateSelectBackground(FLAG_BTN_WRONG, false);
		currentMsg = MSG_DO_WRONG;
		time = 500;
		startTimer2();
	}

	/**
	 * Changes only the button numbered by select, so callers must run it before clearing select.
	 * With isAllHideWrong and FLAG_BTN_NORMAL that button is also hidden: after a wrong tap on
	 * button 2, MSG_DO_WRONG restores its background and removes it from the quiz.
	 */
	private void UpdateSelectBackground(int flagWrong, Boolean isAllHideWrong) {
		int wrongBack = 0;
		if (flagWrong == FLAG_BTN_NORMAL) {
			wrongBack = R.drawable.btn_normal;
		} else if (flagWrong == FLAG_BTN_WRONG) {
			wrongBack = R.drawable.btn_wrong;
		} else if (flagWrong == FLAG_BTN_RIGHT) {
			wrongBack = R.drawable.bt_right;
		}
		if (wrongBack != 0) {
			switch (select) {
			case 1:
				btn_select1.setBackgroundResource(wrongBack);
				if (isAllHideWrong) {
					if (flagWrong == FLAG_BTN_NORMAL) {
						btn_select1.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case 2:
				btn_select2.setBackgroundResource(wrongBack);
				if (isAllHideWrong) {
					if (flagWrong == FLAG_BTN_NORMAL) {
						btn_select2.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case 3:
				btn_select3.setBackgroundResource(wrongBack);
				if (isAllHideWrong) {
					if (flagWrong == FLAG_BTN_NORMAL) {
						btn_select3.setVisibility(View.INVISIBLE);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Restores the pressable background and shows all three buttons, then picks a mode. In state 2
	 * with no rating yet it shows self-rating labels; in state 2 after rating 1 or 3 it builds a
	 * quiz whose wrong choices ShowOnlyRightUI hides at once; otherwise it builds a normal quiz.
	 * currentWordInfo must be non-null.
	 */
	private void InitUI() {
		btn_select1.setBackgroundDrawable(App.app.getResources().getDrawable(
				R.drawable.selector_btn_select));
		btn_select2.setBackgroundDrawable(App.app.getResources().getDrawable(
				R.drawable.selector_btn_select));
		btn_select3.setBackgroundDrawable(App.app.getResources().getDrawable(
				R.drawable.selector_btn_select));
		if (studyWord.getState() == 2) {
			if (studyWord.GetOperate(1) == 0) {
				btn_select1.setVisibility(View.VISIBLE);
				btn_select2.setVisibility(View.VISIBLE);
				btn_select3.setVisibility(View.VISIBLE);
				btn_select1.setText("认识");
				btn_select2.setText("有点印象");
				btn_select3.setText("不认识");
			} else {
				btn_select1.setVisibility(View.VISIBLE);
				btn_select2.setVisibility(View.VISIBLE);
				btn_select3.setVisibility(View.VISIBLE);
				if (studyWord.GetOperate(1) == 1
						|| studyWord.GetOperate(1) == 3) {
					InitSelectUI();
					ShowOnlyRightUI();
				} else {
					InitSelectUI();
				}
			}
		} else {
			btn_select1.setVisibility(View.VISIBLE);
			btn_select2.setVisibility(View.VISIBLE);
			btn_select3.setVisibility(View.VISIBLE);
			InitSelectUI();
		}

		label_spelling.setText(currentWordInfo.getWord_spelling());
		label_phonic.setText(currentWordInfo.getWord_phonic());
		label_meaning.setText(currentWordInfo.getWord_mean());
		label_meaning.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides the two buttons other than answer, disables input, shows the meaning and plays the
	 * word, then posts MSG_DO_RIGHT after 2000 ms, so the word advances with no further input.
	 */
	private void ShowOnlyRightUI() {
		bEnable = false;
		if (answer == 1) {
			btn_select2.setVisibility(View.INVISIBLE);
			btn_select3.setVisibility(View.INVISIBLE);
		} else if (answer == 2) {
			btn_select1.setVisibility(View.INVISIBLE);
			btn_select3.setVisibility(View.INVISIBLE);
		} else if (answer == 3) {
			btn_select1.setVisibility(View.INVISIBLE);
			btn_select2.setVisibility(View.INVISIBLE);
		}
		currentMsg = MSG_DO_RIGHT;
		label_meaning.setVisibility(View.VISIBLE);
		PlaySound();
		startTimer();
		time = 2000;
		startTimer2();
	}

	/**
	 * currentWordInfo becomes null when StudyWord has no word left, which ShowNextWord treats as
	 * the end of the session.
	 */
	private void GetNextWord() {
		currentWordInfo = studyWord.GetNextWord();
		label_tip1.setText(studyWord.GetNewStudyTip());
		label_tip2.setText(studyWord.GetRestudyTip());
	}

	/**
	 * Shows the next word, or the list of studied words once there is none. Input is enabled
	 * before InitUI, which may disable it again.
	 */
	private void ShowNextWord() {
		GetNextWord();
		bEnable = true;
		if (currentWordInfo != null){
			InitUI();
		}else{
			currentStudyProgress = FLAG_STUDY;
			ShowList();
		}
	}

	/**
	 * Reads currentWordInfo when the thread runs, not when called. The file name comes from the
	 * book id, so id 7 gives "Word0007.100e". The thread seeks to the word's audio offset and
	 * plays only a read that returns the full length. The bytes go to a single tmp.mp3 that is
	 * overwritten each time, and this happens inside the lock so concurrent plays cannot
	 * interleave.
	 */
	private void PlaySound() {
		if (currentWordInfo != null) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					String strWordFile = String.format("Word%04d.100e",
							App.app.getCurrentBookID());
					LSP_ReadingStream rs = new LSP_ReadingStream(App.app,
							strWordFile, "r");
					rs.seek(currentWordInfo.getAudio_pos());
					byte[] audio = new byte[currentWordInfo.getAudio_length()];
					int readSize = rs.ReadBytes(audio,
							currentWordInfo.getAudio_length());
					if (readSize == currentWordInfo.getAudio_length()) {
						// 播放
						synchronized (media) {
							String strMp3Path = App.app.getFilesDir().getAbsolutePath()
									+ "/" + "tmp.mp3";
							try {
								FileOutputStream fout = new FileOutputStream(
										strMp3Path);
								fout.write(audio);
								fout.close();
								// reset returns the player to idle so a new data source can be set
								// after an earlier play.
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

					}
					rs.close();
				}
			});
			thread.start();
		}
	}

	/**
	 * Labels btn_next by progress ("下一组" for next group, "完成" for done), builds spelling, phonic
	 * and meaning rows from the group's new words and shows the list over the study view. It does
	 * not set currentStudyProgress, so callers set it first.
	 */
	@SuppressWarnings("deprecation")
	private void ShowList() {
		if (currentStudyProgress == FLAG_CURRENT_GROUP) {
			btn_next.setText("下一组");
		} else if (currentStudyProgress == FLAG_STUDY) {
			btn_next.setText("完成");
		}
		ArrayList<HashMap<String, String>> listWord = new ArrayList<HashMap<String, String>>();
		for (WordInfo word : studyWord.getCurrentStudyNewWords()) {
			HashMap<String, String> obj = new HashMap<String, String>();
			obj.put("spelling", word.getWord_spelling());
			obj.put("phonic", word.getWord_phonic());
			obj.put("meaning", word.getWord_mean());
			listWord.add(obj);
		}
		WordGroupAdapter adapter = new WordGroupAdapter(info_list, listWord,
				R.layout.word_group__list);
		info_list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks a uniformly random pool word and retries by recursion while its id matches, ignoring
	 * case, any entry already in currentSelects. A returned meaning therefore never shares an id
	 * with the correct answer or with an earlier wrong choice.
	 */
	private HashMap<String, String> GetAMeaning() {
		HashMap<String, String> obj = new HashMap<String, String>();

		WordInfo word = wordMeaning.get((int) (Math.random() * wordMeaning.size()));

		Boolean bfind = false;
		for (HashMap<String, String> man : currentSelects) {
			if (man.get("id").equalsIgnoreCase(word.getId())) {
				bfind = true;
				break;
			}
		}
		if (!bfind) {
			obj.put("id", word.getId());
			obj.put("meaning", word.getWord_mean());
		} else {
			obj = GetAMeaning();
		}
		return obj;
	}

	private void InitSelectUI() {
		currentSelects.clear();
		{
			HashMap<String, String> man = new HashMap<String, String>();
			man.put("id", currentWordInfo.getId());
			man.put("meaning", currentWordInfo.getWord_mean());
			currentSelects.add(man);
		}

		{
			HashMap<String, String> man = GetAMeaning();
			currentSelects.add(man);
		}
		{
			HashMap<String, String> man = GetAMeaning();
			currentSelects.add(man);
		}

		{
			// Uses only the three rotations, not all six orders. With ran0 = 1, currentOrder
			// becomes {1, 2, 0}: buttons 1 and 2 show wrong choices, button 3 shows the correct
			// meaning, and answer becomes 3.
			int ran0 = (int) (Math.random() * 3);

			currentOrder[0] = ran0;
			currentOrder[1] = (ran0 + 1) % 3;
			currentOrder[2] = (ran0 + 2) % 3;
		}

		for (int i = 0; i < currentOrder.length; i++) {
			if (currentOrder[i] == 0) {
				answer = i + 1;
			}
		}

		btn_select1.setText(currentSelects.get(currentOrder[0]).get("meaning"));
		btn_select2.setText(currentSelects.get(currentOrder[1]).get("meaning"));
		btn_select3.setText(currentSelects.get(currentOrder[2]).get("meaning"));
	}

	/**
	 * Built on the thread that creates the activity, so the view changes from both timers'
	 * messages run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_STATE) {
				// The avatar step 1, 2 or 3 selects the half, full and then normal image.
				int arg1 = (Integer) msg.obj;
				switch (arg1) {
				case 1:
					img.setBackgroundResource(R.drawable.avatar_harf);
					break;
				case 2:
					img.setBackgroundResource(R.drawable.avatar_full);
					break;
				case 3:
					img.setBackgroundResource(R.drawable.avatar_normal);
					break;
				default:
					break;
				}
			} else if (msg.what == MSG_DO_RIGHT) {
				// A return of 1 ends a group: the list shows "next group", and the next word loads
				// 500 ms later behind the list, so btn_next only has to hide it. A return of 2
				// ends the session: the list shows "done" and btn_next saves. Any other value
				// advances directly.
				int IsFinally = studyWord.IsFinallyWord();
				if (IsFinally == 1) {
					currentStudyProgress = FLAG_CURRENT_GROUP;
					ShowList();

					currentMsg = MSG_NEXT_WORD;
					time = 500;
					startTimer2();

				} else if (IsFinally == 2) {
					label_tip2.setText(studyWord.GetRestudyTip());
					currentStudyProgress = FLAG_STUDY;
					ShowList();
				} else {
					ShowNextWord();
					label_meaning.setVisibility(View.INVISIBLE);
				}
				// Runs after each branch while select still holds the tapped button, restoring its
				// background before select and wrongCnt are reset for the next word.
				UpdateSelectBackground(FLAG_BTN_NORMAL, false);
				select = 0;
				wrongCnt = 0;
			} else if (msg.what == MSG_DO_WRONG) {
				// Hides the wrongly tapped button; after a second miss, ShowOnlyRightUI leaves the
				// right choice alone and disables input again.
				bEnable = true;
				UpdateSelectBackground(FLAG_BTN_NORMAL, true);
				select = 0;
				if (wrongCnt == 2) {
					wrongCnt = 0;
					ShowOnlyRightUI();
				}
			} else if (msg.what == MSG_NEXT_WORD) {
				ShowNextWord();
				label_meaning.setVisibility(View.INVISIBLE);
			} else if (msg.what == MSG_INIT_UI) {
				ShowNextWord();
			} else if (msg.what == MSG_SHOW_MEANING) {
				// After a self-rating of 1 or 3, hides the meaning, then posts MSG_DO_RIGHT with
				// no delay to advance.
				label_meaning.setVisibility(View.INVISIBLE);
				currentMsg = MSG_DO_RIGHT;
				time = 0;
				startTimer2();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The avatar animation step; stopTimer sets the resting value 3. startTimer2 also sends it as
	 * obj, but only MSG_UPDATE_STATE reads it.
	 */
	int flag = 3;
	/**
	 * time is read when startTimer2 schedules the step, while currentMsg is read only when the
	 * task fires.
	 */
	int currentMsg = 0;
	int time = 500;

	Timer timer2 = null;
	TimerTask task2 = null;

	/**
	 * Runs one delayed step: after `time` ms it reads `currentMsg`, cancels and clears both fields
	 * so the next call builds a fresh Timer, then posts the message. Set `currentMsg`
	 * and `time` before calling, and call it only when no step is pending, because
	 * `Timer.schedule` rejects a task that is already scheduled.
	 */
	void startTimer2() {
		if (timer2 == null) {
			timer2 = new Timer();
		}
		if (task2 == null) {
			task2 = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = currentMsg;
					msg.obj = flag;
					// Cancelling the Timer from its own task still lets this run finish; clearing
					// both fields before sending lets the handler schedule the next step at once.
					stopTimer2();
					handler.sendMessage(msg);
				}
			};
		}

		if (timer2 != null && task2 != null) {
			timer2.schedule(task2, time);
		}
	}

	void stopTimer2() {
		if (timer2 != null) {
			timer2.cancel();
			timer2 = null;
		}
		if (task2 != null) {
			task2.cancel();
			task2 = null;
		}
	}

	Timer timer = null;
	TimerTask task = null;

	/**
	 * Ticks every 500 ms from now: ticks 1 to 3 post flags 1, 2 and 3, and tick 4 stops the timer,
	 * so the avatar cycles for about 1.5 s. If a timer is already running, only flag is reset to
	 * 0, which restarts the count on it.
	 */
	void startTimer() {
		flag = 0;
		if (timer == null) {
			timer = new Timer();
			if (task == null) {
				task = new TimerTask() {
					@Override
					public void run() {
						flag++;
						if (flag > 3) {
							stopTimer();
						} else {
							Message msg = new Message();
							msg.what = MSG_UPDATE_STATE;
							msg.obj = flag;
							handler.sendMessage(msg);
						}
					}
				};
			}

			if (timer != null && task != null) {
				timer.schedule(task, 0, 500);
			}
		}
	}

	void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		flag = 3;
	}

	/**
	 * Returns the current group's new words, the same list that ShowList displays.
	 */
	public ArrayList<WordInfo> GetCurrentGrounpArray() {
		return studyWord.getCurrentStudyNewWords();
	}

	/**
	 * Shows a yes/no dialog asking whether to leave the study screen. "是" saves and finishes even
	 * when the save fails, which only shows a toast; "否" just closes the dialog. Returns true so
	 * that onKeyDown marks the back key as handled.
	 */
	private Boolean Exit() {
		alertDialog = new AlertDialog.Builder(StudyWordActivity.this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.alert_tip);

		TextView label_tip = (TextView) window.findViewById(R.id.label_tip);
		label_tip.setText("是否退出当前学习界面？");
		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_cancel.setText("否");
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		btn_ok.setText("是");

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.cancel();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.cancel();
				try {
					studyWord.SaveWordsData();
				} catch (DbException e) {
					e.printStackTrace();
					Toast.makeText(StudyWordActivity.this, "保存失败",
							Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		});
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press opens the dialog; the auto-repeats of a held key go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return Exit();// 返回true
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stopping both timers and dropping queued messages keeps any step from running on
		// destroyed views; release takes the media lock, so it waits for a playing thread.
		stopTimer();
		stopTimer2();
		handler.removeCallbacksAndMessages(null);
		synchronized (media) {
			media.release();
		}
		super.onDestroy();
	}

}
