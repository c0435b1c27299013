/*
 * Shows one book's details and table of contents, and lets the user collect the book or download a
 * contents file. init sends an HTTP request with key 1 for the book details. It also starts a
 * background thread that fills list from LSP_Bok_List, then posts message 1 so mHandler sets the
 * adapter on the UI thread. resultOk dispatches on the request key: key 1 fills the labels and
 * disables btn_add if the book is already collected, and key 2 reports the collect request sent by
 * OnAdd. Tapping a row starts a download and registers with EventBus once, so onEventMainThread
 * gets status events until onDestroy unregisters.
 */
package com.evvino.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.download.FileLoaderManager;
import com.android.pc.ioc.download.FileResultEntity;
import com.android.pc.ioc.event.EventBus;
import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.ioc.view.listener.OnItemClick;
import com.evvino.R;
import com.evvino.adapter.MuluListAdapter;
import com.evvino.application.App;
import com.evvino.lsp.LSP_Bok_List;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_book_detail)
public class BookDetailActivity extends CustomActivity {
	/**
	 * Book ID read from the "ID" intent extra; it is sent in both requests, names the contents
	 * source and is matched against App's collected books.
	 */
	public String id;
	/**
	 * One map per contents entry with keys ID, Name, FileName, PathName and Size; the background
	 * thread in init fills it, and the adapter and clicks() read it by row position.
	 */
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Local path of the most recently tapped row, computed by App from that row's FileName.
	 */
	public String m_strSavePath;
	/**
	 * Picture value from the key-1 response, kept so a successful collect can store it in the
	 * collected-book map.
	 */
	public String img;
	/**
	 * Ensures repeated downloads register with EventBus only once, and that onDestroy unregisters
	 * only after a registration.
	 */
	private boolean m_bEventRegistered = false;

	@InjectView
	Button btn_add;
	/**
	 * Row clicks are routed to clicks() through the injected binder.
	 */
	@InjectView(binders = @InjectBinder(listeners = OnItemClick.class, method = "clicks"))
	ListView info_list;
	@InjectView
	LinearLayout view_introduce;
	@InjectView
	ImageView img_book;
	@InjectView
	TextView label_book_id;
	@InjectView
	TextView label_title;
	@InjectView
	TextView label_version;
	@InjectView
	TextView label_style;
	@InjectView
	TextView label_grade;
	@InjectView
	TextView label_introduce;

