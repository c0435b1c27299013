/*
 * Shows one book's detail screen: cover, title, author, grade, style, an introduction and a
 * chapter list, with buttons to share, collect, start studying and switch between list and
 * introduction. init reads the book map from the launching intent, then a worker thread builds the
 * chapter list from LSP_Bok_List, saves chapter rows to the database when the book has none, and
 * posts message 4 so the UI-thread handler installs the adapter. Opening a chapter goes through
 * CheckFileData; a nonzero result starts an Http_Download_Thread, whose start, progress, success
 * and error messages come back to the same handler. A present file is checked for a run of ten '*'
 * bytes, decoded in place by DecodeFile when found, and handed to LSP_Bok_Content. Exit can show a
 * one-time prompt to collect the book before the screen finishes.
 */
package com.evvino.lsp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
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
import com.evvino.activity.CustomActivity;
import com.evvino.activity.LoginActivity;
import com.evvino.activity.PurchaseActivity;
import com.evvino.adapter.MuluListAdapter;
import com.evvino.application.App;
import com.evvino.common.BookInfo;
import com.evvino.common.Common;
import com.evvino.common.SharePopupWindow;
import com.evvino.common.WXUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表界面
 * */
@InjectLayer(R.layout.activity_book_detail)
public class LSP_Bok_List_Activity extends CustomActivity {
	public int pos;
	public MuluListAdapter adapter;
	/**
	 * One map per chapter with keys ID, Name, FileName, PathName and Size, filled on the worker
	 * thread in init; row positions equal InfoContent indices of LSP_Bok_List.Instance(), which
	 * clicks, OnStudy and clickItem rely on.
	 */
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Set to this in init and used as the Context for DbUtils on the worker thread and for the
	 * scan toast.
	 */
	public LSP_Bok_List_Activity listActivity;
	/**
	 * Static, so a handler set through SetControlHandler is shared by every instance of this
	 * screen.
	 */
	private static Handler mControlHandler;
	/**
	 * Static so a running download outlives this instance; init re-binds it to the new handler.
	 * Cleared on download success, on network error and through SetmfThreadtonull.
	 */
	private static Http_Download_Thread mfThread = null;
	/**
	 * The file the user last asked to open; on download success the handler compares the finished
	 * file with it so only the latest request is opened.
	 */
	private static String CurWorkingFileName = "";
	private Handler mHandler = null;
	/**
	 * True once the book is in the user's collection, either found at init or after a successful
	 * add; it suppresses the collect prompt in Exit.
	 */
	private Boolean isCollect = false;
	/**
	 * Set when the user accepts the collect prompt, so that a successful add then finishes the
	 * screen.
	 */
	private Boolean flagExit = false;// 是否退出
	/**
	 * Set after a chapter download completes or on message 16; together with !isCollect it makes
	 * Exit ask about collecting.
	 */
	private Boolean isNeedCollect = false;
	/**
	 * True while the Exit collect prompt is open, so a second Back closes it and leaves.
	 */
	private Boolean isAlertShow = false;

	@InjectView
	LinearLayout view_introduce;

	@InjectView
	ImageView img_book;

	@InjectView
	TextView img_share;

	@InjectView
	TextView label_title, label_version, label_grade, label_style, label_introduce,
			progress;

	/**
	 * Row taps are routed to clicks by the injection framework.
	 */
	@InjectView(binders = @InjectBinder(listeners = OnItemClick.class, method = "clicks"))
	ListView info_list;

	@InjectView
	Button btn_add;

	/**
	 * Loading overlay, shown by message 1001 and hidden by 1002; img inside it carries the running
	 * animation.
	 */
	@InjectView
	RelativeLayout dlg;

	@InjectView
	ImageView img;

