/*
 * Hosts the app's five bottom tabs as fragments and routes every way of reaching content to them:
 * tab taps, custom-scheme links, QR scan results, class-room lookups and the app update check.
 * Fragments and the `Book` helper share `mHandler` and post messages to it. It switches tabs,
 * shows or hides the loading dialog and starts book downloads. Tab switching depends on
 * `m_nPrePageIndex` naming the fragment that is visible now, because that is the one it hides. A
 * course link that needs login parks its room id in `roomId`, and the next resume requests that
 * room.
 */
package com.evvino.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.download.FileResultEntity;
import com.android.pc.ioc.event.EventBus;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectResume;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.Book;
import com.evvino.common.ScanCodeBean;
import com.evvino.fragment.BookShelfFragment;
import com.evvino.fragment.FindFragment;
import com.evvino.fragment.LibraryFragment;
import com.evvino.fragment.LiveCourseFragment;
import com.evvino.fragment.PersonFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@InjectLayer(R.layout.activity_main)
public class MainActivity extends CustomActivity
{
	/**
	 * Created and registered in `onCreate` and unregistered in `onDestroy`; it carries WeChat bind
	 * results back into this screen.
	 */
	private WxBindBroadcastReceiver receiver;
	/**
	 * Public so fragments holding `mHandler` can request a tab change; `msg.obj` must be an
	 * `Integer` page index, or the cast in `handleMessage` throws.
	 */
	public static final int DEAL_SWITCH_FRAGMENT = 7001;
	
	
	
	/**
	 * Visible tab, one of the `PAGE_INDEX_` values; the initial 0 matches no tab until `init` sets
	 * it.
	 */
	private int m_nCurrentPageIndex = 0;	//当前显示的部分
	/**
	 * Tab shown before the latest switch; the two-argument `switchFragment` hides the fragment for
	 * this index, so it must always match the fragment actually on screen.
	 */
	private int m_nPrePageIndex = 0;
	
	@InjectView
	RelativeLayout dlg;
	
	@InjectView
	TextView content;
	
	@InjectView
	TextView progress;
	
	@InjectView
	ImageView img;
	
	/**
	 * Built in `init` with `mHandler`; its detail and download steps report back through the
	 * `DEAL_` messages.
	 */
	Book book;
	private BookShelfFragment bookShelfFragment;
	private PersonFragment personFragment;
	private FindFragment findFragment;
	private LiveCourseFragment courseFragment;
	private LibraryFragment libraryFragment;
	public MainActivity mainActivity;
	
	private RelativeLayout common;
	private ImageView m_imgBookShelf;
	private ImageView m_imgLive;
	private ImageView m_imgLibrary;
	private ImageView m_imgPerson;
	private ImageView m_imgFind;
	
	private TextView m_tvBookShelf;
	private TextView m_tvLive;
	private TextView m_tvLibrary;
	private TextView m_tvPerson;
	private TextView m_tvFind;
	/**
	 * The course fragment is built at construction, the other four in `init`; all five must exist
	 * before any tab switch or link handling runs.
	 */
	public MainActivity()
	{
		courseFragment = new LiveCourseFragment();
	}
	
	/**
	 * Download location of a newer build, taken from the version response and opened when the user
	 * confirms the update dialog.
	 */
	public String path = "";
	public PackageInfo version = null;
	
	/**
	 * Copied from `arg1` of the version-check message; `init` sends 0, so the "already latest"
	 * toast only appears for a check sent with 1.
	 */
	public int IsManualUpdate = 0;//是否手动更新 0：后台 1：手动
	/**
	 * Keeps EventBus registration to at most one at a time; set when an update download starts,
	 * cleared on completion, failure or destroy.
	 */
	private boolean m_bEventRegistered = false;
  // ////////////////////////////////////////////
  // ///////////直播变量//////////////////
  private AsyncHttpClient client = App.app.getHttpClient();
  /**
   * First stream address from the room info; a non-empty value is what allows opening the live
   * screen.
   */
  private String flvUrl_T;
  private String flvUrl_S;
  /**
   * Header key/value pairs from the latest room info; `parseGroupInfo` clears and refills it on
   * every response.
   */
  private Map<String, String> map = new HashMap<String, String>();
  private List<Map<String, String>> list_user;
  /**
   * Room id from a course link, held while the user logs in; `resume` requests it when non-empty
   * and then clears it.
   */
  private String roomId = "";
  
