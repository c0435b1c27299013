/*
 * Shows how many words are still unlearned in a book and in its earlier chapters, lists related
 * books, and passes the user's choice back to the launching screen. initScores parses the launch
 * JSON, sets which hint rows are visible, fills list with related books and posts message 1 so the
 * handler attaches the adapter. Taps and handler messages 101 and 102 lead either to openBook,
 * which returns a RESULT_OK result and closes, or to loadBookWords, which fetches the user's word
 * list and opens WordListActivity. bookId, contentId and typeMode are set in initScores and read
 * by those later calls.
 */
package com.evvino.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.adapter.WordBookAdapter;
import com.evvino.application.App;
import com.evvino.application.StringHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_word_empty)
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class WordEmptyActivity extends CustomActivity {
	@InjectView(R.id.info_list)
	ListView info_list;
	// One row per related book that still has unadded words, holding every field of that book's
	// JSON object as a string; it is handed to WordBookAdapter when message 1 arrives.
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	@InjectView(R.id.layout_cur_book)
	RelativeLayout layout_cur_book;

	@InjectView(R.id.layout_cur_book_complete)
	RelativeLayout layout_cur_book_complete;

	@InjectView(R.id.tv_cur_book)
	TextView tv_cur_book;

	@InjectView(R.id.tv_cur_book_complete)
	TextView tv_cur_book_complete;

	@InjectView(R.id.layout_pre_content)
	RelativeLayout layout_pre_content;

	@InjectView(R.id.tv_pre_content)
	TextView tv_pre_content;

	// Stays 1 when the extras lack the "(t)" key; it is sent to the server as "option" and
	// forwarded to WordListActivity.
	private int typeMode = 1;
	private int bookId = 0;
	private int contentId = 0;
	public String img;
	public String id;
	public String m_strSavePath;

	private final static String WORD_HINT_CUR_BOOK = "本书还有%d个单词没有背";
	private final static String WORD_HINT_CUR_BOOK_COMPLETE = "本书%d个单词已全部背过了";
	private final static String WORD_HINT_PRE_CONTENT = "前置章节有%d个单词没有背";

	// Message 1 attaches the adapter only after list is complete. Messages 101 and 102 take a book
	// id from arg1, then either return that book at unit 1 with content 0, or list its unlearned
	// words with sign 2.
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				WordBookAdapter adapter = new WordBookAdapter(info_list, list,
						R.layout.word_list_book, mHandler);

				info_list.setAdapter(adapter);
				break;

			case 101:
				openBook(msg.arg1, 0, 1);
				break;

			case 102:
				loadBookWords(msg.arg1, 2);
				break;
			}
		}
	};

	@InjectInit
	private void init() {
		initScores();
	}

	// 从启动参数读取单词信息
	private void initScores() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String json = bundle.getString("json");
			typeMode = bundle.getInt("(t)", 1);
			if (json != null) {
				try {
					JSONObject jso = new JSONObject(json);
					JSONObject jsonObj = jso.getJSONObject("bookWords");
					int preWord = jsonObj.getInt("has_preWord");
					int nextWord = jsonObj.getInt("has_nextWord");
					bookId = jsonObj.getInt("bookId");
					contentId = jsonObj.getInt("contentId");

					// The pre-content row needs preWord > 0 and the current-book row needs
					// nextWord > 0. The completion row shows only when both are 0.
					layout_pre_content.setVisibility(preWord > 0 ? View.VISIBLE
							: View.GONE);
					layout_cur_book.setVisibility(nextWord > 0 ? View.VISIBLE
							: View.GONE);
					layout_cur_book_complete
							.setVisibility(preWord + nextWord > 0 ? View.GONE
									: View.VISIBLE);

					tv_pre_content.setText(String.format(WORD_HINT_PRE_CONTENT, preWord));
					// The current-book hint counts both groups, so preWord 3 and nextWord 5
					// display 8.
					tv_cur_book.setText(String.format(WORD_HINT_CUR_BOOK, preWord
							+ nextWord));

					JSONArray jsonArray = jso.getJSONArray("booksRelated");
					JSONObject bookInfo = jso.getJSONObject("bookInfo");
					if (bookInfo != null) {
						tv_cur_book_complete.setText(String.format(
								WORD_HINT_CUR_BOOK_COMPLETE, bookInfo.getInt("wordCount")));
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject bookNext = jsonArray.getJSONObject(i);
							// A book whose wordCount equals its addedCount, for example 100 and
							// 100, is left out of the list.
							if (bookNext.getInt("wordCount") > bookNext
									.getInt("addedCount")) {
								Log.i("com.evvino", "bookNext=" + bookNext);
								HashMap<String, String> map = new HashMap<String, String>();

								// Every key is copied with getString, so numeric fields reach the
								// adapter as text.
								Iterator<String> iterator = bookNext.keys();
								while (iterator.hasNext()) {
									String key = iterator.next();
									map.put(key, bookNext.getString(key));
								}

								list.add(map);
							}
						}

						mHandler.sendEmptyMessage(1);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_back, R.id.tv_pre_content_view,
			R.id.tv_cur_book_work, R.id.tv_cur_book_view,
			R.id.tv_pre_content_work }, listeners = OnClick.class))
	private void click(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			WordEmptyActivity.this.OnBack();
			break;

		// The pre-content action returns unit 5 with the stored contentId, while the current-book
		// action returns unit 1.
		case R.id.tv_pre_content_work:
			openBook(bookId, contentId, 5);
			break;

		case R.id.tv_pre_content_view:
			// Sign 1 makes WordListActivity show only unlearned words from chapters before the
			// current one. Sign 2 shows all unlearned words in the book.
			loadBookWords(bookId, 1);
			break;

		case R.id.tv_cur_book_work:
			openBook(bookId, contentId, 1);
			break;

		case R.id.tv_cur_book_view:
			loadBookWords(bookId, 2);
			break;
		}
	}

	// Requests action user_word_list for the book with typeMode as option. The callback bundles
	// the raw response with sign, typeMode and bookId and starts WordListActivity, leaving this
	// screen open beneath it.
	private void loadBookWords(final int bookId, final int sign) {
		App.getHttp("http://service.example/service/", new StringHandler() {
			@Override
			public void onJSONObject(JSONObject json) throws JSONException {

				Bundle bundle = new Bundle();
				bundle.putString("json", json.toString());
				bundle.putInt("sign", sign);
				bundle.putInt("typeMode", typeMode);
				bundle.putInt("bookId", bookId);
				Intent intent = new Intent();
				intent.setClass(WordEmptyActivity.this, WordListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}, "action", "user_word_list", "book", bookId + "", "option", typeMode
				+ "");
	}
	
	// Cancels with a "result" extra so the caller can tell a back press from a chosen book.
	public void OnBack() {
		Intent mIntent = new Intent();
		mIntent.putExtra("result", "new group");
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}
	
	// The caller reads bookId, contentId and preUnit from the result; unit is 1 for the current
	// book and 5 for the pre-content chapters.
	public void openBook(int bookId, int contentId, int unit) {
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("bookId", bookId);
		bundle.putInt("contentId", contentId);
		bundle.putInt("preUnit", unit);
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen with App as the one in front each time it returns to the
		// foreground.
		App.setCurrentShownActivity(this);
	}
}
