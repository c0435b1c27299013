/*
 * Manages a word-study screen for the current book. It checks whether the book's word file exists
 * locally and, if not, downloads it through FileLoaderManager, with progress arriving as EventBus
 * events. It then parses the file on a worker thread into WordInfo rows and recounts each BookInfo
 * unit. Two lists of row maps back the list views: listAll holds every unit of the book, and
 * listCollect holds those whose "collect" flag is "1", using the same map objects. Worker results
 * and resume requests come back through mHandler, which rebuilds the lists and labels on its own
 * thread, while the study plan (1, 2 or 3, mapped to 20, 50 or 100 words) is kept in the
 * "user.data" preferences.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
import com.android.pc.ioc.download.FileLoaderManager;
import com.android.pc.ioc.download.FileResultEntity;
import com.android.pc.ioc.event.EventBus;
import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.ioc.view.listener.OnItemClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.activity.StudyWordActivity;
import com.evvino.adapter.AllMuluListAdapter;
import com.evvino.adapter.CollectMuluListAdapter;
import com.evvino.application.App;
import com.evvino.common.BookInfo;
import com.evvino.common.StudyWord;
import com.evvino.common.WordInfo;
import com.evvino.lsp.LSP_ReadingStream;
import com.evvino.onekeyshare.OnekeyShare;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The system re-creates fragments through the empty constructor, so hParentHandler is only set
 * when code builds the fragment with the Handler constructor.
 */
@SuppressLint("ValidFragment")
public class WordFragment extends BaseFragment {
	/**
	 * One map per BookInfo unit of the current book, with id, book_id, content_name, word_size,
	 * complete_size, collect and check all stored as strings; UpdateContentList rebuilds it.
	 */
	public ArrayList<HashMap<String, String>> listAll = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds the same map objects as listAll whose collect is "1", so editing a map changes both
	 * lists; it is always rebuilt from listAll rather than edited on its own.
	 */
	public ArrayList<HashMap<String, String>> listCollect = new ArrayList<HashMap<String, String>>();
	AllMuluListAdapter adapterAll;
	CollectMuluListAdapter adapterCollect;

	/**
	 * Set when init runs, so WM_UPDATE_UI messages that arrive before then do nothing.
	 */
	Boolean bInitBoolean = false;
	/**
	 * Word totals over collected units, recomputed by UpdateProgressTipUI; btn_study compares them
	 * to decide whether anything is left to study.
	 */
	int selectWordCnt = 0;
	int completeWordCnt = 0;
	/**
	 * Filled from StudyWord in UpdateProgressTipUI along with studyCnt, and shown in the share
	 * dialog and share text.
	 */
	int recentCompleteWordCnt = 0;
	/**
	 * studyPlan is the saved plan; newPlan is the choice pending in the setting panel until
	 * btn_save copies it over or btn_exit discards it.
	 */
	int studyPlan;
	int newPlan;
	int studyCnt = 0;
	/**
	 * Toggled only by btn_check_all; UpdateSelectTipUI redraws the icon from the real counts but
	 * leaves this flag as it is.
	 */
	Boolean bCheckAll = false;

	@InjectView
	LinearLayout btn_check_all;
	@InjectView
	ImageView img_check_all, img;
	@InjectView
	TextView label_progress, label_words, label_period, label_select;
	@InjectView
	RelativeLayout setting, dlg;
	@InjectView
	Button btn_setting;
	@InjectView
	TextView progress;
	@InjectView
	CheckBox btn_20, btn_50, btn_100;

	/**
	 * Shows listCollect; a tap opens the study screen for that unit.
	 */
	@InjectView(binders = @InjectBinder(listeners = OnItemClick.class, method = "clicks1"))
	ListView info_list1;
	/**
	 * Shows listAll; a tap toggles that unit's check flag.
	 */
	@InjectView(binders = @InjectBinder(listeners = OnItemClick.class, method = "clicks2"))
	ListView info_list2;

	AlertDialog alertDialog;
	WordFragment selfFragment;
	/**
	 * Message codes handled by mHandler: import success, import failure and a refresh request.
	 */
	public static final int WM_ENCODE_OK = 1;
	public static final int WM_ENCODE_ERROR = 2;
	public static final int WM_UPDATE_UI = 3;

	Handler hParentHandler;

	public WordFragment() {
	}

