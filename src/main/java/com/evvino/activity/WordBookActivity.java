/*
 * Shows the user's word books, fetched from the service in spelling mode (typeMode 1) or meaning
 * mode (typeMode 2). Switching mode reloads the list. Rows post codes 101–103 to mHandler, with
 * the book id in arg1. Code 101 returns the chosen book to the calling activity, 102 fetches that
 * book's words and opens WordListActivity, and 103 asks for confirmation, then deletes the book's
 * words and reloads.
 */
package com.evvino.activity;

import android.content.Intent;
import android.graphics.Color;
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

//生词本
@InjectLayer(R.layout.activity_word_book)
public class WordBookActivity extends CustomActivity {

	@InjectView(R.id.tv_word2_spell)
	TextView tv_word2_spell;
	
	@InjectView(R.id.tv_word2_meaning)
	TextView tv_word2_meaning;
	
	@InjectView(R.id.list_empty)
	RelativeLayout list_empty;
	
	@InjectView(R.id.info_list)
	ListView info_list;
	public String img;
	public String id;
	public String m_strSavePath;
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Sent as "option" on every request and passed on to WordListActivity, so loads and deletes
	 * always act on the mode shown.
	 */
	private int typeMode = 1;//1为拼写，2为释义
	public Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			//单击单词本
			case 101:
			{
					// Picks the book for the caller with contentId 0 and preUnit 1, and closes
					// this screen.
					openBook(msg.arg1, 0, 1);
				break;
			}
			//单击单词本阅读
			case 102:
			{
				loadBookWords(msg.arg1, 3);
				break;
			}
			//单击单词本删除
			case 103:
			{
				// arg1 is copied to a final local because the Message is recycled once
				// handleMessage returns, before the dialog's onOK can run.
				final int id = msg.arg1;
				App.showAlertDialog(WordBookActivity.this, "是否确定删除该课本单词信息？", "取消", "确定",
						new StringHandler() {
							@Override
							public void onOK() {
								deleteBookWords(id);
							}
						});
				break;
			}
			case 1:
			{
				// A new adapter is built on each load and given mHandler, so its rows can post
				// codes 101–103 back here.
				WordBookAdapter myadapter = new WordBookAdapter(info_list, list, R.layout.word_list_book, mHandler);
				info_list.setAdapter(myadapter);
				break;
			}
			}
		
		}
		
	};
    
	@InjectInit
	private void init() {
		initScores();
	}
	
	private void initScores() {
		
		loadBookWords();
		initWordTypeView();
	}
	
	@InjectMethod(@InjectListener(ids = {R.id.btn_back, R.id.tv_word2_spell, R.id.tv_word2_meaning}, listeners = OnClick.class))
	private void click(View view)
	{
		
		switch (view.getId()) {
		case R.id.btn_back:
			OnBack();
			break;
		case R.id.tv_word2_spell:
			// Tapping the tab that is already active returns early, with no reload or restyling.
			if (typeMode == 1) return;
			typeMode = 1;
			loadBookWords();
			break;
		case R.id.tv_word2_meaning:
			if (typeMode == 2) return;
			typeMode = 2;
			loadBookWords();
		}

		// Also runs after btn_back, and after a mode switch, to restyle the two tabs.
		initWordTypeView();
		
	}
	
	/**
	 * 初始化单词拼写、释义界面显示
	 */
	public void initWordTypeView(){
		// Any value other than 2 shows spelling as the selected tab.
		if(typeMode==2){
			tv_word2_spell.setBackgroundResource(R.drawable.shape_word3_btn_normal);
			tv_word2_spell.setTextColor(Color.parseColor("#222222"));
			tv_word2_meaning.setBackgroundResource(R.drawable.shape_word3_btn_select);
			tv_word2_meaning.setTextColor(Color.parseColor("#ffffff"));
		}else{
			tv_word2_meaning.setBackgroundResource(R.drawable.shape_word3_btn_normal);
			tv_word2_meaning.setTextColor(Color.parseColor("#222222"));
			tv_word2_spell.setBackgroundResource(R.drawable.shape_word3_btn_select);
			tv_word2_spell.setTextColor(Color.parseColor("#ffffff"));
		}
    }
    
	private void loadBookWords() {
		App.getHttp("http://service.app.example/service/", new StringHandler() {
			public void onJSONObject(JSONObject json) throws JSONException {
				Log.i("com.evvino", "books=" + json);
				JSONArray tmp = getJSONArray("books");
				list.clear();
				for (int i = 0; i < tmp.length(); i++) {
					JSONObject o = tmp.getJSONObject(i);
					HashMap<String, String> omap = new HashMap<String, String>();
					Iterator<String> iterator = o.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						omap.put(key, o.getString(key));
					}
					// Every row gets with_delete set to "delete" for the adapter.
					omap.put("with_delete", "delete");
					list.add(omap);
				}
				// With no books, the empty placeholder replaces the list, and the previous adapter
				// is left on the hidden ListView.
				if(list.size() > 0) {
					// The adapter is set through mHandler's code 1, not directly in this callback.
					mHandler.sendEmptyMessage(1);
					list_empty.setVisibility(View.GONE);
					info_list.setVisibility(View.VISIBLE);
				} else {
					list_empty.setVisibility(View.VISIBLE);
					info_list.setVisibility(View.GONE);
				}
				
			}
		}, "action", "book_word_report", "option", "" + typeMode);
	}
	
	/**
	 * Any reply reloads the list in the current mode. The reply's content is not checked.
	 */
	private void deleteBookWords(final int book) {
		App.getHttp("http://service.app.example/service/", new StringHandler() {
			public void onJSONObject(JSONObject json) {
				loadBookWords();
			}
		}, "action", "word_delete_book", "book", "" + book, "option", "" + typeMode);
	}
	
	/**
	 * sign is 3 when called from code 102. The word list travels to WordListActivity as a raw JSON
	 * string, together with sign, typeMode and bookId.
	 */
	private void loadBookWords(final int book, final int sign) {
		App.getHttp("http://service.app.example/service/", new StringHandler() {
			public void onJSONObject(JSONObject json) {
				Bundle bundle = new Bundle();
				bundle.putString("json", json.toString());
				bundle.putInt("sign", sign);
				bundle.putInt("typeMode", typeMode);
				bundle.putInt("bookId", book);
				Intent intent = new Intent();
				intent.setClass(WordBookActivity.this, WordListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent); 
			}
		}, "action", "user_word_list", "book", "" + book, "option", "" + typeMode);
	}
	
	public void OnBack()
	{
		finish();
	}
	
	/**
	 * Does not navigate by itself. It returns bookId, contentId (Type) and preUnit with RESULT_OK
	 * to the activity that started this one, then finishes.
	 */
	public void openBook(int ID, int Type, int preUnit) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("bookId", ID);
		bundle.putInt("contentId", Type);
		bundle.putInt("preUnit", preUnit);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with App as the one currently shown, on every resume.
		App.setCurrentShownActivity(this);
	}
}
