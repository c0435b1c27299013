/*
 * Shows the books returned by a keyword or barcode search or by a grade/style category query, and
 * lets the user collect a book or open it. The hosting LibraryActivity gets mHandler in
 * onCreateView and posts message 1 (search) or 2 (category), which start GET requests tagged with
 * keys 1 to 4; the injection framework routes their responses to resultOk or resultErr by that
 * key. The shared list backs the adapter and is indexed by m_nPostion for collect and open
 * actions. Opening a book either sends its fields to the parent handler as message 1000, or first
 * fetches a download path (key 4) and then sends message 1003.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.app.Ioc;
import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnItemClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.activity.LibraryActivity;
import com.evvino.activity.LoginActivity;
import com.evvino.adapter.BookListAdapter;
import com.evvino.application.App;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppressed because the fragment has a constructor that takes arguments, alongside the
 * no-argument one.
 */
@SuppressLint("ValidFragment")
public class ResultFragment extends BaseFragment {

	/**
	 * Set to this in onCreateView so the anonymous collect listener can pass the fragment, not
	 * itself, as the HTTP callback target.
	 */
	public BaseFragment currentFragment;

	@InjectView
	public TextView label_key;

	/**
	 * Item clicks are bound by name to the clicks method below.
	 */
	@InjectView(binders = @InjectBinder(listeners = OnItemClick.class, method = "clicks"))
	ListView info_list;

	/**
	 * Used as the list's empty view; its background is httptip1 while a request runs and httptip2
	 * when a response holds no books.
	 */
	@InjectView
	ImageView img;

	/**
	 * Each row holds ID, Name, Picture, Author, Grade, Style and IsCollect ("0" or "1"), filled
	 * only by resultOk for keys 1 and 2.
	 */
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	public BookListAdapter myadapter;

	/**
	 * Index into list of the last clicked row, read by the open (1000), collect (key 3) and
	 * download (key 4) paths.
	 */
	public int m_nPostion = 0;

	public String m_strSavePath;

	Handler hParentHandler;

	public String m_strID;

	/**
	 * Snapshot of the book whose key-4 request is in flight; the response restores these, because
	 * clicks and OnClickBook overwrite m_nPostion, m_strID and m_strSavePath even when they then
	 * return early.
	 */
	private boolean m_bInfoPending = false;//下载信息请求是否未返回
	private String m_strPendingID;
	private String m_strPendingSavePath;
	private int m_nPendingPostion;

	// 由框架在注入完成后自动调用
	@InjectInit
	private void init() {
		Ioc.getIoc().getLogger().s("子类的初始化");
		info_list.setEmptyView(img);
	}

	public ResultFragment() {
		this.hParentHandler = new Handler();
	}