	@InjectInit
	private void init() {
		Log.e("BookDetailActivity", "BookDetailActivity init");
		// The launching intent must carry extras holding "ID"; every later request and lookup
		// depends on this value.
		id = this.getIntent().getExtras().getString("ID");
		InternetConfig internetConfig = new InternetConfig();
		internetConfig.setSave(false);
		// Key 1 lets resultOk and resultErr tell this details request from the collect request,
		// which uses key 2.
		internetConfig.setKey(1);

		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("flag", "2");
		paHashMap.put("id", id);
		FastHttpHander.ajaxGet(
				"http://mobile.app.example/mobile/interface/book.jsp?act=category",
				paHashMap, internetConfig, BookDetailActivity.this);
		Log.e("FastHttpHander",
				"--------------------------" + String.valueOf(this.getClass()));
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Builds the contents source from id plus ".100e" (for id "42" that is "42.100e");
				// the loop below reads it through LSP_Bok_List.Instance(), so this construction
				// must come first.
				new LSP_Bok_List(BookDetailActivity.this, id + ".100e");

				for (int i = 0; i < LSP_Bok_List.Instance().InfoContent.length; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					LSP_Bok_List.LSP_Bok_Info CurInfo = LSP_Bok_List.Instance().InfoContent[i];
					map.put("ID", CurInfo.GetContentID());
					map.put("Name", CurInfo.GetContentName());
					map.put("FileName", CurInfo.GetContentFileName());
					map.put("PathName", CurInfo.GetDownloadPath());
					map.put("Size", CurInfo.GetContentSize());
					list.add(map);
				}
				Message msg = new Message();
				msg.what = 1;
				// Hands off to the UI thread, because views may only be touched there; the adapter
				// is not set until this message arrives.
				mHandler.sendMessage(msg);// 发送消息
			}
		});
		thread.start();
	}

	/**
	 * Created as a field, so it is bound to the thread that constructs the activity, the main
	 * thread, and handleMessage runs there.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Runs only after the thread has finished adding rows, so the adapter sees the
				// complete list.
				MuluListAdapter adapter = new MuluListAdapter(info_list, list,
						R.layout.mulu_list);
				info_list.setAdapter(adapter);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One injected listener serves all five buttons and dispatches by view id.
	 */
	@InjectMethod(@InjectListener(ids = { R.id.btn_back, R.id.btn_study,
			R.id.btn_add, R.id.btn_mulu, R.id.btn_introduce }, listeners = OnClick.class))
	private void click(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			OnBack();
			break;
		case R.id.btn_study:
			OnStudy();
			break;
		case R.id.btn_add:
			OnAdd();
			break;
		case R.id.btn_mulu:
			OnShowMulu();
			break;
		case R.id.btn_introduce:
			OnShowIntroduce();
			break;
		default:
			break;
		}
	}

	/**
	 * The contents list and the introduction panel share one area; each of these two methods shows
	 * one and hides the other.
	 */
	public void OnShowMulu() {
		view_introduce.setVisibility(View.GONE);
		info_list.setVisibility(View.VISIBLE);
	}

	public void OnShowIntroduce() {
		info_list.setVisibility(View.GONE);
		view_introduce.setVisibility(View.VISIBLE);
	}

	public void OnBack() {
		this.finish();
	}

	public void OnStudy() {

	}

	/**
	 * The id parameter hides the book-id field, so inside this method id is the row id. Without
	 * write permission the method only asks for it, and only when no rationale is due; the user
	 * must tap the row again after granting.
	 */
	public void clicks(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// 如果没有授权，弹出授权请求框
			if (!ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								0);
			}
		} else {
			m_strSavePath = App.app.GetContentPath(list.get(position).get(
					"FileName"));

			File fileContent = new File(m_strSavePath);
			// A file that already exists is neither downloaded again nor opened here.
			if (!fileContent.exists()) {
				String strUrl = list.get(position).get("PathName");

				FileLoaderManager.download(strUrl, m_strSavePath);

				// Registers after the download starts; status events then reach onEventMainThread.
				EventBus eventBus = EventBus.getDefault();
				// 注册当前类
				if (!m_bEventRegistered) {
					eventBus.register(BookDetailActivity.this);
					m_bEventRegistered = true;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The flag set in clicks() decides whether there is a registration to undo.
		if (m_bEventRegistered) {
			EventBus.getDefault().unregister(BookDetailActivity.this);
			m_bEventRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records in App which activity is in front.
		App.setCurrentShownActivity(this); // 记录最前端的Activity
	}

	/**
	 * Sends the collect request with key 2, flag 7, the user id and the book id; the reply is
	 * handled in the key-2 branch of resultOk.
	 */
	public void OnAdd() {
		InternetConfig internetConfig2 = new InternetConfig();
		internetConfig2.setSave(false);
		internetConfig2.setKey(2);

		LinkedHashMap<String, String> paHashMap2 = new LinkedHashMap<String, String>();
		paHashMap2.put("flag", "7");
		paHashMap2.put("uid", String.valueOf(App.app.getUserID()));
		paHashMap2.put("bid", id);
		FastHttpHander.ajaxGet(
				"http://mobile.app.example/mobile/interface/book.jsp?act=category",
				paHashMap2, internetConfig2, BookDetailActivity.this);
		Log.e("FastHttpHander",
				"--------------------------" + String.valueOf(this.getClass()));
	}

	@InjectHttpOk({ 1, 2 })
	private void resultOk(ResponseEntity r) throws JSONException {
		Log.e("BookDetailActivity", "BookDetailActivity resultOk");
		// Key 1: fills the detail labels from the response fields.
		if (r.getKey() == 1) {
			JSONObject json = new JSONObject(r.getContentAsString());
			img = json.getString("Picture");
			// Image URL is the string-resource prefix followed by the Picture value.
			String book_img = App.app.getResources().getString(R.string.book_img_pre_path) + json.getString("Picture");
			Picasso.with(App.app).load(book_img).into(img_book);
			label_title.setText(json.getString("Name"));
			label_version.setText(json.getString("Author"));
			label_grade.setText(json.getString("Grade"));
			// For Style "Novel" and id "42" the label reads "Novel (42)".
			label_style.setText(String.format("%s (%s)", json.getString("Style"), id));
			label_introduce.setText(json.getString("Description"));

			// Linear scan of App's collected books; on an ID match the button is switched to its
			// collected state and disabled, and return ends the method.
			for (int i = 0; i < App.app.getCollectBooks().size(); i++) {
				if (App.app.getCollectBooks().get(i).get("ID").equals(id)) {
					btn_add.setText("已收藏");
					btn_add.setEnabled(false);
					return;
				}
			}
		} else if (r.getKey() == 2) {
			// Key 2: state 0 only shows the server's info text; state 1 also puts the book at
			// index 0 of App's collected list and disables btn_add so it cannot be sent twice;
			// other states do nothing.
			JSONObject json = new JSONObject(r.getContentAsString());
			int iResult = json.getInt("state");
			if (iResult == 0) {
				Toast.makeText(BookDetailActivity.this, json.getString("info"), Toast.LENGTH_SHORT).show();
			} else if (iResult == 1) {
				Toast.makeText(BookDetailActivity.this, json.getString("info"), Toast.LENGTH_SHORT).show();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", id);
				map.put("Name", label_title.getText().toString());
				map.put("Picture", img);
				App.app.getCollectBooks().add(0, map);
				btn_add.setText("已收藏");
				btn_add.setEnabled(false);
			}
		}
	}

	/**
	 * A failure of either request shows the same toast.
	 */
	@InjectHttpErr({ 1, 2 })
	private void resultErr(ResponseEntity r) {
		Toast.makeText(this, "通信失败！", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs on the main thread for each download status event; statuses 1, 0 and 2 each show a
	 * toast, and 3 or any other value shows nothing.
	 */
	public void onEventMainThread(FileResultEntity entity) {
		if (entity.getStatus() != 3) {
			if (entity.getStatus() == 1) {
				Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();
			} else if (entity.getStatus() == 0) {
				Toast.makeText(this, "正在下载", Toast.LENGTH_SHORT).show();
			} else if (entity.getStatus() == 2) {
				Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
