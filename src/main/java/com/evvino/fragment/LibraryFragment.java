/*
 * Shows a library website in a WebView and turns taps on book links into book metadata and
 * download requests for a parent Handler. Ordinary links pass through OnItemClick into urlList,
 * which loadBack pops to go back. Links with an "androidbookid=" parameter start a key 1 request,
 * and resultOk may follow with a key 2 request. OnItemClick stores the save path, id and catalogue
 * File, and resultOk reads them, so resultOk depends on that earlier call. The shared map is
 * filled and sent as the message object with what codes 1000 or 1003, and page loading sends what
 * codes 799 and 1002.
 */
package com.evvino.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.zxing.activity.QRCodeScanActivity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needed because of the extra constructor: when the system recreates the fragment it uses the
 * no-argument one, so the parent Handler passed in before is gone.
 */
@SuppressLint("ValidFragment")
public class LibraryFragment extends BaseFragment {

	@InjectView
	private Button btn_back;

	@InjectView
	private Button btn_admin;

	@InjectView
	private TextView library_title;

	@InjectView
	private WebView webView;

	/**
	 * Reused for every book and never cleared, so keys such as download and save stay from an
	 * earlier book until they are overwritten.
	 */
	public HashMap<String, String> map = new HashMap<String, String>();
	public int m_nPosition = 0;
	public String m_strSavePath;
	public String m_strID;
	File fileMulu = null;
	Handler hParentHandler;

	/**
	 * Back-navigation history of pages opened through links; the start page itself is never added.
	 */
	private LinkedList<String> urlList = new LinkedList<String>();

	private String targetUrl = "http://www.library.example/m/app/book.jsp?ispop=1";

	public LibraryFragment() {
		// A plain Handler has no handleMessage of its own, so status messages sent here are not
		// acted on.
		this.hParentHandler = new Handler();
	}