	/**
	 * arg2 is the row position, also used as the InfoContent index. The list is disabled so a
	 * second tap cannot start another download. mWork packs "productID,index", e.g. product 12 and
	 * row 3 give "12,3", which the success handler splits to recover the index. When CheckFileData
	 * returns 0 the file was present and loading has begun, so the list is re-enabled; otherwise a
	 * download starts and the handler re-enables the list when it ends.
	 */
	public void clicks(AdapterView<?> arg0, final View arg1, int arg2, long arg3) {
		App.app.setCurrentContentID(Long.valueOf(list.get(arg2).get("ID")));

		info_list.setEnabled(false);
		LSP_Bok_List.LSP_Bok_Info CurInfo = LSP_Bok_List.Instance().InfoContent[arg2];
		String mWork = String.valueOf(LSP_Bok_List.Instance().MainProductID)
				+ ","+ String.valueOf(arg2);
		CurWorkingFileName = CurInfo.ContentFileName;
		if (CheckFileData(CurInfo.ContentFileName, mWork) == 0) {
			info_list.setEnabled(true);
		} else {
			mfThread = new Http_Download_Thread(this, CurInfo.GetDownloadPath(),
					CurInfo.ContentFileName, mHandler, 0, mWork);
			mfThread.start();
		}

	}

	/**
	 * One handler for the six buttons; each id maps to one action method.
	 */
	@InjectMethod({
			@InjectListener(ids = { R.id.btn_back, R.id.img_share, R.id.btn_study,
					R.id.btn_add, R.id.btn_mulu, R.id.btn_introduce }, listeners = OnClick.class) })
	private void click(View view) {
		switch (view.getId()) {

		case R.id.btn_back:// 返回
			OnBack();
			break;

		case R.id.img_share:// 分享
			OnShare();
			break;

		case R.id.btn_study:// 开始学习
			OnStudy();
			break;

		case R.id.btn_add:// 收藏书籍
			OnAdd();
			break;

		case R.id.btn_mulu:// 显示目录
			OnShowMulu();
			break;

		case R.id.btn_introduce:// 显示简介
			OnShowIntroduce();
			break;

		}
	}

	public void OnShowMulu() {

		// The chapter list and the introduction share one area, so showing one hides the other.
		view_introduce.setVisibility(View.GONE);
		info_list.setVisibility(View.VISIBLE);
	}

	public void OnShowIntroduce() {
		info_list.setVisibility(View.GONE);
		view_introduce.setVisibility(View.VISIBLE);
		// The introduction is fetched only while the label still holds the placeholder text, so a
		// successful fetch is not repeated; key 1 routes the reply to resultOk or resultErr.
		if (label_introduce.getText().toString().equalsIgnoreCase("暂无数据")) {
			// 书籍简介
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			config.setKey(1);
			LinkedHashMap<String, String> paHashMap2 = new LinkedHashMap<String, String>();
			paHashMap2.put("flag", "2");
			paHashMap2.put("id", mapData.get("ID"));

			FastHttpHander
					.ajaxGet(
							"http://mobile.books.example/mobile/interface/book.jsp?act=category",
							paHashMap2, config, this);
			Log.e("FastHttpHander", "--------------------------"
					+ String.valueOf(this.getClass()));
		}

	}

	/**
	 * The book's fields from the intent extra "data" (ID, Name, Picture, Author, Grade, Style);
	 * set in init and read by share, add and introduction requests.
	 */
	public HashMap<String, String> mapData;

	public void OnBack() {
		Exit();
	}

	/**
	 * Holds the Exit collect prompt so a later Back press can cancel it.
	 */
	private AlertDialog alertDialog;

	/**
	 * Opens the first chapter by the same path as clicks, with index 0. It returns early until
	 * message 4 has created the adapter and the list has rows.
	 */
	public void OnStudy() {
		if (adapter == null || list.isEmpty()) {
			return;
		}

		App.app.setCurrentContentID(Long.valueOf(list.get(0).get("ID")));

		info_list.setEnabled(false);
		LSP_Bok_List.LSP_Bok_Info CurInfo = LSP_Bok_List.Instance().InfoContent[0];
		String mWork = String.valueOf(LSP_Bok_List.Instance().MainProductID)
				+ "," + String.valueOf(0);
		CurWorkingFileName = CurInfo.ContentFileName;
		if (CheckFileData(CurInfo.ContentFileName, mWork) == 0) {
			info_list.setEnabled(true);
		} else {
			mfThread = new Http_Download_Thread(this, CurInfo.GetDownloadPath(),
					CurInfo.ContentFileName, mHandler, 0, mWork);
			mfThread.start();
		}
	}