	public WordFragment(Handler handler) {
		this.hParentHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View mainView = inflater.inflate(R.layout.fragment_word, container,
				false);
		// Binds the @InjectView fields and the declared listeners against mainView before it is
		// returned.
		Handler_Inject.injectFragment(this, mainView);
		return mainView;
	}

	/**
	 * Looks up the tapped row in listCollect by position. A unit whose complete_size has reached
	 * word_size only shows a toast; otherwise StudyWordActivity starts with that unit's id as
	 * content_id. For example, 30 of 30 completed gives the toast, and 12 of 30 opens the study
	 * screen.
	 */
	public void clicks1(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		int complete_size = Integer.valueOf(listCollect.get(arg2).get(
				"complete_size"));
		int word_size = Integer.valueOf(listCollect.get(arg2).get("word_size"));
		if (complete_size >= word_size) {
			Toast.makeText(getActivity(), "该单元单词已经全部掌握！",
					Toast.LENGTH_SHORT).show();
		} else {
			// 跳到学习界面
			Intent intent = new Intent();
			intent.setClass(activity, StudyWordActivity.class);
			intent.putExtra("content_id", listCollect.get(arg2).get("id"));
			this.startActivity(intent);
		}
	}

	/**
	 * Flips check between "0" and "1"; any other value is left untouched. Because the map is
	 * shared, the redraw and the select counts see the change at once.
	 */
	public void clicks2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (listAll.get(arg2).get("check").equalsIgnoreCase("0")) {
			listAll.get(arg2).put("check", "1");
		} else if (listAll.get(arg2).get("check").equalsIgnoreCase("1")) {
			listAll.get(arg2).put("check", "0");
		}
		adapterAll.notifyDataSetChanged();
		UpdateSelectTipUI();
	}

	/**
	 * Posts WM_UPDATE_UI instead of refreshing directly, so the reload runs on mHandler's thread;
	 * the handler ignores it until init has set bInitBoolean.
	 */
	public void Resume() {
		Message objMessage = new Message();
		objMessage.what = WM_UPDATE_UI;
		mHandler.sendMessage(objMessage);
	}

	/**
	 * Starts the animation on img and restores the saved plan into the three checkboxes (1 to
	 * btn_20, 2 to btn_50, 3 to btn_100, any other value leaves all unchecked). It then runs the
	 * download and import check.
	 */
	@InjectInit
	private void init() {
		bInitBoolean = true;
		selfFragment = this;

		// 播放动画
		AnimationDrawable _animaition = (AnimationDrawable) img.getBackground();
		_animaition.start();
		img_check_all.setBackgroundResource(R.drawable.checkbox_normal);
		// 恢复学习计划
		SharedPreferences settings = getActivity().getSharedPreferences(
				"user.data", FragmentActivity.MODE_PRIVATE);
		// Defaults to plan 1, which is 20 words a day, when nothing has been saved.
		studyPlan = settings.getInt("StudyPlan", 1);
		switch (studyPlan) {
		case 1:
			btn_20.setChecked(true);
			break;
		case 2:
			btn_50.setChecked(true);
			break;
		case 3:
			btn_100.setChecked(true);
			break;
		default:
			break;
		}
		// The pending choice starts equal to the saved one, so saving without touching the
		// checkboxes keeps the plan.
		newPlan = studyPlan;
		// 看看有没有单词可以学习
		CheckDownloadState("检测到您还没下载单词库,是否立即下载？");
	}

	/**
	 * One handler serves every button listed in ids; each case sits in braces so that locals such
	 * as checkBox and window don't clash.
	 */
	@InjectMethod(@InjectListener(listeners = OnClick.class, ids = {
			R.id.btn_check_all, R.id.btn_20, R.id.btn_50, R.id.btn_100,
			R.id.btn_setting, R.id.btn_save, R.id.btn_exit, R.id.btn_share,
			R.id.btn_study }))
	private void click(View v) {
		switch (v.getId()) {
		// Re-runs the same check as init, which either offers the download, starts the import or
		// opens the setting panel.
		case R.id.btn_setting: {
			CheckDownloadState("检测到您还没下载单词库,是否立即下载？");
		}
			break;
		case R.id.btn_save: {
			// Each checked unit is marked collected both in its map and in its BookInfo row. The
			// query also requires collect = 0, so rows that are already collected are not found
			// and not rewritten.
			DbUtils db = DbUtils.create(getActivity());
			for (HashMap<String, String> objHashMap : listAll) {
				if (objHashMap.get("check").equalsIgnoreCase("1")) {
					objHashMap.put("collect", "1");
					BookInfo objBookInfo = db
							.findFirst(Selector
									.from(BookInfo.class)
									.where("book_id",
											"=",
											Long.valueOf(App.app
													.getCurrentBookID()))
									.and("collect", "=", 0)
									.and("id", "=",
											Integer.valueOf(objHashMap
													.get("id"))));
					if (objBookInfo != null) {
						objBookInfo.setCollect(1);
						db.update(objBookInfo);
					}
				}
			}
			// Rebuilt from listAll instead of appending the newly checked maps, which keeps
			// listCollect in listAll's order and free of duplicates.
			listCollect.clear();
			for (HashMap<String, String> objHashMap : listAll) {
				if (objHashMap.get("collect").equalsIgnoreCase("1")) {
					listCollect.add(objHashMap);
				}
			}
			adapterCollect.notifyDataSetChanged();
			adapterAll.notifyDataSetChanged();
			setting.setVisibility(View.INVISIBLE);

			// 保存学习计划到本地
			studyPlan = newPlan;
			SharedPreferences.Editor editor = getActivity().getSharedPreferences(
					"user.data", FragmentActivity.MODE_PRIVATE).edit();
			editor.putInt("StudyPlan", studyPlan);
			editor.commit();
			UpdateProgressTipUI();
		}
			break;
		case R.id.btn_exit: {
			// Discards the pending plan and resets the checkboxes to the saved plan, using the
			// same mapping as init.
			setting.setVisibility(View.INVISIBLE);
			newPlan = studyPlan;
			btn_20.setChecked(false);
			btn_50.setChecked(false);
			btn_100.setChecked(false);
			switch (studyPlan) {
			case 1:
				btn_20.setChecked(true);
				break;
			case 2:
				btn_50.setChecked(true);
				break;
			case 3:
				btn_100.setChecked(true);
				break;
			default:
				break;
			}
		}
			break;
		case R.id.btn_20:
		case R.id.btn_50:
		case R.id.btn_100: {
			// Makes the three checkboxes behave as one radio group: the tapped one ends up checked
			// even if the tap had just unchecked it. The view's tag must be a numeric String, or
			// the cast or the parse throws; plans 1, 2 and 3 are the values the rest of the code
			// maps to 20, 50 and 100.
			CheckBox checkBox = (CheckBox) v;
			Boolean bChecked = !checkBox.isChecked();
			btn_20.setChecked(false);
			btn_50.setChecked(false);
			btn_100.setChecked(false);
			checkBox.setChecked(true);
			newPlan = Integer.valueOf((String) v.getTag());
		}
			break;
		case R.id.btn_check_all: {
			// Sets every check flag to match the new bCheckAll; the icon is set here and then
			// again by UpdateSelectTipUI from the actual counts.
			bCheckAll = !bCheckAll;
			if (bCheckAll) {
				img_check_all
						.setBackgroundResource(R.drawable.checkbox_select);
				for (HashMap<String, String> objHashMap : listAll) {
					objHashMap.put("check", "1");
				}
			} else {
				img_check_all
						.setBackgroundResource(R.drawable.checkbox_normal);
				for (HashMap<String, String> objHashMap : listAll) {
					objHashMap.put("check", "0");
				}
			}
			adapterAll.notifyDataSetChanged();
			UpdateSelectTipUI();
		}
			break;
		case R.id.btn_share: {
			// Shows studyCnt and recentCompleteWordCnt as of the last UpdateProgressTipUI call.
			// Each share icon closes the dialog and silently posts the same text to one platform,
			// and the QZone variant also sets title, site and comment fields.
			alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alert_share);
			TextView label_share_tip1 = (TextView) window
					.findViewById(R.id.label_share_tip1);
			TextView label_share_tip2 = (TextView) window
					.findViewById(R.id.label_share_tip2);
			label_share_tip1.setText(String.format("我的第%d次记录", studyCnt));
			label_share_tip2.setText(String.format("背了%d个单词", recentCompleteWordCnt));

			ImageView btnWeichat = (ImageView) window
					.findViewById(R.id.btn_share_wechat);
			ImageView btnWeibo = (ImageView) window
					.findViewById(R.id.btn_share_weibo);
			ImageView btnQQ = (ImageView) window.findViewById(R.id.btn_share_qq);

			btnWeichat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					OnekeyShare oks = new OnekeyShare();
					oks.setText(String.format("我的第%d次记录，背了%d个单词", studyCnt,
							recentCompleteWordCnt));
					oks.setUrl("http://www.word-app.example");
					oks.setPlatform(Wechat.NAME);
					oks.setSilent(true);
					oks.show(getActivity());
				}
			});

			btnWeibo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					OnekeyShare oks = new OnekeyShare();
					oks.setText(String.format("我的第%d次记录，背了%d个单词", studyCnt,
							recentCompleteWordCnt));
					oks.setPlatform(SinaWeibo.NAME);
					oks.setSilent(true);
					oks.show(getActivity());
				}
			});

			btnQQ.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					OnekeyShare oks = new OnekeyShare();
					oks.setText(String.format("我的第%d次记录，背了%d个单词", studyCnt,
							recentCompleteWordCnt));
					oks.setPlatform(QZone.NAME);
					oks.setTitle("WordApp");
					oks.setTitleUrl("http://www.word-app.example");
					oks.setUrl("http://www.word-app.example");
					oks.setComment("");
					oks.setSite(getString(R.string.app_name));
					oks.setSiteUrl("http://www.word-app.example");
					oks.setSilent(true);
					oks.show(getActivity());
				}
			});
		}
			break;
		case R.id.btn_study: {
			// 检查单词库是否下载完成
			String fileName = String.format("Word%04d.100e",
					App.app.getCurrentBookID());
			// Uses the same name and path that CheckDownloadState and EncodeWordFile build; the
			// book id is zero-padded to four digits, so id 7 gives Word0007.100e.
			String currentpath = App.app.GetContentPath(fileName);
			File file = new File(currentpath);
			if (file.exists()) {
				// 检查是否选择了单词
				if (selectWordCnt == 0) {
					// No collected units leaves selectWordCnt at 0; the tip's only visible button
					// opens the setting panel so the user can pick units.
					alertDialog = new AlertDialog.Builder(getActivity())
							.create();
					alertDialog.show();
					Window window = alertDialog.getWindow();
					window.setContentView(R.layout.alert_tip);
					TextView labelTip = (TextView) window
							.findViewById(R.id.label_tip);
					labelTip.setText("请先添加单元！");
					Button btnCancel = (Button) window
							.findViewById(R.id.btn_cancel);
					btnCancel.setText("否");
					btnCancel.setVisibility(View.GONE);
					Button btnOk = (Button) window.findViewById(R.id.btn_ok);
					btnOk.setText("是");
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.cancel();
							setting.setVisibility(View.VISIBLE);
						}
					});
					return;
				}
				// 检查是否已经完成学习
				if (completeWordCnt >= selectWordCnt) {
					// Reached when every word in the collected units is completed, for example 120
					// of 120.
					Toast.makeText(getActivity(), "该书单词已经全部掌握！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 需要跳转的目标Activity
				Intent intent = new Intent();
				// Passes content_id "0" together with the whole listAll, unlike clicks1, which
				// passes the id of a single unit.
				intent.setClass(activity, StudyWordActivity.class);
				// 要传递数据到目标Activity中，通过Intent对象进行传递
				intent.putExtra("content_id", "0");
				intent.putExtra("list_all", listAll);
				// 启动目标Activity
				this.startActivity(intent);
			} else {
				// The file is missing, so the download prompt appears instead of the study screen.
				CheckDownloadState("检测到您还没下载单词库,是否立即下载？");
			}
		}
			break;
		}
	}

	/**
	 * Decides the next step from two checks. With no word file, it shows a download prompt whose
	 * text is title. If the file exists but the book has no WordInfo rows, it imports the file
	 * through EncodeWordFile. Otherwise it builds the lists on first use and shows the setting
	 * panel. init, btn_setting, btn_study and a failed download all call it.
	 */
	public void CheckDownloadState(String title) {
		// 检查单词库是否下载完成
		final String fileName = String.format("Word%04d.100e",
				App.app.getCurrentBookID());
		final String currentpath = App.app.GetContentPath(fileName);
		File file = new File(currentpath);
		if (file.exists() == false) {
			// 提示下载单词库
			alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alert_tip);
			TextView labelTip = (TextView) window.findViewById(R.id.label_tip);
			labelTip.setText(title);
			Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
			btnCancel.setText("否");
			btnCancel.setVisibility(View.GONE);
			Button btnOk = (Button) window.findViewById(R.id.btn_ok);
			btnOk.setText("是");
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					// 下载单词库
					String downloadpath = "http://files.word-app.example/ForProduct/WordFile/"
							+ fileName;
					// 注册下载事件接收
					EventBus objEventBus = EventBus.getDefault();
					// Registering just before the download starts lets onEventMainThread receive
					// its FileResultEntity updates; the fragment unregisters on completion or
					// failure.
					objEventBus.register(selfFragment);
					FileLoaderManager.download(downloadpath, currentpath);
					// dlg carries the progress text while the download and the later import run.
					dlg.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// 检查单词是否已导入数据库
			DbUtils db = DbUtils.create(getActivity());
			List<WordInfo> list = db.findAll(Selector.from(WordInfo.class)
					.where("book_id", "=", App.app.getCurrentBookID()));
			// An empty table for this book means the file was downloaded but not parsed yet;
			// btn_setting stays disabled until mHandler receives the result.
			if (list.size() == 0) {
				btn_setting.setEnabled(false);
				dlg.setVisibility(View.VISIBLE);
				EncodeWordFile();
			} else {
				// The lists load only the first time, and if no unit is collected yet the panel
				// opens so the user can pick some; later calls just reopen the panel.
				if (listAll.size() == 0) {
					UpdateContentList();
					UpdateProgressTipUI();
					if (listCollect.size() == 0) {
						setting.setVisibility(View.VISIBLE);
					}
				} else {
					setting.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * EventBus finds this method by its name and calls it on the main thread. Completion hands the
	 * file to EncodeWordFile, progress updates the percentage label, and failure hides dlg and
	 * asks again with the retry text.
	 */
	public void onEventMainThread(FileResultEntity result) {
		// 状态：0 进行中，1 开始，2 失败，3 完成
		if (result.getStatus() == 3) {
			EventBus objEventBus = EventBus.getDefault();
			objEventBus.unregister(this);
			EncodeWordFile();
		} else if (result.getStatus() == 1) {
			// 开始下载时无需处理
		} else if (result.getStatus() == 0) {
			progress.setText(result.getProgress() + "%");
		} else if (result.getStatus() == 2) {
			EventBus objEventBus = EventBus.getDefault();
			objEventBus.unregister(this);
			dlg.setVisibility(View.INVISIBLE);
			CheckDownloadState("下载失败,是否重试？");
		}
	}

	/**
	 * Counts the checked units and sums their word_size; checked units of 30 and 45 words, for
	 * example, show 2 selected and 75 words. The check-all icon turns on only when every unit is
	 * checked, which includes an empty listAll, since 0 equals 0.
	 */
	public void UpdateSelectTipUI() {
		int selectCnt = 0;
		int wordCnt = 0;
		for (HashMap<String, String> objHashMap : listAll) {
			if (objHashMap.get("check").equalsIgnoreCase("1")) {
				selectCnt++;
				wordCnt += Integer.valueOf(objHashMap.get("word_size"));
			}
		}
		label_select.setText("全选   已选：" + selectCnt + "/" + listAll.size());
		label_words.setText("已选择单词数：" + wordCnt + "个");
		if (selectCnt == listAll.size()) {
			img_check_all.setBackgroundResource(R.drawable.checkbox_select);
		} else {
			img_check_all.setBackgroundResource(R.drawable.checkbox_normal);
		}
	}

	/**
	 * Totals word_size and complete_size over the collected units for the progress label; units of
	 * 30 and 40 words with 10 and 5 completed give 15/70.
	 */
	public void UpdateProgressTipUI() {
		selectWordCnt = 0;
		completeWordCnt = 0;
		// 更新进度
		for (HashMap<String, String> objHashMap : listAll) {
			if (objHashMap.get("collect").equalsIgnoreCase("1")) {
				selectWordCnt += Integer.valueOf(objHashMap.get("word_size"));
				completeWordCnt += Integer.valueOf(objHashMap
						.get("complete_size"));
			}
		}
		// 更新学习计划
		int MaxCnt = 0;
		// Maps the plan to a daily maximum; an unknown plan leaves it at 0.
		switch (studyPlan) {
		case 1:
			MaxCnt = 20;
			break;
		case 2:
			MaxCnt = 50;
			break;
		case 3:
			MaxCnt = 100;
			break;
		default:
			break;
		}
		SharedPreferences settings = getActivity().getSharedPreferences(
				"user.data", FragmentActivity.MODE_PRIVATE);
		// Defaults to 0 when no count has been stored.
		int Cnt = settings.getInt("CurrentCnt", 0);
		// StudyWord supplies the review count and the share statistics for the current book.
		StudyWord studyWord = new StudyWord((int) App.app.getCurrentBookID(),
				getActivity());
		label_progress.setText("进度：" + completeWordCnt + "/" + selectWordCnt);
		label_period.setText("今日需要学习" + Cnt + "/" + MaxCnt + "  今日需复习"
				+ studyWord.GetReStudyOldWordsCnt());
		// 更新统计
		studyCnt = studyWord.GetCompleteWordTime();
		recentCompleteWordCnt = studyWord.GetRecentCompleteWordCnt();
	}

	/**
	 * Recomputes each unit's complete_size as the number of its words with weight above 0 and
	 * writes the rows back, so the next UpdateContentList shows words finished in the study
	 * screen.
	 */
	public void UpdateSrcData() {
		// 更新内容
		DbUtils db = DbUtils.create(getActivity());
		List<BookInfo> listBook = db.findAll(Selector.from(BookInfo.class)
				.where("book_id", "=", App.app.getCurrentBookID()));
		for (BookInfo ele : listBook) {
			List<WordInfo> listTemp = db.findAll(Selector
					.from(WordInfo.class)
					.where("book_id", "=", App.app.getCurrentBookID())
					.and("content_id", "=", ele.getId())
					.and("weight", ">", 0));
			ele.setComplete_size(listTemp.size());
		}
		db.updateAll(listBook);
	}

	/**
	 * Rebuilds both lists from the BookInfo rows with every check reset to "0", and creates new
	 * adapters each time, so any selection not yet saved is lost.
	 */
	public void UpdateContentList() {
		listAll.clear();
		listCollect.clear();
		// 获取内容列表
		DbUtils db = DbUtils.create(getActivity());
		List<BookInfo> listBook = db.findAll(Selector.from(BookInfo.class)
				.where("book_id", "=", App.app.getCurrentBookID()));
		for (BookInfo ele : listBook) {
			HashMap<String, String> objHashMap = new HashMap<String, String>();
			objHashMap.put("id", String.valueOf(ele.getId()));
			objHashMap.put("book_id", String.valueOf(ele.getBook_id()));
			objHashMap.put("content_name", ele.getContent_name());
			objHashMap.put("word_size", String.valueOf(ele.getWord_size()));
			objHashMap.put("complete_size",
					String.valueOf(ele.getComplete_size()));
			objHashMap.put("collect", String.valueOf(ele.getCollect()));
			objHashMap.put("check", "0");
			listAll.add(objHashMap);
		}
		for (HashMap<String, String> objHashMap : listAll) {
			if (objHashMap.get("collect").equalsIgnoreCase("1")) {
				listCollect.add(objHashMap);
			}
		}
		adapterAll = new AllMuluListAdapter(info_list2, listAll,
				R.layout.all_mulu_list);
		info_list2.setAdapter(adapterAll);
		adapterCollect = new CollectMuluListAdapter(info_list1, listCollect,
				R.layout.collect_mulu_list);
		info_list1.setAdapter(adapterCollect);
		// Shows zero selected because every check has just been cleared.
		label_select.setText("全选   已选：0/" + listAll.size());
	}

	/**
	 * Parses the downloaded word file on a new thread and reports back through mHandler with
	 * WM_ENCODE_OK or WM_ENCODE_ERROR; btn_setting stays disabled until one of them arrives.
	 */
	public void EncodeWordFile() {
		btn_setting.setEnabled(false);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String fileName = String.format("Word%04d.100e",
						App.app.getCurrentBookID());
				LSP_ReadingStream rs = new LSP_ReadingStream(getActivity(),
						fileName, "r");
				// The file starts with three integers: the word count, the offset of the string
				// table and its size. A negative value aborts the import.
				WordHeader header = new WordHeader();
				header.WordCount = rs.ReadInteger();
				header.StringPose = rs.ReadInteger();
				header.StringSize = rs.ReadInteger();
				if (header.WordCount < 0 || header.StringPose < 0
						|| header.StringSize < 0) {
					rs.close();
					sendEncodeError();
					return;
				}
				// The string table is read before the records so that every record can be checked
				// against it.
				rs.seek(header.StringPose);
				String[] arrStrings = rs.ReadStringList(header.StringSize);
				if (arrStrings == null) {
					rs.close();
					sendEncodeError();
					return;
				}
				// Skips back past the three header integers, 12 bytes, to the first record.
				rs.seek(12);
				DbUtils db = DbUtils.create(getActivity());
				List<WordInfo> words = new ArrayList<WordInfo>();
				// Each record holds seven integers. SpellingID, PhonicID and MeanID index the
				// string table, and any index outside it aborts the import before anything is
				// saved.
				for (int i = 0; i < header.WordCount; i++) {
					WordData temp = new WordData();
					temp.WordID = rs.ReadInteger();
					temp.ContentID = rs.ReadInteger();
					temp.SpellingID = rs.ReadInteger();
					temp.PhonicID = rs.ReadInteger();
					temp.MeanID = rs.ReadInteger();
					temp.AudioStart = rs.ReadInteger();
					temp.AudioLength = rs.ReadInteger();
					if (!isStringIndex(arrStrings, temp.SpellingID)
							|| !isStringIndex(arrStrings, temp.PhonicID)
							|| !isStringIndex(arrStrings, temp.MeanID)) {
						rs.close();
						sendEncodeError();
						return;
					}
					// The row id is the record's position plus one, so the third record becomes id
					// 3.
					WordInfo wordInfo = new WordInfo(i + 1,
							(int) App.app.getCurrentBookID(), temp.ContentID,
							arrStrings[temp.SpellingID],
							arrStrings[temp.PhonicID],
							arrStrings[temp.MeanID], temp.AudioStart,
							temp.AudioLength, 0, 0, 0);
					words.add(wordInfo);
				}
				rs.close();
				// Rows are saved only after the whole file has parsed, so a bad record leaves the
				// table empty and CheckDownloadState will try the import again.
				for (WordInfo wordInfo : words) {
					db.save(wordInfo);
				}
				// 更新内容表
				List<BookInfo> bookList = db.findAll(Selector
						.from(BookInfo.class)
						.where("book_id", "=", App.app.getCurrentBookID()));
				for (BookInfo ele : bookList) {
					List<WordInfo> wordList = db.findAll(Selector
							.from(WordInfo.class).where("content_id", "=",
									ele.getId())
							.and("book_id", "=", App.app.getCurrentBookID()));
					ele.setWord_size(wordList.size());
				}
				db.updateAll(bookList);
				for (BookInfo ele : bookList) {
					if (ele.getWord_size() == 0) {
						db.delete(ele);
					}
				}
				Message objMessage = new Message();
				objMessage.what = WM_ENCODE_OK;
				mHandler.sendMessage(objMessage);
			}
		});
		t.start();
	}

	/**
	 * True only for 0 to length minus 1; with 500 strings, for example, 499 passes and 500 fails.
	 */
	private static boolean isStringIndex(String[] strings, int index) {
		return index >= 0 && index < strings.length;
	}

	private void sendEncodeError() {
		Message objMessage = new Message();
		objMessage.what = WM_ENCODE_ERROR;
		mHandler.sendMessage(objMessage);
	}

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates the
	 * fragment, normally the main thread, so worker results are handled where views may be
	 * touched.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) { // 定义一个Handler，用于处理解析线程与UI间通讯
			super.handleMessage(msg);
			switch (msg.what) {
			// Import finished: hide the progress, re-enable settings, open the panel and load the
			// lists.
			case WM_ENCODE_OK:
				dlg.setVisibility(View.INVISIBLE);
				btn_setting.setEnabled(true);
				setting.setVisibility(View.VISIBLE);
				UpdateContentList();
				UpdateProgressTipUI();
				break;
			case WM_ENCODE_ERROR:
				btn_setting.setEnabled(true);
				dlg.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), "\u0368解析文件失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case WM_UPDATE_UI:
				// Counts are recomputed in the database before the lists are rebuilt, so
				// UpdateSrcData must run before UpdateContentList and UpdateProgressTipUI.
				if (bInitBoolean) {
					UpdateSrcData();
					UpdateContentList();
					UpdateProgressTipUI();
				}
				break;
			}
		}

	};

	/**
	 * The three header integers, read in this order from offset 0.
	 */
	public class WordHeader {
		int WordCount;
		int StringPose;
		int StringSize;
	}

	/**
	 * One record of seven integers, read in field order.
	 */
	public class WordData {
		int WordID;
		int ContentID;
		int SpellingID;
		int PhonicID;
		int MeanID;
		int AudioStart;
		int AudioLength;
	}
}