	/**
	 * h receives message 1000 (book already on disk) and 1003 (download info) from this fragment.
	 */
	public ResultFragment(Handler h) {
		hParentHandler = h;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.currentFragment = this;
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_result, container, false);
		// Injection fills the annotated views and then runs init, so label_key, info_list and img
		// are null before this call.
		Handler_Inject.injectFragment(this, view); // 注入，这个方法不能忘。
		LibraryActivity parent = (LibraryActivity) getActivity();
		// Hands mHandler to the activity before calling OnSendMessage; within this class, mHandler
		// is the only caller of OnSearch and OnSelect.
		parent.setHandler(mHandler);
		parent.OnSendMessage();
		return view;
	}

	/**
	 * what 1 carries a keyword String in obj and arg1 1 for a barcode scan; what 2 carries a
	 * HashMap with Integer grade, Integer style and String key; other values are ignored.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			Log.i("ResultFragment", "handleMessage." + msg.what + ","
					+ msg.arg1);
			switch (msg.what) {
			case 1:
				OnSearch((String) msg.obj, msg.arg1);
				break;
			case 2:
				HashMap<Object, Object> map = (HashMap<Object, Object>) msg.obj;
				OnSelect((Integer) map.get("grade"), (Integer) map.get("style"),
						(String) map.get("key"));
				break;
			}
		}
	};

	/**
	 * Category query: key 2, flag 3; its response is parsed as a top-level JSON array with
	 * capitalised field names.
	 */
	public void OnSelect(int grade, int style, String key) {
		label_key.setText(key + "结果");
		img.setBackgroundResource(R.drawable.httptip1);

		InternetConfig config = new InternetConfig();
		config.setSave(false);
		config.setKey(2);
		config.setCharset("utf-8");

		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("flag", "3");
		paHashMap.put("grade", String.valueOf(grade));
		paHashMap.put("style", String.valueOf(style));
		// LinkedHashMap keeps the query parameters in insertion order.
		paHashMap.put("uid", String.valueOf(App.app.getUserID()));

		FastHttpHander.ajaxGet("http://mobile.books.example/mobile/interface/book.jsp?act=category", paHashMap, config,
				this); // 会执行 resultOk 方法
	}

	/**
	 * Keyword search: key 1 with cookies enabled; when isQRCode is 1 the label reads as a barcode
	 * result instead of showing the raw key.
	 */
	public void OnSearch(String key, int isQRCode) {
		label_key.setText((isQRCode == 1 ? "条形码扫描" : key) + "结果");
		img.setBackgroundResource(R.drawable.httptip1);
		InternetConfig config = new InternetConfig();
		config.setSave(false);
		config.setKey(1);
		config.setCookies(true);
		config.setCharset("utf-8");
		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("name", URLEncoder.encode(key));
		paHashMap.put("uid", String.valueOf(App.app.getUserID()));

		FastHttpHander.ajaxGet("http://www.books.example/interface/book.jsp?act=category", paHashMap, config,
				this); // 会执行 resultOk 方法
		Log.e(FastHttpHander.class.getSimpleName(), "--------------------------"
				+ this.getClass());
	}

	/**
	 * If the file from GetMuLuPath exists the row is forwarded at once as message 1000; otherwise
	 * a key-4 request asks for a download path, unless one is already pending.
	 */
	public void OnClickBook(String strID) {
		m_strSavePath = App.app.GetMuLuPath(strID);
		m_strID = strID;
		File fileMulu = new File(m_strSavePath);
		if (fileMulu.exists()) {
			Message msg = new Message();
			msg.what = 1000;
			HashMap<String, String> map = new HashMap<String, String>();
			// Fields come from list at m_nPostion, not from strID, so callers must first set
			// m_nPostion to the row holding strID, as clicks does.
			map.put("ID", list.get(m_nPostion).get("ID"));
			map.put("Name", list.get(m_nPostion).get("Name"));
			map.put("Picture", list.get(m_nPostion).get("Picture"));
			map.put("Author", list.get(m_nPostion).get("Author"));
			map.put("Grade", list.get(m_nPostion).get("Grade"));
			map.put("Style", list.get(m_nPostion).get("Style"));
			msg.obj = map;
			hParentHandler.sendMessage(msg);
		} else {
			// While a key-4 request is pending, further clicks start no request; resultOk or
			// resultErr clear the flag.
			if (m_bInfoPending) {
				return;
			}
			m_bInfoPending = true;
			m_strPendingID = strID;
			m_strPendingSavePath = m_strSavePath;
			m_nPendingPostion = m_nPostion;
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			config.setKey(4);

			LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
			paHashMap.put("flag", "9");
			paHashMap.put("bid", strID);

			FastHttpHander.ajaxGet("http://mobile.books.example/mobile/interface/book.jsp?act=category", paHashMap, config,
					this); // 会执行 resultOk 方法
		}
	}

	public void clicks(AdapterView<?> parent, View view, int position, long id) {
		m_nPostion = position;
		OnClickBook(list.get(position).get("ID"));
	}

	@InjectHttpErr({ 1, 2, 3, 4 }) // 多个key 就写成这样。
	private void resultErr(ResponseEntity r) {
		// Only key 4 clears the flag; otherwise a failed download-info request would block every
		// later open.
		if (r.getKey() == 4) {
			m_bInfoPending = false;
		}
		Toast.makeText(getActivity(), "通信失败！", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collect button handler: key 3, flag 7, with the login cookie string sent as a Cookie header
	 * when it is not empty.
	 */
	private BookListAdapter.MyClickListener mListener1 = new BookListAdapter.MyClickListener() {

		@Override
		public void myOnClick(int position) {
			m_nPostion = position;
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			config.setKey(3);
			if (!App.app.loginCookies.isEmpty()) {
				HashMap<String, Object> head = new HashMap<String, Object>();
				head.put("Cookie", App.app.loginCookies);
				config.setHead(head);
			}
			LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
			paHashMap.put("flag", "7");
			paHashMap.put("uid", String.valueOf(App.app.getUserID()));
			paHashMap.put("bid", list.get(position).get("ID"));
			FastHttpHander.ajaxGet("http://mobile.books.example/mobile/interface/book.jsp?act=category", paHashMap, config,
					currentFragment); // 会执行
										// resultOk
										// 方法
		}

	};

	@InjectHttpOk({ 1, 2, 3, 4 })
	private void resultOk(ResponseEntity r) throws JSONException {
		// Key 1 body is an object whose books array uses lowercase names, with tagName2 and
		// tagName3 mapped to Grade and Style.
		if (r.getKey() == 1) {
			list.clear();

			JSONObject jsonObject = new JSONObject(r.getContentAsString());
			JSONArray jsonArray = jsonObject.getJSONArray("books");
			// An empty array only swaps the tip image; the loop adds nothing and the adapter is
			// still reset to the empty list, so the empty view appears.
			if (jsonArray.length() == 0) {
				img.setBackgroundResource(R.drawable.httptip2);
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", jsonArray.getJSONObject(i).getString("id"));
				map.put("Name", jsonArray.getJSONObject(i).getString("name"));
				map.put("Picture",
						jsonArray.getJSONObject(i).getString("pic"));
				map.put("Author",
						jsonArray.getJSONObject(i).getString("author"));
				map.put("Grade",
						jsonArray.getJSONObject(i).getString("tagName2"));
				map.put("Style",
						jsonArray.getJSONObject(i).getString("tagName3"));
				map.put("IsCollect", "0");
				// Marks the row collected if any collected book has the same ID; each row scans
				// the whole collection, e.g. 20 rows and 50 collected books make up to 1000
				// comparisons.
				for (int j = 0; j < App.app.getCollectBooks().size(); j++) {
					if (App.app.getCollectBooks().get(j).get("ID")
							.equals(jsonArray.getJSONObject(i).getString("id"))) {
						map.put("IsCollect", "1");
						break;
					}
				}
				list.add(map);
			}
			// A new adapter is built for every response, sharing the same list object.
			myadapter = new BookListAdapter(info_list, list, R.layout.book_list,
					mListener1);
			info_list.setAdapter(myadapter);
		} else if (r.getKey() == 2) {
			list.clear();

			JSONArray jsonArray = new JSONArray(r.getContentAsString());
			if (jsonArray.length() == 0) {
				img.setBackgroundResource(R.drawable.httptip2);
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", jsonArray.getJSONObject(i).getString("ID"));
				map.put("Name", jsonArray.getJSONObject(i).getString("Name"));
				map.put("Picture",
						jsonArray.getJSONObject(i).getString("Picture"));
				map.put("Author",
						jsonArray.getJSONObject(i).getString("Author"));
				map.put("Grade",
						jsonArray.getJSONObject(i).getString("Grade"));
				map.put("Style",
						jsonArray.getJSONObject(i).getString("Style"));
				map.put("IsCollect", "0");
				for (int j = 0; j < App.app.getCollectBooks().size(); j++) {
					if (App.app.getCollectBooks().get(j).get("ID")
							.equals(jsonArray.getJSONObject(i).getString("ID"))) {
						map.put("IsCollect", "1");
						break;
					}
				}
				list.add(map);
			}
			myadapter = new BookListAdapter(info_list, list, R.layout.book_list,
					mListener1);
			info_list.setAdapter(myadapter);
		} else if (r.getKey() == 3) {
			JSONObject jsonObject = new JSONObject(r.getContentAsString());
			// state 0 shows the server message, 1 marks the book collected, 2 asks the user to log
			// in again.
			int n = jsonObject.getInt("state");
			if (n == 0) {
				Toast.makeText(getActivity(), jsonObject.getString("info"),
						Toast.LENGTH_SHORT).show();
			} else if (n == 1) {
				Toast.makeText(getActivity(), jsonObject.getString("info"),
						Toast.LENGTH_SHORT).show();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", list.get(m_nPostion).get("ID"));
				map.put("Name", list.get(m_nPostion).get("Name"));
				map.put("Picture", list.get(m_nPostion).get("Picture"));
				map.put("Author", list.get(m_nPostion).get("Author"));
				map.put("Grade", list.get(m_nPostion).get("Grade"));
				map.put("Style", list.get(m_nPostion).get("Style"));
				// The row is flagged and a copy without IsCollect is put first in the collection,
				// then the adapter is refreshed.
				list.get(m_nPostion).put("IsCollect", "1");
				App.app.getCollectBooks().add(0, map); // 插入到收藏列表开头
				myadapter.OnUpdateList();
			} else if (n == 2) {
				final AlertDialog alertDialog = new AlertDialog.Builder(
						getActivity()).create();
				// The dialog is shown before its window content is replaced, so AlertDialog's own
				// layout, installed when it is first shown, does not override alert_tip.
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_tip);
				TextView labelTip = (TextView) window
						.findViewById(R.id.label_tip);
				labelTip.setText("您当前的操作需要重新登录才能继续，是否继续？");
				Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
				btnCancel.setText("放弃");
				Button btnOk = (Button) window.findViewById(R.id.btn_ok);
				btnOk.setText("继续");
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.cancel();
					}
				});
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Visitors go to LoginActivity with visitorLogin set; others relaunch the
						// app's launch intent with CLEAR_TOP and finish this activity.
						if (App.app.isVisitor()) {
							Intent intent = new Intent();
							intent.setClass(activity, LoginActivity.class);
							intent.putExtra("visitorLogin", true);
							startActivity(intent);
						} else {
							Intent mStartActivity = getActivity()
									.getBaseContext()
									.getPackageManager()
									.getLaunchIntentForPackage(
											getActivity().getBaseContext()
													.getPackageName());
							mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mStartActivity);
							getActivity().finish();
						}
					}
				});
			}
		} else if (r.getKey() == 4) {
			// Restores the clicked book as it was when the request was sent, so the message below
			// describes that book even if other rows were clicked meanwhile.
			m_bInfoPending = false;
			m_strID = m_strPendingID;
			m_strSavePath = m_strPendingSavePath;
			m_nPostion = m_nPendingPostion;
			JSONObject jsonObject = new JSONObject(r.getContentAsString());
			int n = jsonObject.getInt("state");
			if (n == 0) {
				Toast.makeText(getActivity(), jsonObject.getString("info"),
						Toast.LENGTH_SHORT).show();
			} else if (n == 1) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("download", "http://" + jsonObject.getString("path"));
				map.put("save", m_strSavePath);
				map.put("ID", list.get(m_nPostion).get("ID"));
				map.put("Name", list.get(m_nPostion).get("Name"));
				map.put("Picture", list.get(m_nPostion).get("Picture"));
				map.put("Author", list.get(m_nPostion).get("Author"));
				map.put("Grade", list.get(m_nPostion).get("Grade"));
				map.put("Style", list.get(m_nPostion).get("Style"));
				Message msg = new Message();
				// 1003 carries the download URL and save path in addition to the row fields that
				// 1000 carries.
				msg.what = 1003;
				msg.obj = map;
				hParentHandler.sendMessage(msg);
			}
		}
	}
}
