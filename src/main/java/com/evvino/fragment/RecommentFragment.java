/*
 * Shows a server-fed list of recommended books and turns a tap on a book into a request to the
 * parent handler. Startup fetches the list with request key 1. Each JSON row holds up to three
 * books with suffixes 1 to 3, flattened into one map per row for RecommentListAdapter, with one
 * listener per slot. A tapped book whose catalog file already exists locally goes to the parent as
 * message 1000 with its details. Otherwise a key-2 request fetches its download path and a reply
 * with state 1 sends message 1003. Only one key-2 request may be outstanding, and the pending
 * fields pin which tap its reply belongs to.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.pc.ioc.app.Ioc;
import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.adapter.RecommentListAdapter;
import com.evvino.adapter.RecommentListAdapter.MyClickListener;
import com.evvino.application.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RecommentFragment extends BaseFragment {

	/**
	 * Set by the injection performed in onCreateView.
	 */
	@InjectView
	ListView info_list;
	/**
	 * One map per JSON row, keyed ID1..Style1, ID2..Style2 and ID3..Style3.
	 */
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	Handler hParentHandler;
	public int m_nPosition = 0;
	public String m_strSavePath;
	public String m_strID;
	/**
	 * True from sending a key-2 request until its success or error callback. Taps in between are
	 * dropped.
	 */
	private boolean m_bInfoPending = false;//下载信息请求是否未返回
	/**
	 * Snapshot of the tap that started the pending request. Later taps overwrite m_strID,
	 * m_strSavePath and m_nPosition, and resultOk restores these.
	 */
	private String m_strPendingID;
	private String m_strPendingSavePath;
	private int m_nPendingPosition;

	/**
	 * The three listeners differ only in the ID key they read. Each stores the row first because
	 * OnClickBook reads list.get(m_nPosition).
	 */
	private MyClickListener mListener1 = new MyClickListener() {
		@Override
		public void myOnClick(int position) {
			m_nPosition = position;
			String id = list.get(position).get("ID1");
			OnClickBook(id);
		}

	};
	private MyClickListener mListener2 = new MyClickListener() {
		@Override
		public void myOnClick(int position) {
			m_nPosition = position;
			String id = list.get(position).get("ID2");
			OnClickBook(id);
		}

	};
	private MyClickListener mListener3 = new MyClickListener() {
		@Override
		public void myOnClick(int position) {
			m_nPosition = position;
			String id = list.get(position).get("ID3");
			OnClickBook(id);
		}

	};

	public RecommentFragment() {
		this.hParentHandler = new Handler();
	}

	public RecommentFragment(Handler parent_handler) {
		hParentHandler = parent_handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View mainView = inflater.inflate(R.layout.fragment_recomment,
				container, false);
		Handler_Inject.injectFragment(this, mainView);
		return mainView;
	}

	public void OnClickBook(String id) {
		// The catalog file's existence alone decides between reporting the book now and fetching
		// its download info.
		m_strSavePath=App.app.GetMuLuPath(id);
		m_strID = id;
		File fileMulu = new File(m_strSavePath);
		if (fileMulu.exists()) {
			Message msg = new Message();
			msg.what = 1000;
			HashMap<String, String> map = new HashMap<String, String>();

			// The ID is matched case-insensitively against ID1, ID2 and ID3 in that order, and the
			// first match wins. For example, tapping "b" in a row with ID1 "a" and ID2 "b" copies
			// Name2, Picture2 and so on under unsuffixed keys. If nothing matches, an empty map is
			// still sent.
			if (id.equalsIgnoreCase(list.get(m_nPosition).get("ID1"))) {
				map.put("ID", list.get(m_nPosition).get("ID1"));
				map.put("Name", list.get(m_nPosition).get("Name1"));
				map.put("Picture", list.get(m_nPosition).get("Picture1"));
				map.put("Author", list.get(m_nPosition).get("Author1"));
				map.put("Grade", list.get(m_nPosition).get("Grade1"));
				map.put("Style", list.get(m_nPosition).get("Style1"));
			} 
			else if (id.equalsIgnoreCase(list.get(m_nPosition).get("ID2"))) {
				map.put("ID", list.get(m_nPosition).get("ID2"));
				map.put("Name", list.get(m_nPosition).get("Name2"));
				map.put("Picture", list.get(m_nPosition).get("Picture2"));
				map.put("Author", list.get(m_nPosition).get("Author2"));
				map.put("Grade", list.get(m_nPosition).get("Grade2"));
				map.put("Style", list.get(m_nPosition).get("Style2"));
			}
			else if (id.equalsIgnoreCase(list.get(m_nPosition).get("ID3"))) {
				map.put("ID", list.get(m_nPosition).get("ID3"));
				map.put("Name", list.get(m_nPosition).get("Name3"));
				map.put("Picture", list.get(m_nPosition).get("Picture3"));
				map.put("Author", list.get(m_nPosition).get("Author3"));
				map.put("Grade", list.get(m_nPosition).get("Grade3"));
				map.put("Style", list.get(m_nPosition).get("Style3"));
			}
			msg.obj = map;
			hParentHandler.sendMessage(msg);

		} else {
			// No queue: a tap during an outstanding request is lost, though the selection fields
			// above were already overwritten.
			if (m_bInfoPending) {
				return;
			}
			m_bInfoPending = true;
			m_strPendingID = id;
			m_strPendingSavePath = m_strSavePath;
			m_nPendingPosition = m_nPosition;
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			// Key 2 routes the reply to the key-2 branches of resultOk and resultErr.
			config.setKey(2);
			LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
			paHashMap.put("flag", "9");
			paHashMap.put("bid", id);
			FastHttpHander.ajaxGet("http://mobile.books.example/mobile/interface/book.jsp?act=category",
					paHashMap, config, this);
		}

	}

	@InjectInit
	private void init() {
		Ioc.getIoc().getLogger().s("子类的初始化");
		// Runs after injection and fetches the list with flag 4 under key 1.
		InternetConfig config = new InternetConfig();
		config.setSave(false);
		config.setKey(1);
		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("flag", "4");
		FastHttpHander.ajaxGet("http://mobile.books.example/mobile/interface/book.jsp?act=category", paHashMap,
				config, this);
	}

	@InjectHttpOk({ 1, 2 })
	private void resultOk(ResponseEntity r) throws JSONException {
		// Rows are appended without clearing list. Every row must carry all 18 string fields, or
		// getString throws. Rows parsed before the throw stay in list, but no adapter is attached.
		if (r.getKey() == 1) {
			JSONArray jsonArray = new JSONArray(r.getContentAsString());
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("ID1", jsonArray.getJSONObject(i).getString("ID1"));
				map.put("Name1", jsonArray.getJSONObject(i).getString("Name1"));
				map.put("Picture1",
						jsonArray.getJSONObject(i).getString("Picture1"));
				map.put("Author1",
						jsonArray.getJSONObject(i).getString("Author1"));
				map.put("Grade1", jsonArray.getJSONObject(i).getString("Grade1"));
				map.put("Style1", jsonArray.getJSONObject(i).getString("Style1"));

				map.put("ID2", jsonArray.getJSONObject(i).getString("ID2"));
				map.put("Name2", jsonArray.getJSONObject(i).getString("Name2"));
				map.put("Picture2",
						jsonArray.getJSONObject(i).getString("Picture2"));
				map.put("Author2",
						jsonArray.getJSONObject(i).getString("Author2"));
				map.put("Grade2", jsonArray.getJSONObject(i).getString("Grade2"));
				map.put("Style2", jsonArray.getJSONObject(i).getString("Style2"));
				
				map.put("ID3", jsonArray.getJSONObject(i).getString("ID3"));
				map.put("Name3", jsonArray.getJSONObject(i).getString("Name3"));
				map.put("Picture3",
						jsonArray.getJSONObject(i).getString("Picture3"));
				map.put("Author3",
						jsonArray.getJSONObject(i).getString("Author3"));
				map.put("Grade3", jsonArray.getJSONObject(i).getString("Grade3"));
				map.put("Style3", jsonArray.getJSONObject(i).getString("Style3"));
				
				list.add(map);
			}
			RecommentListAdapter adapter = new RecommentListAdapter(info_list,
					list, R.layout.recomment_list, mListener1,mListener2,mListener3);

			info_list.setAdapter(adapter);
		} else if (r.getKey() == 2) {
			// The flag is cleared and the snapshot restored before any parsing. A malformed reply
			// therefore cannot leave the guard stuck, and the reply applies to the tap that sent
			// it.
			m_bInfoPending = false;
			m_strID = m_strPendingID;
			m_strSavePath = m_strPendingSavePath;
			m_nPosition = m_nPendingPosition;
			JSONObject jsonObject = new JSONObject(r.getContentAsString());
			int code = jsonObject.getInt("state");
			// State 0 shows the server's info text, state 1 builds the download request, and any
			// other state is ignored.
			if (code == 0) {
				Toast.makeText(getActivity(), jsonObject.getString("info"),
						Toast.LENGTH_SHORT).show();
			} else if (code == 1) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("download",
						"http://" + jsonObject.getString("path"));
				map.put("save", m_strSavePath);
				Message msg = new Message();
				msg.what = 1003;
				// Same slot matching as in OnClickBook, run against the restored row and ID.
				if (m_strID.equalsIgnoreCase(list.get(m_nPosition).get("ID1"))) {
					map.put("ID", list.get(m_nPosition).get("ID1"));
					map.put("Name", list.get(m_nPosition).get("Name1"));
					map.put("Picture", list.get(m_nPosition).get("Picture1"));
					map.put("Author", list.get(m_nPosition).get("Author1"));
					map.put("Grade", list.get(m_nPosition).get("Grade1"));
					map.put("Style", list.get(m_nPosition).get("Style1"));
				} 
				else if (m_strID.equalsIgnoreCase(list.get(m_nPosition).get("ID2"))) {
					map.put("ID", list.get(m_nPosition).get("ID2"));
					map.put("Name", list.get(m_nPosition).get("Name2"));
					map.put("Picture", list.get(m_nPosition).get("Picture2"));
					map.put("Author", list.get(m_nPosition).get("Author2"));
					map.put("Grade", list.get(m_nPosition).get("Grade2"));
					map.put("Style", list.get(m_nPosition).get("Style2"));
				}
				else if (m_strID.equalsIgnoreCase(list.get(m_nPosition).get("ID3"))) {
					map.put("ID", list.get(m_nPosition).get("ID3"));
					map.put("Name", list.get(m_nPosition).get("Name3"));
					map.put("Picture", list.get(m_nPosition).get("Picture3"));
					map.put("Author", list.get(m_nPosition).get("Author3"));
					map.put("Grade", list.get(m_nPosition).get("Grade3"));
					map.put("Style", list.get(m_nPosition).get("Style3"));
				}
				msg.obj = map;
				hParentHandler.sendMessage(msg);
			}
		}
	}

	@InjectHttpErr({ 1, 2 })
	private void resultErr(ResponseEntity r) {
		// Only a key-2 failure reopens the tap guard, so the user can retry. Both keys show the
		// failure toast.
		if (r.getKey() == 2) {
			m_bInfoPending = false;
		}
		Toast.makeText(activity, "通信失败！", Toast.LENGTH_SHORT).show();
	}

}