	public LibraryFragment(Handler hParentHandler) {
		this.hParentHandler = hParentHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_library, container, false);
		// Ioc注入
		Handler_Inject.injectFragment(this, v);
		return v;
	}

	@InjectInit
	private void init() {
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		// Every WebView callback below reports to the parent Handler and refreshes the title from
		// the loaded page.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error stops that load instead of going ahead.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself; OnItemClick
				// returns true for book links.
				return OnItemClick(url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// Each png or jpg resource load sends 1002 and updates the title, so the title can
				// change while a page is still loading.
				if (url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpg")) {
					hParentHandler.sendEmptyMessage(1002);
					library_title.setText(view.getTitle());
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				hParentHandler.sendEmptyMessage(799);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hParentHandler.sendEmptyMessage(1002);
				library_title.setText(view.getTitle());
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				hParentHandler.sendEmptyMessage(1002);
				App.makeToast("加载错误: \n" + request.getUrl() + "\n" + error.getDescription());
				library_title.setText(view.getTitle());
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// The first load uses the popup variant; after that targetUrl is changed, and reload and
		// loadBack use the plain address.
		webView.loadUrl(targetUrl);
		targetUrl = "http://www.library.example/m/app/book.jsp";
		showAdmin();
	}

	public void reload() {
		btn_back.setVisibility(View.GONE);
		webView.loadUrl(targetUrl);
		library_title.setText("书库");
		// Clearing history keeps loadBack from returning to pages opened before the reload.
		urlList.clear();
		showAdmin();
	}

	public void showAdmin() {
		// The admin button is shown only when the stored "admin" preference is non-empty.
		btn_admin.setVisibility(App.readSharedPreferencesString("admin").equals("") ? View.GONE : View.VISIBLE);
		btn_admin.setBackgroundResource(adminMode ? R.drawable.delete_select : R.drawable.delete_normal);
	}

	/**
	 * Returns true when a page was loaded. Example: history [A, B] removes B and loads A; [A]
	 * removes A, loads the start page and hides back; an empty list returns false and loads
	 * nothing.
	 */
	public boolean loadBack() {
		boolean isBack = false;
		if (urlList.size() > 0) {
			urlList.removeLast();
			if (urlList.size() > 0) {
				webView.loadUrl(urlList.getLast());
				isBack = true;
			} else {
				webView.loadUrl(targetUrl);
				isBack = true;
				btn_back.setVisibility(View.GONE);
			}
		}
		return isBack;
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_back, R.id.img_livecourse_scan, R.id.btn_admin }, listeners = { OnClick.class }))
	private void click(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			loadBack();
			break;
		case R.id.img_livecourse_scan:
			Intent it = new Intent();
			it.setClass(activity, QRCodeScanActivity.class);
			// Started through the host activity with request code 101, so the scan result goes to
			// the activity's onActivityResult, not this fragment's.
			activity.startActivityForResult(it, 101);
			break;
		case R.id.btn_admin:
			adminMode = !adminMode;
			showAdmin();
			break;
		}
	}

	/**
	 * Only logs: it splits the page at the link to this book's index and logs up to 50 characters
	 * on each side of the first match.
	 */
	private void dealPage(String content, String id) {
		Log.i("com.evvino", "conent -- " + content.length());
		String[] parts = content.split("href=\"/book/" + id + "/indexnew.aspx\"");
		if (parts.length > 1) {
			if (parts[0].length() > 50) {
				Log.i("com.evvino", "dealPage -- " + parts[0].substring(parts[0].length() - 50));
			}
			if (parts[1].length() > 50) {
				Log.i("com.evvino", "dealPage -- " + parts[1].substring(0, 50));
			}
		}
	}

	boolean adminMode = false;

	/**
	 * Fetches the last visited page again, decoded as GBK, and passes it to dealPage; with an
	 * empty history nothing is fetched.
	 */
	private void dealAdmin(final String id) {
		if (urlList.size() > 0) {
			String str = urlList.getLast();
			App.getHttp(str, new StringHandler() {
				@Override
				public void onMessage(String msg) {
					dealPage(msg, id);
				}

				@Override
				public String onCharset() {
					return "GBK";
				}
			});
		}
	}

	public boolean OnItemClick(String url) {
		boolean bBook = false;
		// Example: "...?a=1&androidbookid=42&b=2" splits into two parts, and the id becomes "42"
		// after cutting at the first "&".
		String[] temp = url.split("androidbookid=");
		if (temp.length <= 1) {
			// Non-book links are recorded and returned as false, so the WebView loads them itself.
			urlList.add(url);
			btn_back.setVisibility(View.VISIBLE);
			bBook = false;
		} else {
			// 运行时权限
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					App.showAlertDialog(getActivity(), "需要文件存储权限保存书籍信息。", "取消", "确定", new StringHandler() {
						public void onOK() {
							ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
						}
					});
				} else {
					ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
				}
				// Without storage permission the tap is consumed and nothing is requested; the
				// user has to tap the book again once permission is granted.
				return true;
			}
			bBook = true;
			String id = temp[1];
			// An "&" at position 0 is not cut, because the check needs an index above zero.
			if (id.indexOf("&") > 0) {
				id = id.substring(0, id.indexOf("&"));
			}
			if (adminMode)
				dealAdmin(id);
			// The save path and File are kept in fields because resultOk checks and sends them
			// when the response arrives.
			m_strSavePath = App.app.GetMuLuPath(id);
			m_strID = id;
			fileMulu = new File(m_strSavePath);
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			config.setKey(1);
			LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
			paHashMap.put("flag", "2");
			paHashMap.put("id", id);
			FastHttpHander.ajaxGet("http://mobile.library.example/mobile/interface/book.jsp?act=category", paHashMap, config, this);
		}
		return bBook;
	}

	/**
	 * Key 1 carries book metadata. If the catalogue file already exists the map goes to the
	 * parent. If not, a key 2 request asks for a download path. After a JSONException an error
	 * toast is shown and nothing is sent.
	 */
	@InjectHttpOk({ 1, 2 })
	private void resultOk(ResponseEntity r) {
		if (r.getKey() == 1) {
			try {
				Log.e("resultOk", r.getUrl() + "  ,  " + r.getContentAsString());
				JSONObject obj = new JSONObject(r.getContentAsString());
				map.put("ID", obj.getString("ID"));
				map.put("Name", obj.getString("Name"));
				map.put("Author", obj.getString("Author"));
				map.put("Description", obj.getString("Description"));
				map.put("Grade", obj.getString("Grade"));
				map.put("Style", obj.getString("Style"));
				map.put("Picture", obj.getString("Picture"));
				map.put("PublishDate", obj.getString("PublishDate"));
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity, "通信失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			// An existing catalogue file means the book is already saved, so the metadata goes
			// straight to the parent.
			if (fileMulu.exists()) {

				Message m = new Message();
				m.what = 1000;
				m.obj = map;
				hParentHandler.sendMessage(m);
			} else {
				InternetConfig config = new InternetConfig();
				config.setSave(false);
				config.setKey(2);
				LinkedHashMap<String, String> paHashMap2 = new LinkedHashMap<String, String>();
				paHashMap2.put("flag", "9");
				paHashMap2.put("bid", m_strID);
				FastHttpHander.ajaxGet("http://mobile.library.example/mobile/interface/book.jsp?act=category", paHashMap2, config, this);
			}
		} else if (r.getKey() == 2) {
			try {
				JSONObject filepathObj = new JSONObject(r.getContentAsString());
				int state = filepathObj.getInt("state");
				if (state == 0) {
					Toast.makeText(getActivity(), filepathObj.getString("info"), Toast.LENGTH_SHORT).show();
				} else if (state == 1) {
					String path = "http://" + filepathObj.getString("path");
					map.put("download", path);
					map.put("save", m_strSavePath);
					Message m = new Message();
					m.what = 1003;
					m.obj = map;
					hParentHandler.sendMessage(m);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity, "通信失败！", Toast.LENGTH_SHORT).show();
			}
		}

	}

	@InjectHttpErr({ 1, 2 })
	private void resultErr(ResponseEntity r) {
		// Network failures on key 1 or key 2 only show a toast; the map is not changed and nothing
		// is sent to the parent.
		Toast.makeText(activity, "通信失败！", Toast.LENGTH_SHORT).show();
	}
}