	/**
	 * Runs once the layout is injected. It builds the fragments around the shared handler and
	 * starts the loading animation. It reads the installed package info, picks the start tab
	 * (course when `App` reports a pending payment, otherwise bookshelf) and queues a background
	 * update check.
	 */
	@InjectInit
	private void init()
	{
		mainActivity = this;
		book = new Book(this, mHandler);
		bookShelfFragment = new BookShelfFragment(mHandler);
		personFragment = new PersonFragment(mHandler);
		findFragment=new FindFragment(mHandler);
		libraryFragment=new LibraryFragment(mHandler);
		
		// The `img` view's background must be an `AnimationDrawable`, otherwise this cast fails.
		final AnimationDrawable _animation = (AnimationDrawable) img.getBackground();
		_animation.start();
		try
		{
			version = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, `version` stays null and the person fragment gets nothing.
			personFragment.version = version;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// Posted instead of called directly, so the dialog is hidden on a later pass of the main
		// loop.
		SendMsg(DEAL_HIDE_PROGRESS);
		
		common = (RelativeLayout)findViewById(R.id.common);
		m_imgBookShelf = (ImageView)findViewById(R.id.img_bookshelf);
		m_imgLive = (ImageView)findViewById(R.id.img_live);
		m_imgLibrary = (ImageView)findViewById(R.id.img_library);
		m_imgPerson = (ImageView)findViewById(R.id.img_person);
		m_imgFind = (ImageView)findViewById(R.id.img_find);
		
		m_tvBookShelf = (TextView)findViewById(R.id.tv_bookshelf);
		m_tvFind = (TextView)findViewById(R.id.tv_find);
		m_tvLive = (TextView)findViewById(R.id.tv_live);
		m_tvLibrary = (TextView)findViewById(R.id.tv_library);
		m_tvPerson = (TextView)findViewById(R.id.tv_person);
		
		// Default highlight for the bookshelf tab; the payment branch below overrides it.
		m_imgBookShelf.setBackgroundResource(R.drawable.book_shelf_select);
		m_tvBookShelf.setTextColor(Color.parseColor("#FF6600"));
		
		if(App.app.isGotoPay())
		{
			m_imgBookShelf.setBackgroundResource(R.drawable.book_shelf_normal);
			m_tvBookShelf.setTextColor(Color.parseColor("#333333"));
			m_imgLive.setBackgroundResource(R.drawable.tv_select);
			m_tvLive.setTextColor(Color.parseColor("#FF6600"));
			m_imgLibrary.setBackgroundResource(R.drawable.library_normal);
			m_tvLibrary.setTextColor(Color.parseColor("#333333"));
	        // `ShowFragment` uses replace, so this becomes the first fragment in the container;
	        // later switches only hide, add or show.
	        ShowFragment(courseFragment);
	        m_nCurrentPageIndex = PAGE_INDEX_COURSE;
	        // Both indices start equal, so the first tab tap hides exactly the fragment shown
	        // here.
	        m_nPrePageIndex = PAGE_INDEX_COURSE;
		}
		else
		{
			ShowFragment(bookShelfFragment);
			m_nCurrentPageIndex = PAGE_INDEX_BOOK_SHELF;
			m_nPrePageIndex = PAGE_INDEX_BOOK_SHELF;
		}
		
		// `arg1` 0 marks a background check, so an up-to-date result stays silent.
		Message msg = new Message();
	    msg.what = DEAL_CHECK_VERSION;
	    msg.arg1 = 0;
	    mHandler.sendMessage(msg);
	}
	
	/**
	 * Runs on every resume. A parked room id takes priority and is requested now. Otherwise the
	 * current intent's link is handled. `handleScheme` then swaps in an empty intent so the same
	 * link is not handled twice.
	 */
	@InjectResume
	private void resume()
	{
		if(m_nCurrentPageIndex==PAGE_INDEX_BOOK_SHELF)
		{
			bookShelfFragment.OnRefreshBookList();
		}
		
		
		if (!TextUtils.isEmpty(roomId)) {
			this.requestClassRoomInfo(Integer.parseInt(roomId));
			roomId = "";
		}else {
			handleScheme();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in `onCreate` is always released here; the EventBus subscription
		// is released only if it is still active.
		unregisterReceiver(receiver);
		if (m_bEventRegistered) {
			EventBus.getDefault().unregister(this);
			m_bEventRegistered = false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = new WxBindBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("WX_BIND_CALL");
		// Accepts only the `WX_BIND_CALL` action, and only from senders holding the app's bind
		// permission.
		registerReceiver(receiver, intentFilter, "com.evvino.permission.WX_BIND", null);
		App.app.addActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentShownActivity(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so the `resume` that follows reads its link data rather than the
		// old one.
		setIntent(intent);	
	}
	
	/**
	 * Dispatches a link by scheme. Book links go to QR handling or open a shared book. Course
	 * links open a room, or park it until login. The `yibaiyi-365` link opens purchase or login,
	 * the inspirit link opens its screen, and tab links switch tabs.
	 */
	private void handleScheme(){
		Uri uri = getIntent().getData();
		if (uri != null) {
			Log.e("handleScheme", "-----------handleScheme--------------" + uri);
			uri.toString().split("/");
			// 协议部分
			String sheme = uri.getScheme();
			// 域名部分
			String host = uri.getHost();
			// 端口部分
			uri.getPort();
			// 整个的路径部分
			String path = uri.getPath();
			// 路径部分以/为分割符分成的域名list
			List<String> pathSegments = uri.getPathSegments();
			if (sheme.equals("yibaiyi-book")) {
				if ((pathSegments != null) && (pathSegments.size() > 0)) {
					if (host.equals("qrcode")) {
						// The raw path is sent unencoded, unlike a camera scan result, which
						// `onActivityResult` passes with `encode` true.
						handleQRString(path,false);

					} else if (host.equals("share")) {
						String bookId = "";
						String chapterId = "";
						if (pathSegments.size() == 2) {
							// 存在contentId
							bookId = pathSegments.get(0);
							chapterId = pathSegments.get(1);
						} else {
							bookId = pathSegments.get(0);
						}
						bookShelfFragment.itemBookClick(bookId, chapterId);
						// Marks the open as coming from a link or scan and records the chapter in
						// the app-wide state.
						App.app.isScanBook = true;
						App.app.chapterId = chapterId;
					}
				}
			} else if (sheme.equals("yibaiyi-course")) {
				if ((pathSegments != null) && (pathSegments.size() > 0) && isInteger(pathSegments.get(0))) {
					roomId = pathSegments.get(0);
					// Without login cookies the room id stays in `roomId` and login starts; the
					// `resume` after returning from login requests the room.
					if (TextUtils.isEmpty(App.app.loginCookies)) {
						
						Intent intentLogin = new Intent();
						intentLogin.setClass(this, LoginActivity.class);
						intentLogin.putExtra("needLogin", true);
						startActivity(intentLogin);
					}else {
						requestClassRoomInfo(Integer.parseInt(roomId));
						roomId = "";
					}
				}
			} else if (sheme.equals("yibaiyi-365")) {
				if (TextUtils.isEmpty(App.app.loginCookies)) {
					startActivity(new Intent(MainActivity.this,LoginActivity.class));
				} else {
					PurchaseActivity.startNewWebViewActivity(MainActivity.this,0);
				}
			}else if (sheme.equals("yibaiyi-inspirit")) {
				Intent intent = new Intent(MainActivity.this, InspiritActivity.class);
				startActivity(intent);
			}else if (sheme.equals("yibaiyi-tab")) {
				
				if (isInteger(host))
					switchFragment(Integer.parseInt(host) + 1 );
			}
			// 查询参数部分
			uri.getQuery();
			// Clearing the intent's data makes later resumes skip this link.
			setIntent(new Intent());
		}
	}
	
	/**
	 * Wires the five tab buttons and the loading dialog to one click handler.
	 */
	@InjectMethod({
		@InjectListener(listeners = OnClick.class, ids = { R.id.btn_bookshelf, R.id.btn_library, R.id.btn_live, R.id.btn_find, R.id.btn_person }),
		@InjectListener(listeners = OnClick.class, ids = { R.id.dlg })
	})
	private void click(View _v)
	{
		switch(_v.getId()) {
			case R.id.dlg : {
				// Tapping the loading overlay cancels the book download in progress.
				book.StopDownload();
			} break;
			case R.id.btn_bookshelf: {
				switchFragment(PAGE_INDEX_BOOK_SHELF);
				break;
			}
			case R.id.btn_library:
			{
				switchFragment(PAGE_INDEX_LIBRARY);
				break;
			}
			case R.id.btn_live: {
				switchFragment(PAGE_INDEX_COURSE);
				break;
			}
			case R.id.btn_find: {
				switchFragment(PAGE_INDEX_FIND);
				break;
			}
			case R.id.btn_person: {
				switchFragment(PAGE_INDEX_MINE);
				break;
			}
		}
	}
	
	/**
	 * Accepts any text `Integer.parseInt` accepts, including a leading minus such as "-3"; values
	 * beyond int range, non-digits and null give false.
	 */
	private static boolean isInteger(String s)
	{
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Replaces the container's content, tagged with the fragment's class name;
	 * `commitAllowingStateLoss` avoids an exception if the activity state has already been saved.
	 */
	private void ShowFragment(Fragment newFragment)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.common, newFragment, newFragment.getClass().getName()).commitAllowingStateLoss();
	}
	/**
	 * Ignores indices with no fragment (for example 0 or 6 from a tab link); otherwise it switches
	 * and then records the new tab as the previous one for the next switch.
	 */
	private void switchFragment(int t)
	{
		
		if (idToFragment(t) == null)
			return;
		m_nCurrentPageIndex = t;
		this.switchFragment(m_nPrePageIndex, m_nCurrentPageIndex);
		m_nPrePageIndex=m_nCurrentPageIndex;
	}
	// 页面序号对应的Fragment
	private Fragment idToFragment(int id){
		Fragment f = null;
		
		switch (id){
		case PAGE_INDEX_BOOK_SHELF:
			f = bookShelfFragment;
			break;
		case PAGE_INDEX_COURSE:
			f = courseFragment;
			break;
		case PAGE_INDEX_FIND:
			f = findFragment;
			break;
		case PAGE_INDEX_MINE:
			f = personFragment;
			break;
		case PAGE_INDEX_LIBRARY:
			f = libraryFragment;
			break;
		}
		return f;
	}
	/**
	 * Tapping bookshelf while on bookshelf refreshes its list; tapping any other active tab does
	 * nothing. A real change recolours all five icons and labels, refreshes the bookshelf when
	 * landing on it, then hides the old fragment and adds or shows the new one in a single
	 * transaction.
	 */
	private void switchFragment(int f, int t) {
		
		if ((f == PAGE_INDEX_BOOK_SHELF) && (t == PAGE_INDEX_BOOK_SHELF) ){
			m_imgBookShelf.setBackgroundResource(R.drawable.book_shelf_select);
			m_tvBookShelf.setTextColor(Color.parseColor("#FF6600"));
			// Sets the app-wide `needUpdate` flag, then refreshes the list; the tab-change path
			// below does the same.
			App.app.needUpdate=true;
			bookShelfFragment.OnRefreshBookList();
			return ;
		}
		if (f != t){
			Fragment from = idToFragment(f);
			Fragment to = idToFragment(t);
			
			m_imgBookShelf.setBackgroundResource((t == PAGE_INDEX_BOOK_SHELF) ? R.drawable.book_shelf_select : R.drawable.book_shelf_normal);
			m_imgLive.setBackgroundResource((t == PAGE_INDEX_COURSE) ?  R.drawable.tv_select:R.drawable.tv_normal);
			m_imgFind.setBackgroundResource((t == PAGE_INDEX_FIND) ? R.drawable.find_select : R.drawable.find_normal);
			m_imgPerson.setBackgroundResource((t == PAGE_INDEX_MINE) ? R.drawable.mine_select : R.drawable.mine_normal);
			m_imgLibrary.setBackgroundResource((t == PAGE_INDEX_LIBRARY) ? R.drawable.library_select : R.drawable.library_normal);
			
			m_tvBookShelf.setTextColor(Color.parseColor((t == PAGE_INDEX_BOOK_SHELF) ? "#FF6600" : "#333333"));
			m_tvFind.setTextColor(Color.parseColor((t == PAGE_INDEX_FIND) ? "#FF6600" : "#333333"));
			m_tvLive.setTextColor(Color.parseColor((t == PAGE_INDEX_COURSE) ? "#FF6600" : "#333333"));
			m_tvPerson.setTextColor(Color.parseColor((t == PAGE_INDEX_MINE) ? "#FF6600" : "#333333"));
			m_tvLibrary.setTextColor(Color.parseColor((t == PAGE_INDEX_LIBRARY) ? "#FF6600" : "#333333"));
			if(t==PAGE_INDEX_BOOK_SHELF)
			{
				App.app.needUpdate=true;
				bookShelfFragment.OnRefreshBookList();
			}
			
			if (to == null){
				return;
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        // The first visit adds the fragment; later visits show the kept instance, so its state
	        // survives. The library tab is reloaded each time it comes back.
	        if (!to.isAdded()) {
	        	 fragmentTransaction.hide(from).add(R.id.common, to).commit();
	        }
	        else {
	        	if(t==PAGE_INDEX_LIBRARY) {
	        		libraryFragment.reload();
	        	}
	        	fragmentTransaction.hide(from).show(to).commit();
	        }
			
		}
	}
	/**
	 * One-based and distinct; tab links depend on host+1 landing in 1..5.
	 */
	private final static int PAGE_INDEX_BOOK_SHELF=1;
	private final static int PAGE_INDEX_LIBRARY=5;
	private final static int PAGE_INDEX_COURSE=2;
	private final static int PAGE_INDEX_FIND=3;
	private final static int PAGE_INDEX_MINE=4;
	
	/**
	 * Back on the library tab first asks the fragment to go back within itself; only when that
	 * returns false does the exit dialog appear. Confirming clears all tracked activities and ends
	 * the process. Repeated key events are passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if(m_nCurrentPageIndex==PAGE_INDEX_LIBRARY&&libraryFragment.loadBack())
			{
				
			}
			else
			{
				App.showAlertDialog(this,"是否立即退出程序？", "取消", "退出", new StringHandler() {
					
					@Override
					public void onOK() {
						App.app.removeALLActivity();
						System.exit(0);
					}
				});
			}
			
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		
		
	}
	
	/**
	 * Posts a bare message code to `mHandler`, so the work runs on the main thread after the
	 * current call returns.
	 */
	public void SendMsg(int message)
	{
		Message msg = new Message();
		msg.what = message;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Codes handled by `mHandler`; they must stay distinct from each other and from
	 * `DEAL_SWITCH_FRAGMENT`.
	 */
	private static final int DEAL_CHECK_VERSION = 111;
	private static final int DEAL_SHOW_DIALOG = 799;
	private static final int DEAL_SHOW_PROGRESS = 1001;
	private static final int DEAL_HIDE_PROGRESS = 1002;
	private static final int DEAL_SHOW_BOOK_DETAIL = 1000;
	private static final int DEAL_SHOW_DOWNLOAD_LIST = 1003;
	
	/**
	 * Built with no looper argument, so it binds to the looper of the thread constructing the
	 * activity, the main thread. All dialog and fragment work arrives here.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DEAL_SWITCH_FRAGMENT:	//切换Fragment
				{
					switchFragment((Integer)msg.obj);
					break;
				}
				
				case DEAL_CHECK_VERSION:	//获取版本更新
				{
					// Stores whether this check was manual before the response arrives, since the
					// callback reads it.
					IsManualUpdate = msg.arg1;
					checkVersion();
				}break;
				case DEAL_SHOW_DIALOG: 
				{
					dlg.setVisibility(View.VISIBLE);
					content.setText("正在加载");
					progress.setText("");
				}break;
				case DEAL_SHOW_PROGRESS: 
				{
					dlg.setVisibility(View.VISIBLE);
					content.setText("正在玩命下载目录中，请稍候！");
					progress.setText("");
				} break;
				case DEAL_HIDE_PROGRESS: 
				{
					dlg.setVisibility(View.INVISIBLE);
				} break;
				case DEAL_SHOW_BOOK_DETAIL: 
				{
					// The sender must put a `HashMap` of book fields in `obj`; the dialog is
					// hidden after the detail step.
					HashMap<String, String> hm = (HashMap<String, String>) msg.obj;
					book.OnBookDetail(hm);
					dlg.setVisibility(View.INVISIBLE);
				} break;
				case DEAL_SHOW_DOWNLOAD_LIST: 
				{
					HashMap<String, String> hm = (HashMap<String, String>) msg.obj;
					book.StartDownload(hm);
				} break;
			}
		}
	
	};
	
	/**
	 * A `state` of 1 compares the server's `VersionCode` with the installed one; a state of 0
	 * shows the server's `info` text. For example, server 12 against installed 11 opens the update
	 * dialog. Server 11 against installed 11 shows "already latest" only on a manual check.
	 */
	private void checkVersion() {
		App.getHttp("http://update.example/mobile/interface/version.jsp", new StringHandler() 
		{
			@Override
			public void onJSONObject(JSONObject j)
			{
				switch(getJSONInt("state"))
				{
					case 1:
					{
						int nVersionNew = getJSONInt("VersionCode");
						int nVersionCurr = MainActivity.this.version.versionCode;
						
						if(nVersionNew > nVersionCurr)
						{
							MainActivity.this.path = getJSONString("Path");
							App.showAlertDialog(MainActivity.this,"发现新版本，更新会有好运~","暂不更新", "立即更新", new StringHandler() {
								
								@Override
								public void onOK()
								{
									EventBus eventBus = EventBus.getDefault();
									// Registering before opening the download lets progress events
									// reach `onEventMainThread`; the flag stops a second confirm
									// from registering twice.
									if (!m_bEventRegistered) {
										eventBus.register(mainActivity);
										m_bEventRegistered = true;
									}
									Uri uri = Uri.parse(MainActivity.this.path); 
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
									dlg.setVisibility(View.VISIBLE);
									content.setText("正在玩命下载更新中，请稍候！");
								}
							});
						}
						else
						{
							if(IsManualUpdate == 1)
							{
								Toast.makeText(MainActivity.this, "当前已经是最新版！", Toast.LENGTH_SHORT).show();
							}
						}
					} break;
					case 0:
					{
						Toast.makeText(MainActivity.this, getJSONString("info"), Toast.LENGTH_SHORT).show();
					} break;
				}
			}
		}, "act", "category");
	}

	// 下载状态：3 完成，0 进度，2 失败
	public void onEventMainThread(FileResultEntity event) {
		// Completion and failure both drop the subscription and hide the overlay, so a later
		// update can register again; other status values are ignored.
		if(event.getStatus() == 3){
		 EventBus eventBus = EventBus.getDefault();
		 eventBus.unregister(this);
		 m_bEventRegistered = false;
		 dlg.setVisibility(View.INVISIBLE);
		}else if (event.getStatus() == 0){
			progress.setText(event.getProgress() + "%");
		}else if (event.getStatus() == 2) {
			EventBus eventBus = EventBus.getDefault();
			eventBus.unregister(this);
			m_bEventRegistered = false;
			dlg.setVisibility(View.INVISIBLE);
			Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
		}
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode)
		{
			// A `grantResults` array that is empty leaves `isAllGranted` true, so no dialog
			// appears.
			case 0:	//存储请求权限，然后请求
			{
				boolean isAllGranted = true;
				for(int nResult : grantResults)
				{
					if(nResult != PackageManager.PERMISSION_GRANTED)
					{
						isAllGranted = false;
						break;
					}
				}
				
				if(!isAllGranted)
				{
					App.showAlertDialog(this,"需要文件存储权限保存书籍信息，请在应用信息授予权限。","取消", "确定", new StringHandler() {
						
						@Override
						public void onOK()
						{
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// Opens this app's system settings page in a new task so the user can
							// grant storage.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
							startActivity(intent);
						}
					});
				}
			}return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 is the scanner; its text arrives in the `QResult` extra and is URL-encoded
		// before lookup.
		if(requestCode == 101){
			if(resultCode ==RESULT_OK){
					if(data.getExtras()!=null)
					{
						String result = data.getExtras().getString("QResult");
						handleQRString(result,true);
					}
			}
		}
	};
	
	/**
	 * Sends the scanned key to the scan service and acts on the parsed code. Codes 1 and 3 open a
	 * book, code 2 opens a class room and code 4 logs the user in and enters a book. Unparseable
	 * responses and other codes show "cannot recognise".
	 */
	public void handleQRString(final String result,boolean encode){
		RequestParams params = new RequestParams();
		params.put("action", "scancode");
		try {
			// UTF-8 is always supported by the platform, so the fallback below only guards the
			// checked exception.
			params.put("key", encode?URLEncoder.encode(result,"UTF-8"):result);
		} catch (UnsupportedEncodingException e) {
			params.put("key", result);
		}
		client.get("http://service.example/service/", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
				Toast.makeText(mainActivity, "请求网络失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				// Decoded with the platform default charset before parsing.
				String responseStr = new String(arg2);
				ScanCodeBean scanCode = ScanCodeBean.parse(responseStr);
				if (scanCode == null) {
					Toast.makeText(MainActivity.this, "无法识别", Toast.LENGTH_SHORT).show();
					return;
				}
				int code = scanCode.getCode();
				if (code==1||code==3) {
					try {
						int bookId = scanCode.getData().getBookid();
						int chapterId=scanCode.getData().getChapterid();
						// A book id of zero or less is sent to the same "problem recognising
						// textbook" toast as a parse failure.
						if(bookId>0){
							bookShelfFragment.itemBookClick(bookId+"",chapterId+"");
							App.app.isScanBook = true;
							App.app.chapterId = chapterId+"";
						}else{
							throw new Exception();
						}
					} catch (Exception e) {
						Toast.makeText(MainActivity.this, "识别课本出现问题", Toast.LENGTH_SHORT).show();
					}
				}else if (code==2) {
					try {
						String roomId = ""+scanCode.getData().getRoomid();
						requestClassRoomInfo(Integer.parseInt(roomId));
					} catch (Exception e) {
						Toast.makeText(MainActivity.this, "识别教室出现问题", Toast.LENGTH_SHORT).show();
					}
				}else if (code==4) {
					ScanCodeBean.LogindataBean loginData = scanCode.getLogindata();
					// Cookies are saved and visitor mode is cleared before the profile is written,
					// so the refreshes below see the logged-in state.
					saveCookieToManager();
					App.app.setVisitor(false);
					SharedPreferences sp = getSharedPreferences("user.data", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("NickName", URLDecoder.decode(loginData.getTrueName()));
					editor.putInt("ID", loginData.getUserId());
					// Keeps the scanned login string alongside the name and id in `user.data`.
					editor.putString("qrLogin", result);
					App.setLoginUID(loginData.getUserId());
					editor.commit();
					int  bookId = scanCode.getData().getBookid();
					int chapterId=scanCode.getData().getChapterid();
					bookShelfFragment.refreshBookListAndEnterBook(bookId+"",chapterId+"");
					courseFragment.initCourse();
					// The person fragment is refreshed only once it has been added to the
					// activity.
					if (personFragment.isAdded())
						personFragment.refresh();
				}else {
					Toast.makeText(MainActivity.this, "无法识别", Toast.LENGTH_SHORT).show();					
				}
			}
		});
	}

	// /////////////////////////////////////////////
	// ///////////直播//////////////////////
	public void requestClassRoomInfo(final int roomId) {
		// Looks up the room's group info, decodes the body as GBK, trims it and parses it into
		// `map`. A non-empty `GroupFLV1` opens the live screen; otherwise the user is told Android
		// is unsupported. Network failures are silent.
		String versionName = App.getVersionName("");
		client.get("http://chat.example/IMClient/GetGroupInfo2008.asp?CurVersion=9.00041&GroupID=" + roomId+ "&clientAgent=AppAndroid/"+versionName, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {

			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String htmlStr = null;
				try {
					htmlStr = new String(arg2, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				htmlStr = htmlStr.trim();
				parseGroupInfo(htmlStr);
				if (null != map) {
					flvUrl_T = map.get("GroupFLV1");
					flvUrl_S = map.get("GroupFLV2");
					if (!TextUtils.isEmpty(flvUrl_T)) {
						gotoLiveActivity(roomId);
					}else {
						Toast.makeText(MainActivity.this, "该课程暂时不支持Android客户端", Toast.LENGTH_SHORT).show();
					}
					if (!TextUtils.isEmpty(flvUrl_S)) {

					}
				}

			}

		});

	}

	/**
	 * Teacher and course names are sent empty; the live screen gets the room id.
	 */
	private void gotoLiveActivity(int roomId) {
		String teacherName = "";
		String courseName = "";
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("teacher", teacherName);
		bundle.putString("name", courseName);
		bundle.putInt("roomId", roomId);
		intent.putExtras(bundle);
		intent.setClass(MainActivity.this, LiveActivity.class);
		startActivity(intent);
	}

	/**
	 * Lines look like `<Key>Value`. Header pairs up to `GroupUserCount` go into `map`. Then
	 * `groupUserCount` user blocks follow, each ending at its `IsVIP` line, and go into
	 * `list_user`. For example, `<A>x`, `<GroupUserCount>2`, `<Name>p`, `<IsVIP>0`, `<Name>q`,
	 * `<IsVIP>1` gives `map` `{A, GroupUserCount}` and two user maps.
	 */
	public void parseGroupInfo(String str) {
		map.clear();
		if (!TextUtils.isEmpty(str)) {
			int groupUserCount = 0;
			String[] arrStr = str.split("\n");
			String[] kv;
			int userLineIndex = 0;
			for (int i = 0; i < arrStr.length; i++) {
				String kv_line = arrStr[i];
				kv = parseLabelString2KeyValue(kv_line);
				if (kv[0].equals("GroupUserCount")) {
					if (null != kv && kv.length == 2) {
						map.put(kv[0], kv[1]);
						groupUserCount = Integer.parseInt(kv[1]);
						userLineIndex = i + 1;
					}
					// Header scanning stops at the count line; user parsing starts on the next
					// line.
					break;
				} else {
					if (null != kv && kv.length == 2) {
						map.put(kv[0], kv[1]);
					}
				}
			}

			Map<String, String> map_user = null;

			list_user = new ArrayList<Map<String, String>>();

			// If fewer `IsVIP` lines exist than the count, later passes find nothing, so
			// `list_user` can be shorter than `groupUserCount`.
			for (int ix = 0; ix < groupUserCount; ix++) {
				map_user = new HashMap<String, String>();
				for (int j = userLineIndex; j < arrStr.length; j++) {
					String kv_line = arrStr[j];
					kv = parseLabelString2KeyValue(kv_line);
					// Lines with an empty value (one part) or with an extra `>` in the value
					// (three or more parts) are skipped.
					if (null != kv && kv.length == 2) {
						map_user.put(kv[0], kv[1]);
						if (kv[0].equals("IsVIP")) {
							list_user.add(map_user);
							userLineIndex = j + 1;
							break;
						}
					}

				}

			}
		}

	}

	/**
	 * For example, `<IsVIP>1` becomes `IsVIP>1` and then `["IsVIP", "1"]`; every `<` is removed,
	 * not just the first.
	 */
	public String[] parseLabelString2KeyValue(String handleStr) {
		handleStr = handleStr.replace("<", "");
		return handleStr.split(">");
	}
	
	private void saveCookieToManager() {
		App.saveCookiesToManager(this);
	}
	
	/**
	 * The `gotoMain` action shows the loading overlay, sends the WeChat `code` and `state` to the
	 * service to bind the account, toasts the outcome and refreshes the person fragment. The
	 * `finish` action only hides the overlay.
	 */
	public class WxBindBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if("gotoMain".equals(intent.getStringExtra("action")))
			{
				mHandler.sendEmptyMessage(DEAL_SHOW_DIALOG);
				App.getHttp("http://service.example/service/", new StringHandler() {
					@Override
					public void onJSONObject(JSONObject j) 
					{
						// Any non-zero code shows the server's `desc` text instead.
						if(getJSONInt("code") == 0)	//绑定成功
						{
							App.makeToast("绑定成功");
						}
						else
						{
							App.makeToast(getJSONString("desc"));
						}
						personFragment.refresh();
					}
				}, "action", "bind_user_wx", "app_id", App.WX_APP_ID, "code", intent.getStringExtra("code"), "state", intent.getStringExtra("state"));
			}
			else if("finish".equals(intent.getStringExtra("action")))
			{
				mHandler.sendEmptyMessage(DEAL_HIDE_PROGRESS);	//隐藏等待框
			}
		}
	}

}