	public void OnShare() {
		// A fresh copy of the layout serves only as the anchor view for the popup.
		View parent = getLayoutInflater().inflate(R.layout.activity_book_detail,
				null);
		SharePopupWindow popupWindow = new SharePopupWindow(this,
				new SharePopupWindow.OnItemClickListener() {
					// 微信好友回调事件
					@Override
					public void onShareWeChatFriendClick() {
						share2Wx(false);
					}

					// 微信朋友圈回调事件
					@Override
					public void onShareWeChatMomentsClick() {
						share2Wx(true);
					}
				});
		popupWindow.showPopupWindow(parent);
	}

	/**
	 * friends true selects WXSceneTimeline and false WXSceneSession, matching the moments and
	 * friend callbacks. The share page URL gets the book ID as its id parameter, e.g. ID 42 gives
	 * id=42. The thumbnail is drawn from the img_book view and passed through WXUtil.bitmap2Bytes
	 * with a limit argument of 32000.
	 */
	public void share2Wx(boolean friends) {
		String shareUrl = String.format(
				"http://www.books.example/m/app/share.jsp?id=%s",
				mapData.get("ID"));
		String shareTitle = label_title.getText().toString();

		WXWebpageObject webPaeg = new WXWebpageObject();
		webPaeg.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webPaeg);
		msg.title = shareTitle;
		msg.description = label_version.getText().toString();
		Bitmap thumb = Common.loadBitmapFromViewBySystem(img_book);
		int i = thumb.getByteCount() / 1024 / 1024;
		msg.thumbData = WXUtil.bitmap2Bytes(thumb, 32000);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;

