/*
 * Lists a book's words, chosen by whether the user has learned them, and keeps loading further
 * pages of the book from the server. initScores reads the first book words and the user's scored
 * words from the launch JSON. sortWordData then moves the words that sign selects into listShow,
 * and list mirrors listShow as string maps for the adapter. Message 1 attaches a fresh adapter and
 * calls loadPage. Each non-empty page posts message 1 again, so pages are requested one after
 * another until a page returns no words.
 */
package com.evvino.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectResume;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.adapter.WordListAdapter;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.WordData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_word_list)
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class WordListActivity extends CustomActivity {
	@InjectView(R.id.info_list)
	ListView info_list;
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	// The user's scored words, used by sortWordData to mark each book word learned or not.
	public List<WordData> listUser = new ArrayList<WordData>();

	private int typeMode = 1;
	// Every selected word from the launch data and all pages so far; it is cleared only in
	// initScores.
	List<WordData> listShow = new ArrayList<WordData>();
	// Incremented before each request, so the first request asks for page 1.
	private int curPage = 0;
	private int bookId = 0;
	// Selects which words are shown: 0 learned only, 1 unlearned before the current content, 2 all
	// unlearned, 3 both groups.
	private int sign = 0;

	public String img;

	public String id;
	public String m_strSavePath;

	@InjectResume
	private void resume() {
	}

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Typeface type = Typeface.createFromAsset(getAssets(),
					"font/kingsoft_phonetic_ue.ttf");
			switch (msg.what) {
			case 1:
				WordListAdapter adapter = new WordListAdapter(info_list, list,
						R.layout.word_list, type);

				info_list.setAdapter(adapter);
				// Every adapter refresh asks for the next page, which drives the paging chain.
				loadPage();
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
		// list and listUser are emptied even without extras.
		list.clear();
		listUser.clear();
		if (bundle != null) {
			try {
				listShow.clear();
				bookId = bundle.getInt("bookId");
				typeMode = bundle.getInt("typeMode");
				JSONObject json = new JSONObject(bundle.getString("json"));

				List<WordData> listBook = new ArrayList<WordData>();
				WordData
						.getFormJSONArray(json.getJSONArray("list_book"), listBook);
				Log.i("com.evvino", "list_user=" + json.getJSONArray("list_user"));
				WordData.createFormScoreJSONArray(json.getJSONArray("list_user"),
						listUser);
				sign = bundle.getInt("sign");
				sortWordData(listBook, listUser, sign);
				WordData.arrayToMapList(listShow, list, typeMode);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Sent even without extras, so paging still starts, with bookId 0.
		mHandler.sendEmptyMessage(1);
	}
	
	private void loadPage() {
		curPage++;
		App.getHttp("http://service.example/service/", new StringHandler() {
			@Override
			public void onJSONObject(JSONObject json) throws JSONException {
				Log.i("com.evvino", "loadPage=" + json);

				List<WordData> listBook = new ArrayList<WordData>();
				WordData
						.getFormJSONArray(json.getJSONArray("list_book"), listBook);
				// An empty page posts nothing, which ends the chain.
				if (listBook.size() > 0) {
					sortWordData(listBook, listUser, sign);
					// list is rebuilt from the whole listShow, including earlier pages.
					list.clear();
					WordData.arrayToMapList(listShow, list, typeMode);
					mHandler.sendEmptyMessage(1);
				}
			}
		}, "action", "book_word_list", "book", bookId + "", "page", curPage
				+ "", "option", typeMode + "");
	}
	
	// A matched word gets state (8 − user state) × 4 when the user state is above 1, so state 3
	// gives 20. Otherwise a matched word gets 0. An unmatched word gets −10000.
	public void sortWordData(List<WordData> listBook, List<WordData> listUser,
			int sign) {
		for (WordData data : listBook) {
			boolean isFinded = false;
			// There is no break, so if a spelling appears twice in listUser, the last match sets
			// the state.
			for (WordData data2 : listUser) {
				if (data.Spelling.equals(data2.Spelling)) {
					isFinded = true;
					if (data2.state > 1) {
						data.state = (8 - data2.state) * 4;
					} else {
						data.state = 0;
					}
				}
			}

			if (!isFinded) {
				data.state = -10000;
				// With sign 1, an unlearned word is kept only when its ContentID is below App's
				// current content ID.
				if ((data.ContentID < App.app
						.getCurrentContentID() && sign == 1)) {
					listShow.add(data);
				} else if (sign == 2 || sign == 3) {
					listShow.add(data);
				}
			} else {
				if (sign == 0 || sign == 3) {
					// Learned words are inserted at the front, so they appear above unlearned ones
					// and in reverse order of arrival.
					listShow.add(0, data);
				}
			}
		}
	}
	
	@InjectMethod(@InjectListener(ids = { R.id.btn_back }, listeners = OnClick.class))
	private void click(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			WordListActivity.this.OnBack();
			break;
		}
	}
	
	// Cancels with a "result" extra and closes, returning to the screen that opened this list.
	public void OnBack() {
		Intent mIntent = new Intent();
		mIntent.putExtra("result", "new group");
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentShownActivity(this);
	}
}
