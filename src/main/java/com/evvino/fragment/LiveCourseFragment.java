/*
 * Shows the user's live courses in a pull-to-refresh list, with an embedded web page that can swap
 * in for recommended courses or a purchase page. init wires the views and calls initCourse.
 * initCourse either requests the course list, answered by resultOk or resultErr through request
 * key 1, or opens the purchase page when the app's pay flag is set. Tapping a course checks the
 * network and Wi-Fi, then enterClassRoom and requestClassRoomInfo fetch the room's info.
 * parseGroupInfo parses it into the shared map, and LiveActivity starts only if a stream address
 * was found.
 */
package com.evvino.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.activity.LiveActivity;
import com.evvino.activity.LoginActivity;
import com.evvino.adapter.LiveCourseAdapter;
import com.evvino.application.App;
import com.evvino.common.Common;
import com.evvino.common.WifiNoticeDialog;
import com.evvino.zxing.activity.QRCodeScanActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveCourseFragment extends BaseFragment {

	@InjectView
	Button btn_goweb;
	@InjectView
	Button btn_back;
	@InjectView
	TextView tv_livecourse_title;
	@InjectView
	WebView wv_livecourse;
	@InjectView
	ImageView img_livecourse_scan;
	@InjectView
	RelativeLayout layout_livecourse_flush;

	/**
	 * Its item-click listener is removed while a room request is pending and reinstalled when that
	 * request succeeds or fails, so one tap cannot start two requests.
	 */
	@InjectView
	private ListView lv_livefragment_course;
	private LiveCourseAdapter adapter;
	/**
	 * Rows built by resultOk, each holding classId, roomId, name, datetime, period and teacher.
	 * Callers look rows up by list position and cast roomId back to Integer.
	 */
	private List<Map<String, Object>> list_data;
	/**
	 * Saved on every tap so the Wi-Fi dialog's OK callback, which gets no position, can enter the
	 * same course.
	 */
	private int clickPosition;
	private AsyncHttpClient client = App.app.getHttpClient();
	/**
	 * Read from the shared map after parseGroupInfo, together with flvUrl_T; only flvUrl_T decides
	 * whether LiveActivity opens.
	 */
	private String flvUrl_S;
	private String flvUrl_T;

	/**
	 * Rebuilt on every parseGroupInfo call, one map per user block.
	 */
	private List<Map<String, String>> list_user;
	/**
	 * Holds the key-value lines that precede GroupUserCount; parseGroupInfo clears it first, so it
	 * only reflects the last room response.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	private String url_courses = "http://www.course-site.example/m/column/oral/course-ios.html";
	/**
	 * shouldOverrideUrlLoading compares against this with equals, so a link with any other query
	 * string skips the guest login check.
	 */
	private String url_buy = "http://www.course-site.example/order/pay/bymobile.aspx?subproductid=7104&payouttypeid=1";
	/**
	 * Raw body of the last course-list response that was parsed successfully; an identical later
	 * response is not re-parsed.
	 */
	private String currentCourse;

	@InjectView
	SwipeRefreshLayout swipe_livecoursefragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_livecourse, container, false);
		// Binds the @InjectView fields from the inflated view; init depends on these views being
		// set.
		Handler_Inject.injectFragment(this, view);
		return view;
	}

	@InjectInit
	private void init() {

		wv_livecourse.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling makes the WebView refuse to load a page whose certificate fails.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean blockNavigation = false;
				try {
					// Links with this scheme go to the system as ACTION_VIEW; returning true keeps
					// the WebView from loading them itself.
					if (url.startsWith("yibaiyi-course://")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					}
				} catch (Exception e) {
					// If starting the activity throws, for instance when no app handles the link,
					// the navigation is still swallowed.
					return true;
				}
				if (url.equals(url_buy)) {
					// 去购买课程需要登陆
					if (App.app.isVisitor()) {
						final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
						alertDialog.show();
						Window window = alertDialog.getWindow();
						window.setContentView(R.layout.alert_tip);
						TextView tip = (TextView) window.findViewById(R.id.label_tip);
						tip.setText("您当前的操作需要重新登录才能执行，是否继续？");
						Button button_give_up = (Button) window.findViewById(R.id.btn_cancel);
						Button button_continue = (Button) window.findViewById(R.id.btn_ok);

						button_give_up.setText("放弃");
						button_continue.setText("继续");

						button_give_up.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								alertDialog.cancel();
							}
						});
						button_continue.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(activity, LoginActivity.class);
								intent.putExtra("visitorLogin", true);
								startActivity(intent);
								// With the flag set, the next initCourse call opens the purchase
								// page instead of requesting the list. Meanwhile the WebView goes
								// back to the course page.
								App.app.setGotoPay(true);
								wv_livecourse.loadUrl(url_courses);
							}
						});
						// Keeps the WebView on its current page while the login dialog is up.
						// Logged-in users, and every other URL, return false, so the WebView loads
						// normally.
						blockNavigation = true;
					} else {
						blockNavigation = false;
					}
				}
				return blockNavigation;
			}
		});
		wv_livecourse.getSettings().setJavaScriptEnabled(true);

		// Tapping the empty-state layout retries the course-list request.
		layout_livecourse_flush.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initCourse();
			}
		});
		btn_goweb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_back.setVisibility(View.VISIBLE);
				wv_livecourse.setVisibility(View.VISIBLE);
				tv_livecourse_title.setText("推荐课程");
				layout_livecourse_flush.setVisibility(View.GONE);
				wv_livecourse.loadUrl(url_courses);
			}
		});
		img_livecourse_scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, QRCodeScanActivity.class);
				// Started through the host activity with request code 101, so the scan result
				// reaches the activity's onActivityResult rather than this fragment's.
				activity.startActivityForResult(intent, 101);
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.setVisibility(View.GONE);
				wv_livecourse.setVisibility(View.GONE);
				// Reloads the course page before hiding it, so the next time the web view opens it
				// starts there.
				wv_livecourse.loadUrl(url_courses);
				tv_livecourse_title.setText("我的课程");
				layout_livecourse_flush.setVisibility(View.VISIBLE);
			}
		});

		lv_livefragment_course.setSelector(new ColorDrawable(Color.TRANSPARENT)); /*
																 * 使项目条目点击时没有默认的选中背景色
																 */
		lv_livefragment_course.setOnItemClickListener(new LVItemClick());
		// 下拉刷新
		swipe_livecoursefragment.setColorSchemeResources(R.color.color_orange, R.color.color_orange,
				R.color.color_orange, R.color.color_orange);
		// A pull-down runs initCourse again; resultOk or resultErr stop the spinner.
		swipe_livecoursefragment.setOnRefreshListener(new RefreshUpdate());
		/*--------------初始化数据与展示--------------*/
		list_data = new ArrayList<Map<String, Object>>();
		// Starts with an empty list; resultOk replaces both list and adapter once data arrives.
		adapter = new LiveCourseAdapter(activity, list_data);
		lv_livefragment_course.setAdapter(adapter);
		initCourse();
	}

	public class RefreshUpdate implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			initCourse();
		}

	}

	public void initCourse() {

		// The pay flag is set when a guest chooses to log in from the purchase link. On return,
		// the purchase page is shown once and the flag is cleared.
		if (!App.app.isGotoPay()) {
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			// Key 1 routes the response to the methods annotated @InjectHttpOk(1) and
			// @InjectHttpErr(1).
			config.setKey(1);
			String url = "http://api.course-site.example/course/?action=courselist";

			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("userid", "" + App.app.getUserID());
			FastHttpHander.ajaxGet(url, params, config, this);
			Log.e("FastHttpHander", "--------------------------" + getClass());
		} else {
			btn_back.setVisibility(View.VISIBLE);
			wv_livecourse.setVisibility(View.VISIBLE);
			tv_livecourse_title.setText("推荐课程");
			layout_livecourse_flush.setVisibility(View.GONE);
			wv_livecourse.loadUrl(url_buy);
			App.app.setGotoPay(false);
		}
	}

	/**
	 * Passes teacher, name and roomId of the row at the given position; the position must index
	 * the current list_data.
	 */
	private void gotoLiveActivity(int position) {
		// 跳转到直播页面
		int roomId = (Integer) list_data.get(position).get("roomId");
		String teacher = (String) list_data.get(position).get("teacher");
		String name = (String) list_data.get(position).get("name");

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("teacher", teacher);
		bundle.putString("name", name);
		bundle.putInt("roomId", roomId);
		intent.putExtras(bundle);
		intent.setClass(activity, LiveActivity.class);
		startActivity(intent);
	}

	@InjectHttpOk(1)
	private void resultOk(ResponseEntity r) throws JSONException {
		Log.e("BookDetailActivity", "BookDetailActivity resultOk");
		String content = r.getContentAsString();
		// A pull that returns exactly the same body only shows a no-new-courses toast and stops
		// the spinner; the list is left untouched.
		if (currentCourse != null && currentCourse.equals(content)) {
			Toast.makeText(activity, "暂时没有新的直播课", Toast.LENGTH_SHORT).show();
			swipe_livecoursefragment.setRefreshing(false);

		} else {
			swipe_livecoursefragment.setRefreshing(false);

			JSONObject jsonObject = new JSONObject(content);
			// getInt and getString throw JSONException when code or desc is missing, so such a
			// response ends before the list is replaced.
			jsonObject.getInt("code");
			jsonObject.getString("desc");

			JSONArray array = jsonObject.getJSONArray("data");
			// A fresh list and adapter replace the old ones, so later position lookups read the
			// new data.
			list_data = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < array.length(); i++) {

				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject course = (JSONObject) array.get(i);
				map.put("classId", course.getInt("classId"));
				map.put("roomId", course.getInt("roomId"));
				map.put("name", course.getString("name"));
				map.put("datetime", course.getString("datetime"));
				map.put("period", course.getInt("period"));
				map.put("teacher", course.getString("teacher"));
				list_data.add(map);
			}

			adapter = new LiveCourseAdapter(activity, list_data);
			lv_livefragment_course.setAdapter(adapter);

			// Stored only after every row parsed, so a body that failed to parse is compared again
			// next time.
			currentCourse = content;

			// An empty list hides the swipe layout and shows the tappable empty-state layout; any
			// rows reverse this.
			if (list_data.size() == 0) {
				layout_livecourse_flush.setVisibility(View.VISIBLE);
				swipe_livecoursefragment.setVisibility(View.GONE);
			} else {
				layout_livecourse_flush.setVisibility(View.GONE);
				swipe_livecoursefragment.setVisibility(View.VISIBLE);
			}

			Toast.makeText(activity, "刷新完成", Toast.LENGTH_SHORT).show();
		}
	}

	@InjectHttpErr(1)
	private void resultErr(ResponseEntity r) {
		Toast.makeText(getActivity(), "通信失败,code:" + r.getKey(), Toast.LENGTH_SHORT).show();
		// Stopping the spinner lets the user pull again after a failed request.
		swipe_livecoursefragment.setRefreshing(false);
	}

	public void requestClassRoomInfo(final int position) {
		// 进入直播页面前必须的一个请求，拿到地址url后进入直播页面;
		String version = App.getVersionName("");
		int roomId = (Integer) list_data.get(position).get("roomId");
		String url = "http://chat1.course-site.example/IMClient/GetGroupInfo2008.asp?CurVersion=9.00041&GroupID=" + roomId
				+ "&clientAgent=AppAndroid/" + version;
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The listener is reinstalled on failure too; otherwise the list would ignore taps
				// after one failed request.
				lv_livefragment_course.setOnItemClickListener(new LVItemClick());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				lv_livefragment_course.setOnItemClickListener(new LVItemClick());
				String str = null;
				try {
					// The room-info body is decoded as GBK before being parsed line by line.
					str = new String(responseBody, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				str = str.trim();
				parseGroupInfo(str);
				if (map != null) {
					flvUrl_T = map.get("GroupFLV1");
					flvUrl_S = map.get("GroupFLV2");
					// Only GroupFLV1 is required to open the room; without it a toast is shown
					// instead.
					if (!TextUtils.isEmpty(flvUrl_T)) {
						gotoLiveActivity(position);
					} else {
						Toast.makeText(activity, "该课程暂时不支持Android客户端", Toast.LENGTH_SHORT).show();
					}
					if (!TextUtils.isEmpty(flvUrl_S)) {

					}
				}
			}
		});
	}

	/**
	 * Drops every "<" and splits on ">". For example, "<GroupID>12" becomes ["GroupID", "12"]. A
	 * line without ">" yields one element and is skipped by the callers' length checks.
	 */
	public String[] parseLabelString2KeyValue(String labelString) {
		return labelString.replace("<", "").split(">");
	}

	public void parseGroupInfo(String str) {

		String[] arrStr;
		String kv_line;
		String[] kv;
		Map<String, String> map_user;
		int groupUserCount = 0;
		int firstUserIndex = 0;
		// Cleared first so values from a previously opened room cannot survive.
		map.clear();
		if (!TextUtils.isEmpty(str)) {
			// 取直播间用户
			arrStr = str.split("\n");
			for (int i = 0; i < arrStr.length; i++) {
				kv_line = arrStr[i];
				kv = parseLabelString2KeyValue(kv_line);

				// GroupUserCount ends the header: its value gives the number of user blocks, and
				// users start on the following line.
				if (kv[0].equals("GroupUserCount")) {
					if (kv != null && kv.length == 2) {
						map.put(kv[0], kv[1]);
						groupUserCount = Integer.parseInt(kv[1]);
						firstUserIndex = i + 1;
					}
					break;
				} else {
					if (kv != null && kv.length == 2) {
						map.put(kv[0], kv[1]);
					}
				}
			}
			list_user = new ArrayList<Map<String, String>>();
			// Each user block runs from firstUserIndex up to and including the next IsVIP line,
			// and the scan resumes after it. For example, a count of 2 with lines Name, IsVIP,
			// Name, IsVIP gives two user maps. A block with no IsVIP line is never added.
			for (int i = 0; i < groupUserCount; i++) {
				map_user = new HashMap<String, String>();
				for (int j = firstUserIndex; j < arrStr.length; j++) {
					kv_line = arrStr[j];
					kv = parseLabelString2KeyValue(kv_line);
					if (kv == null || kv.length != 2)
						continue;
					map_user.put(kv[0], kv[1]);
					if (kv[0].equals("IsVIP")) {
						list_user.add(map_user);
						firstUserIndex = j + 1;
						break;
					}
				}
			}

		}
	}

	class LVItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickPosition = position;
			// With no network, only a toast is shown and no request is made.
			if (!Common.checkNetworkAvailable(activity)) {
				Toast.makeText(activity, "手机暂时没网络", Toast.LENGTH_SHORT).show();
				return;
			}
			// Off Wi-Fi, the room is entered only after the dialog's OK; on Wi-Fi it is entered at
			// once.
			if (!Common.isWifi(activity)) {
				WifiNoticeDialog dialog = new WifiNoticeDialog(activity, new MyOnDialogClickListener());
				dialog.show();
			} else {
				enterClassRoom(position);
			}
		}
	}

	/**
	 * Asks for a logged-in user's room information first (the list takes no tap until it
	 * answers); a guest is asked to log in.
	 */
	private void enterClassRoom(int position) {
		if (TextUtils.isEmpty(App.app.loginCookies)) {
			Toast.makeText(activity, "请登录后再进入教室", Toast.LENGTH_SHORT).show();
			return;
		}
		lv_livefragment_course.setOnItemClickListener(null);
		// 进入教室前进行预请求
		requestClassRoomInfo(position);
	}

	/* 用于接收CustomDialog的点击事件，实现CustomDialog数据的跨类传递 */
	class MyOnDialogClickListener implements WifiNoticeDialog.OnDialogClickListener {

		@Override
		public void onCustomDialogOKClick() {
			// Uses the position saved when the row was tapped.
			enterClassRoom(clickPosition);
		}

		@Override
		public void onCustomDialogCancelClick() {

		}

		@Override
		public void onCustomDialogOpenWifi() {
			// Opens the system Wi-Fi settings; the course is not entered from this choice.
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		}
	}
}