		if (friends) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		App.app.apiInstanceIWX.sendReq(req);
	}

	/**
	 * Type prefix plus current milliseconds, e.g. "webpage" followed by the time, giving each
	 * request its own transaction string; a null type yields just the time.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Taken from App when the object is constructed, before init runs.
	 */
	private AsyncHttpClient client = App.app.getHttpClient();

	/**
	 * Sends a flag 7 request with the user and book IDs. The JSON "state" decides: 0 shows the
	 * server's info text; 1 also marks the book collected, sets App.app.needUpdate, disables the
	 * button and finishes the screen when flagExit is set; 2 offers a re-login dialog. Failures
	 * and malformed JSON leave the screen unchanged apart from a printed stack trace.
	 */
	public void OnAdd() {

		RequestParams paramsqr = new RequestParams();
		paramsqr.put("flag", 7);
		paramsqr.put("act", "category");
		paramsqr.put("uid", String.valueOf(App.app.getUserID()));
		paramsqr.put("bid", mapData.get("ID"));
		client.get("http://mobile.books.example/mobile/interface/book.jsp", paramsqr,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						String json = new String(arg2);

						try {
							JSONObject jsonObject = new JSONObject(json);
							int code;
							code = jsonObject.getInt("state");
							if (code == 0) {

								Toast.makeText(LSP_Bok_List_Activity.this,
										jsonObject.getString("info"), Toast.LENGTH_SHORT)
										.show();
							} else if (code == 1) {
								Toast.makeText(LSP_Bok_List_Activity.this,
										jsonObject.getString("info"), Toast.LENGTH_SHORT)
										.show();

								HashMap<String, String> map = new HashMap<String, String>();
								map.put("ID", mapData.get("ID"));
								map.put("Name", mapData.get("Name"));
								map.put("Picture", mapData.get("Picture"));
								map.put("Author", mapData.get("Author"));
								map.put("Grade", mapData.get("Grade"));
								map.put("Style", mapData.get("Style"));
								isCollect = true;
								App.app.needUpdate = true;

								btn_add.setText("已收藏");
								btn_add.setEnabled(false);
								if (flagExit) {
									finish();
								}
							} else if (code == 2) {
								// Cleared so an add that needs login does not close the screen
								// afterwards.
								flagExit = false;
								AlertDialog alertDialog = new AlertDialog.Builder(
										LSP_Bok_List_Activity.this).create();
								alertDialog.show();
								Window window = alertDialog.getWindow();
								window.setContentView(R.layout.alert_tip);
								TextView labelTip = (TextView) window
										.findViewById(R.id.label_tip);
								labelTip.setText("您当前操作需要重新登录才能执行，是否继续？");
								Button btnCancel = (Button) window
										.findViewById(R.id.btn_cancel);
								btnCancel.setText("放弃");
								Button btnOk = (Button) window
										.findViewById(R.id.btn_ok);
								btnOk.setText("继续");
								btnCancel
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												alertDialog.cancel();
											}
										});
								btnOk.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										intent.setClass(LSP_Bok_List_Activity.this,
												LoginActivity.class);
										intent.putExtra("needLogin", true);
										startActivity(intent);
										alertDialog.cancel();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {

					}
				});
		// For a visitor (user ID 0) the parameters without uid are stored in App through
		// setHashMap_AddBook.
		LinkedHashMap<String, String> paHashMap2 = new LinkedHashMap<String, String>();
		paHashMap2.put("flag", "7");
		paHashMap2.put("uid", String.valueOf(App.app.getUserID()));
		paHashMap2.put("bid", mapData.get("ID"));
		if (App.app.getUserID() == 0) {
			paHashMap2.remove("uid");
			App.app.setHashMap_AddBook(paHashMap2);

		}

	}

	/**
	 * Key 1 carries the introduction, whose "Description" field fills the label. Key 2 follows the
	 * same state rules as OnAdd, except that the login intent also carries visitorLogin.
	 */
	@InjectHttpOk({ 1, 2 })
	private void resultOk(ResponseEntity r) throws JSONException {

		if (r.getKey() == 1) {
			JSONObject jsonObject = new JSONObject(r.getContentAsString());
			label_introduce.setText(jsonObject.getString("Description"));
		} else if (r.getKey() == 2) {

			JSONObject jsonObject = new JSONObject(r.getContentAsString());
			int code = jsonObject.getInt("state");
			if (code == 0) {

				Toast.makeText(LSP_Bok_List_Activity.this,
						jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
			} else if (code == 1) {
				Toast.makeText(LSP_Bok_List_Activity.this,
						jsonObject.getString("info"), Toast.LENGTH_SHORT).show();

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", mapData.get("ID"));
				map.put("Name", mapData.get("Name"));
				map.put("Picture", mapData.get("Picture"));
				map.put("Author", mapData.get("Author"));
				map.put("Grade", mapData.get("Grade"));
				map.put("Style", mapData.get("Style"));
				isCollect = true;
				App.app.needUpdate = true;
				btn_add.setText("已收藏");
				btn_add.setEnabled(false);
				if (flagExit) {
					finish();
				}
			} else if (code == 2) {
				flagExit = false;
				AlertDialog alertDialog = new AlertDialog.Builder(
						LSP_Bok_List_Activity.this).create();
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_tip);
				TextView labelTip = (TextView) window.findViewById(R.id.label_tip);
				labelTip.setText("您当前操作需要重新登录才能执行，是否继续？");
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
						Intent intent = new Intent();
						intent.setClass(LSP_Bok_List_Activity.this, LoginActivity.class);
						intent.putExtra("visitorLogin", true);
						intent.putExtra("needLogin", true);
						startActivity(intent);
						alertDialog.cancel();
					}
				});
			}
		}

	}

	/**
	 * Any failed request for keys 1 or 2 shows a toast; for key 2 flagExit is cleared so the
	 * screen stays open.
	 */
	@InjectHttpErr({ 1, 2 })
	private void resultErr(ResponseEntity r) {
		Toast.makeText(this, "通信失败！", Toast.LENGTH_SHORT).show();
		if (r.getKey() == 2) {
			flagExit = false;
		}
	}

	public static void SetControlHandler(Handler ControlHandler) {
		mControlHandler = ControlHandler;
	}

	/**
	 * Lets other code clear the static download reference.
	 */
	public static void SetmfThreadtonull() {
		mfThread = null;
	}

	/**
	 * Requires init to have created mHandler; before that the call throws a NullPointerException.
	 */
	public void SendMsg(int message) {
		mHandler.sendEmptyMessage(message);
	}

	/**
	 * Requires the intent extras to hold a HashMap under "data"; without it the method throws. The
	 * cover path is the string resource prefix followed by the Picture value.
	 */
	@InjectInit
	private void init() {

		// 获取传递过来的数据
		mapData = (HashMap<String, String>) this.getIntent().getExtras()
				.get("data");

		String path = App.app.getResources().getString(R.string.book_img_pre_path)
				+ mapData.get("Picture");
		Picasso.with(App.app).load(path).into(img_book);

		label_title.setText(mapData.get("Name"));
		label_version.setText(mapData.get("Author"));
		label_grade.setText(mapData.get("Grade"));
		label_style.setText(String.format("%s (%s)", mapData.get("Style"),
				mapData.get("ID")));
		// The isVisitor test is part of the loop condition, so visitors skip the check and start
		// with the add button enabled.
		for (int i = 0; i < App.app.getCollectBooks().size() && !App.app.isVisitor(); i++) {
			if (App.app.getCollectBooks().get(i).get("ID")
					.equals(mapData.get("ID"))) {
				btn_add.setText("已收藏");
				btn_add.setEnabled(false);
				isCollect = true;
				break;
			}
		}

		// ID must parse as a long, or this throws NumberFormatException.
		App.app.setCurrentBookID(Long.valueOf(mapData.get("ID")));

		listActivity = this;
		info_list.setEnabled(true);

		// The img background must be an AnimationDrawable, or the cast fails.
		AnimationDrawable _animaition = (AnimationDrawable) img.getBackground();
		_animaition.start();

		// Runs off the UI thread: it loads the book list from "<ID>.100e" (ID 42 gives "42.100e"),
		// sets each chapter's LoadState, fills list and saves chapter rows, then posts 4. The
		// adapter is created only after this loop, so the list is complete before it is shown.
		Thread thread = new Thread(new Runnable() {
			public void run() {

				new LSP_Bok_List(LSP_Bok_List_Activity.this, mapData.get("ID")
						+ ".100e");

				CheckStates(LSP_Bok_List_Activity.this);

				DbUtils db = DbUtils.create(listActivity);

				BookInfo bookExist = db.findFirst(Selector.from(BookInfo.class)
						.where("book_id", "=", App.app.getCurrentBookID()));

				for (int i = 0; i < LSP_Bok_List.Instance().InfoContent.length; i++) {

					HashMap<String, String> map = new HashMap<String, String>();
					LSP_Bok_List.LSP_Bok_Info CurInfo = LSP_Bok_List.Instance().InfoContent[i];
					// Called once per chapter, so the word library number of the last chapter is
					// the one left in App.
					App.app.setWordLibNo(CurInfo.GetWordLibNo());

					map.put("ID", CurInfo.GetContentID());
					map.put("Name", CurInfo.GetContentName());
					map.put("FileName", CurInfo.GetContentFileName());
					map.put("PathName", CurInfo.GetDownloadPath());
					map.put("Size", CurInfo.GetContentSize());
					list.add(map);

					// Rows are saved only when no BookInfo exists for this book, so chapters are
					// written the first time the book is opened.
					if (bookExist == null) {
						BookInfo bookInfo = new BookInfo(Integer.valueOf(CurInfo
								.GetContentID()), Integer.valueOf(
								mapData.get("ID")).intValue(), CurInfo
								.GetContentName(), 0, 0, 0);
						db.save(bookInfo);
					}

				}

				mHandler.sendEmptyMessage(4);
			}
		});

		// Created on the UI thread, so every case runs there. It is assigned before thread.start()
		// so the worker's final message 4 finds a handler.
		mHandler = new Handler() {

			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch (msg.what) {

				// Download finished. The index comes from mWork; a bad mWork is skipped silently.
				// If the file is not the one last requested, only the overlay is hidden; otherwise
				// the file is checked again and opened, or a failure toast is shown.
				case Http_Download_Thread.HTTP_DOWNLOAD_INFO_OK:// 下载成功
				{
					mfThread = null;
					String FileName;
					Bundle bundle = msg.getData();
					FileName = bundle.getString("mFileName");
					String mWork = bundle.getString("mWork");
					try {

						// e.g. "12,3" splits into "12" and "3", giving InfoIndex 3.
						String[] WorkArray = mWork.split(",");
						int InfoIndex = Integer.valueOf(WorkArray[1]);
						isNeedCollect = true;
						LSP_Bok_List.Instance().InfoContent[InfoIndex].LoadState = CheckFileForShow(
								LSP_Bok_List_Activity.this,
								LSP_Bok_List.Instance().InfoContent[InfoIndex].ContentFileName);

					} catch (Exception e) {
					}

					if (!CurWorkingFileName.equals(FileName)) {
						info_list.setEnabled(true);
						SendMsg(1002);

					} else {
						if (CheckFileData(FileName, mWork) == 0) {
							SendMsg(1002);
							break;
						}
						Toast.makeText(LSP_Bok_List_Activity.this,
								"下载失败，请重试" + FileName, Toast.LENGTH_SHORT).show();
						info_list.setEnabled(true);
						SendMsg(1002);
					}

				}
					break;
				case Http_Download_Thread.HTTP_DOWNLOAD_INFO_PROGRESS_NOTIFY: {

					Bundle bundle = msg.getData();
					// ContentLength defaults to 100 and must be positive to avoid dividing by
					// zero. Multiplying by 100L keeps the product in long, so files over about 21
					// million bytes do not overflow int; e.g. 512 of 2048 bytes gives 25%.
					int ContentLength = bundle.getInt("ContentLength", 100);
					int TotalLoaded = bundle.getInt("TotalLoaded", 0);
					if (ContentLength > 0) {

						int pro = (int) ((TotalLoaded * 100L) / ContentLength);
						progress.setText(pro + "%");
					}

				}
					break;
				// Download starting: block further taps and show the overlay.
				case Http_Download_Thread.HTTP_DOWNLOAD_START:// 正在下载和准备

					info_list.setEnabled(false);
					SendMsg(1001);
					break;
				case Http_Download_Thread.HTTP_DOWNLOAD_INFO_NETERR:// 下载失败
				{
					mfThread = null;
					Toast.makeText(LSP_Bok_List_Activity.this, "下载失败，请重试",
							Toast.LENGTH_SHORT).show();
					info_list.setEnabled(true);
					SendMsg(1002);
				}
					break;
				// The worker has finished filling list. After a scan, a logged-in user jumps
				// straight to App.app.chapterId; otherwise only a toast is shown. isScanBook is
				// cleared either way so this happens once.
				case 4: {

					adapter = new MuluListAdapter(info_list, list, R.layout.mulu_list);
					info_list.setAdapter(adapter);
					if (App.app.isScanBook && App.app.getLoginUID() > 0) {
						App.app.isScanBook = false;
						clickItem(App.app.chapterId);
					} else if (App.app.isScanBook) {
						App.app.isScanBook = false;
						Toast.makeText(listActivity, "第一章节免费阅读", Toast.LENGTH_SHORT)
								.show();
					}

				}
					break;
				// Re-enables the list, hides the overlay, refreshes rows and opens login with
				// needLogin; case 6 does the same but opens the purchase page.
				case 5: {
					info_list.setEnabled(true);
					SendMsg(1002);

					adapter.notifyDataSetChanged();
					Intent intentLogin = new Intent();
					intentLogin.setClass(LSP_Bok_List_Activity.this,
							LoginActivity.class);
					intentLogin.putExtra("needLogin", true);
					startActivity(intentLogin);
				}
					break;
				case 6: {
					info_list.setEnabled(true);
					SendMsg(1002);
					adapter.notifyDataSetChanged();
					PurchaseActivity.startNewWebViewActivity(
							LSP_Bok_List_Activity.this, 1);
				}
					break;
				case 1001:// 显示对话框

					dlg.setVisibility(View.VISIBLE);
					break;
				case 1002:// 隐藏对话框

					dlg.setVisibility(View.INVISIBLE);
					break;
				// Like 5 and 6 without leaving the screen, and it arms the collect prompt on exit.
				case 16: {
					info_list.setEnabled(true);
					SendMsg(1002);
					adapter.notifyDataSetChanged();
					isNeedCollect = true;
				}
					break;

				}
			}
		};
		// Started only now, after mHandler exists.
		thread.start();

		// The content loader and any still-running download now report to this instance's handler.
		LSP_Bok_Content.SetControlHandler(mHandler);
		if (mfThread != null) {
			mfThread.SetHandler(mHandler);
		}

	}

	/**
	 * Looks up the row whose ID equals chapterId and opens it as clicks does; when no row matches,
	 * nothing happens.
	 */
	public void clickItem(String chapterId) {
		int position = 0;
		boolean isDir = false;
		for (int i = 0; i < list.size(); i++) {
			if (chapterId.equals(list.get(i).get("ID"))) {
				position = i;
				isDir = true;
				break;
			}
		}
		if (isDir) {
			App.app.setCurrentContentID(Long.valueOf(list.get(position).get("ID")));
			info_list.setEnabled(false);
			LSP_Bok_List.LSP_Bok_Info CurInfo = LSP_Bok_List.Instance().InfoContent[position];
			String mWork = String.valueOf(LSP_Bok_List.Instance().MainProductID)
					+ "," + String.valueOf(position);
			CurWorkingFileName = CurInfo.ContentFileName;
			if (CheckFileData(CurInfo.ContentFileName, mWork) == 0) {
				info_list.setEnabled(true);
			} else {
				mfThread = new Http_Download_Thread(this, CurInfo.GetDownloadPath(),
						CurInfo.ContentFileName, mHandler, 0, mWork);
				mfThread.start();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first Back event goes to Exit; key repeats and other keys fall through to
			// the default handling.
			if (event.getRepeatCount() == 0) {
				return Exit();

			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops any download and hides the overlay. If the prompt is already open it is closed and
	 * isNeedCollect cleared, so the screen finishes. If the book is not collected and a chapter
	 * was downloaded, the prompt opens and false is returned without finishing. Trace: first Back
	 * opens the prompt, second Back closes it and finishes.
	 */
	private Boolean Exit() {

		if (mfThread != null) {
			mfThread.StopThread();
		}
		dlg.setVisibility(View.INVISIBLE);
		if (isAlertShow) {

			isAlertShow = false;
			alertDialog.cancel();
			isNeedCollect = false;
		}
		if (!isCollect && isNeedCollect) {

			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.show();
			isAlertShow = true;
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alert_tip);
			TextView labelTip = (TextView) window.findViewById(R.id.label_tip);
			labelTip.setText("是否收藏此书？");
			Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
			btnCancel.setText("否");
			// The "否" button is hidden, so the prompt is dismissed by "是" or by Back.
			btnCancel.setVisibility(View.GONE);
			Button btnOk = (Button) window.findViewById(R.id.btn_ok);
			btnOk.setText("是");
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					finish();
				}
			});
			// Accepting sets flagExit so that a state 1 reply to OnAdd finishes the screen.
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isAlertShow = false;
					alertDialog.cancel();
					flagExit = true;
					OnAdd();
				}
			});

			return false;
		}
		finish();
		return true;
	}

	/**
	 * Decodes a file in place. The four integers after Codepos are a header: if the first equals
	 * the marker written at the end, the file is already decoded; if the fourth does not equal the
	 * XOR of the other three with the constant, the file is left untouched. Arrays are indexed
	 * from 1, with slot 0 unused.
	 */
	private static void DecodeFile(Context context, String FileName, int Codepos) {
		LSP_ReadingStream Codestream = new LSP_ReadingStream(context, FileName,
				"rw");

		Codestream.seek(Codepos);
		int[] SaveCode = new int[5];
		int[] postcode = new int[12];
		int[] Code = new int[129];
		int[] Codetemp = new int[129];
		int i, j, pos;
		for (i = 1; i <= 4; i++) {
			SaveCode[i] = Codestream.ReadInteger();
		}

		// 已解码标记
		if (SaveCode[1] == 707406378) {
			Codestream.close();
			return;
		}

		if (SaveCode[4] != ((SaveCode[1] ^ SaveCode[2] ^ SaveCode[3]) ^ 0x43edbac8)) {
			Codestream.close();
			return;
		}

		// 是密钥
		postcode[1] = 0;
		postcode[2] = 0;
		postcode[3] = 0;
		postcode[4] = 0;
		postcode[5] = 0;
		postcode[6] = 0;
		postcode[7] = 0;
		postcode[8] = 0;
		postcode[9] = 0;
		postcode[10] = 0;
		postcode[11] = 0;
		// Each of the 128 key words mixes two header words by shifts; e.g. i = 1 gives
		// (SaveCode[2] << 1) ^ (SaveCode[2] >> 1), the right shift keeping the sign.
		for (i = 1; i <= 128; i++)
			Code[i] = (SaveCode[(i % 4) + 1] << (i % 5))
					^ postcode[(i % 11) + 1]
					^ (SaveCode[(((i * 7 / 3) + 3) % 4) + 1] >> (i % 4));

		// 定位文件解码起始地址
		j = Codestream.ReadIntegers(Codetemp, 128);
		// Indices 126 and 127 are the last two integers of the block. Blocks ending in two zeros
		// are skipped; the first block that does not is left as is, and decoding starts right
		// after it.
		while ((j == 128) && ((Codetemp[127 - 1] | Codetemp[128 - 1]) == 0)) {
			j = Codestream.ReadIntegers(Codetemp, 128);
		}

		pos = Codestream.position();

		j = Codestream.ReadIntegers(Codetemp, 128);
		// Only full 128-integer blocks are XORed and written back; a shorter trailing block stays
		// unchanged.
		while (j == 128) {

			for (i = 1; i <= 128; i++)
				Codetemp[i - 1] ^= Code[i];

			Codestream.seek(pos);
			Codestream.WriteIntegers(Codetemp, 128);
			pos = Codestream.position();
			j = Codestream.ReadIntegers(Codetemp, 128);

		}

		// Writing the marker over the first header integer makes a later call return at once.
		Codestream.seek(Codepos);
		Codetemp[0] = 707406378;
		Codestream.WriteIntegers(Codetemp, 1);

		Codestream.close();

	}

	/**
	 * Counts consecutive bytes equal to 42 ('*') in the first 1024 bytes. On the tenth in a row,
	 * k3 is the offset just past it, e.g. stars at 20..29 give 30, and the header is read at 38
	 * (k3 + 8). Returns k3, or 0 when no run is found; callers pass it to the content loader as
	 * the start offset.
	 */
	private static int CheckFileCoded(Context context, String FileName) {

		int k1, k2, k3;
		byte[] Temp = new byte[1024];
		LSP_ReadingStream LSPstream = new LSP_ReadingStream(context, FileName, "r");
		LSPstream.ReadBytes(Temp, 1024);
		LSPstream.close();
		// 检测断行符*号是否存在,存在则解码
		k1 = 0;
		k3 = 0;

		for (k2 = 0; k2 < 1024; ++k2) {

			if (Temp[k2] == 42)
				k1++;
			else
				k1 = 0;

			if (k1 == 10) {
				k3 = k2 + 1;
				break;
			}

		}// 测试*号是否存在

		if (k1 != 10)// 不存在加密
			k3 = 0;
		else// 存在加密,先解码
			DecodeFile(context, FileName, k3 + 8);

		return k3;

	}

	/**
	 * A nonzero status from LSP_FilePath_Service is returned unchanged and makes the caller
	 * download. On 0 the file is decoded if needed and loading starts, which reports through
	 * mHandler with mWork.
	 */
	private byte CheckFileData(String FileName, String mWork) {

		byte data = LSP_FilePath_Service.CheckFileData(LSP_Bok_List_Activity.this,
				FileName, true);

		if (data != 0)
			return data;

		int CodePos = CheckFileCoded(this, FileName);
		CreateContent(FileName, CodePos, mWork);
		return 0;
	}

	/**
	 * Same check with false as the last argument; the result becomes a chapter's LoadState for
	 * display.
	 */
	public static byte CheckFileForShow(Context context, String FileName) {

		byte data = LSP_FilePath_Service.CheckFileData(context, FileName, false);
		return data;

	}

	/**
	 * Runs on the worker thread in init, before the list rows are built.
	 */
	public void CheckStates(Context context) {

		for (int i = 0; i < LSP_Bok_List.Instance().InfoContent.length; i++) {

			LSP_Bok_List.Instance().InfoContent[i].LoadState = CheckFileForShow(
					context,
					LSP_Bok_List.Instance().InfoContent[i].ContentFileName);

		}

	}

	/**
	 * Hands the file, its start offset and mWork to LSP_Bok_Content, which reports through
	 * mHandler.
	 */
	private void CreateContent(String FileName, int CodePos, String mWork) {
		LSP_Bok_Content ls = new LSP_Bok_Content(this, true);
		ls.LoadFromFile(FileName, CodePos, mHandler, mWork, true);
	}

}
