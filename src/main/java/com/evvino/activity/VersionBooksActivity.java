/*
 * Lists the books for the version name passed in the launching intent, and lets the user open,
 * download or collect each one. Each request is an asynchronous GET tagged with key 1 (load list),
 * 2 (collect) or 3 (fetch download path), and resultOk branches on that key. m_nPostion is shared
 * state: it records the row tapped, so later replies apply to that row. Results are posted as
 * codes 1000–1003 to mHandler, which passes them to the Book helper and shows or hides the dlg
 * overlay. init must run first, because it creates book and the adapter that the handlers use.
 */
package com.evvino.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evvino.adapter.BookListAdapter;
import com.evvino.application.App;
import com.evvino.common.Book;
import com.evvino.fragment.BaseFragment;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_version_books)
public class VersionBooksActivity extends CustomActivity {

	@InjectView(binders = { @InjectBinder(listeners = {OnItemClick.class} , method = "clicks") })
	ListView info_list;//下拉列表
	public BaseFragment currentFragment;//当前显示的Fragment
	public BookListAdapter myadapter;//书籍列表Adapter
	@InjectView
	ImageView img;
	public String m_strSavePath;
	public String m_strID;
	/**
	 * Index into list of the last tapped row. The key-2 and key-3 replies read it when they
	 * arrive, so a second tap before a reply lands makes that reply act on the newer row.
	 */
	public int m_nPostion = 0;
	@InjectView
	public TextView label_version;
	Book book;
	@InjectView
	RelativeLayout dlg;
	private String name;
	/**
	 * Each row maps ID, Name, Picture, Author, Grade, Style and IsCollect ("0" or "1"). The
	 * adapter shares this list, so every change is followed by OnUpdateList.
	 */
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	/**
	 * If the catalogue file for the book already exists, the book opens straight away through code
	 * 1000, using the row at m_nPostion. Otherwise a key-3 request asks for the download path, and
	 * its reply leads to code 1003. Callers must set m_nPostion first.
	 */
	public void OnClickBook(String bookID)
	{
		m_strSavePath = App.app.GetMuLuPath(bookID);
		m_strID = bookID;
		File fileMulu = new File(m_strSavePath);
		if(fileMulu.exists())
		{
				Message msg = new Message();
				msg.what = 1000;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", list.get(m_nPostion).get("ID"));
				map.put("Name", list.get(m_nPostion).get("Name"));
				map.put("Picture", list.get(m_nPostion).get("Picture"));
				map.put("Author", list.get(m_nPostion).get("Author"));
				map.put("Grade", list.get(m_nPostion).get("Grade"));
				map.put("Style", list.get(m_nPostion).get("Style"));
				msg.obj = map;
				// The message goes through mHandler, so OnBookDetail runs from handleMessage and
				// not inline here.
				mHandler.sendMessage(msg);
		}else
		{
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			config.setKey(3);
			LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
			paHashMap.put("flag", "9");
			paHashMap.put("bid", bookID);
			FastHttpHander.ajaxGet("http://mobile.app.example/mobile/interface/book.jsp?act=category", paHashMap, config, this);
		}
	}
	
	/**
	 * The position is stored before OnClickBook, so both of its branches and the later key-3 reply
	 * use the same row.
	 */
	public void clicks(AdapterView<?> parent, View view, int position, long id) {
		m_nPostion = position;
		OnClickBook(list.get(position).get("ID"));
	}
	
	@InjectMethod(@InjectListener(ids = {R.id.btn_back , R.id.dlg}, listeners = OnClick.class))
	private void click(View view)
	{
		switch (view.getId()) {
		case R.id.btn_back:
			OnBack();
			break;
		case R.id.dlg:
			book.StopDownload();
			break;
		default:
			break;
		}
	}
	
	public void OnBack()
	{
		finish();
	}
	
	/**
	 * The launching intent must carry a string extra "version". book is built with mHandler here,
	 * before any click or reply can use it.
	 */
	@InjectInit
	private void init()
	{
		book = new Book(this, mHandler);
		name = getIntent().getExtras().getString("version");
		String text = name;
		// Names longer than eight characters are cut. For example, a 10-character "ABCDEFGHIJ"
		// becomes "ABCDEFGH...", while names of eight characters or fewer stay as they are.
		if(text.length() > 8) text = text.substring(0, 8) + "...";
    	label_version.setText(text);
		myadapter = new BookListAdapter(info_list, list, R.layout.book_list , mListener1);
		info_list.setAdapter(myadapter);
		InternetConfig config = new InternetConfig();
		config.setSave(false);
		config.setKey(1);
		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("flag", "6");
		// The version name is URL-encoded so that non-ASCII text and spaces survive in the query
		// string.
		paHashMap.put("name", URLEncoder.encode(name));
		FastHttpHander.ajaxGet("http://mobile.app.example/mobile/interface/book.jsp?act=category", paHashMap, config, this);

	}
	
	//收藏书籍点击事件
	private BookListAdapter.MyClickListener mListener1 = new BookListAdapter.MyClickListener() {  
		// The adapter calls this with a row index. The user's login cookies are sent as a Cookie
		// header only when some exist. The reply arrives under key 2, and the row comes from
		// m_nPostion.
		@SuppressWarnings("unchecked")
		@Override  
		public void myOnClick(int position) { 
			m_nPostion = position;
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			config.setKey(2);
			if(!App.app.loginCookies.isEmpty())
			{
				HashMap<String, Object> head = new HashMap<String, Object>();
				head.put("Cookie", App.app.loginCookies);
				config.setHead(head);
			}
			LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
			paHashMap.put("flag", "7");
			paHashMap.put("uid", String.valueOf(App.app.getUserID()));
			paHashMap.put("bid", list.get(position).get("ID"));
			FastHttpHander.ajaxGet("http://mobile.app.example/mobile/interface/book.jsp?act=category", paHashMap, config, VersionBooksActivity.this);
        }  
    };
	
	/**
	 * Handles four codes: 1003 starts a download, 1000 opens book details, 1001 shows the overlay
	 * and 1002 hides it. Unknown codes are ignored.
	 */
	public Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			//开始下载书籍
			case 1003:
			{
				// msg.obj must be the HashMap<String, String> built in OnClickBook or in the key-3
				// reply.
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				book.StartDownload(map);
				break;
			}
			//打开书籍
			case 1000:
			{
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				book.OnBookDetail(map);
				dlg.setVisibility(View.INVISIBLE);
				break;
			}
			case 1001:
			{
				dlg.setVisibility(View.VISIBLE);
				break;
			}
			case 1002:
			{
				dlg.setVisibility(View.INVISIBLE);
				break;
			}
			}
		
		}
		
	};
	
	@InjectHttpOk({1 , 2 , 3})
	private void resultOk(ResponseEntity r) throws JSONException
	{
		if(r.getKey() == 1)
		{
			// The list is cleared before parsing. If a JSONException is thrown partway through,
			// the rows read so far stay in the list and OnUpdateList is not reached.
			list.clear();
			JSONArray jsonArray = new JSONArray(r.getContentAsString());
			for(int i = 0; i < jsonArray.length(); ++i)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", jsonArray.getJSONObject(i).getString("ID"));
				map.put("Name", jsonArray.getJSONObject(i).getString("Name"));
				map.put("Picture", jsonArray.getJSONObject(i).getString("Picture"));
				map.put("Author", jsonArray.getJSONObject(i).getString("Author"));
				map.put("Grade", jsonArray.getJSONObject(i).getString("Grade"));
				map.put("Style", jsonArray.getJSONObject(i).getString("Style"));
				map.put("IsCollect", "0");
				// The row is marked collected when its ID matches any entry in the app's collected
				// books. This is a linear scan for each book, so n books against m collected books
				// take up to n×m comparisons.
				for(int j = 0; j < App.app.getCollectBooks().size(); ++j) {
					if(App.app.getCollectBooks().get(j).get("ID").equals(jsonArray.getJSONObject(i).getString("ID")))
					{
						map.put("IsCollect", "1");
						break;
					}
				}
				list.add(map);
			}
			myadapter.OnUpdateList();
		}else if(r.getKey() == 2)
		{
			JSONObject jsonObject = new JSONObject(r.getContentAsString());
			// State 0 only shows the server's info text, 1 means success, and 2 asks for a fresh
			// login. Any other state does nothing.
			if(jsonObject.getInt("state") == 0) 
			{
				Toast.makeText(this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
			}else if(jsonObject.getInt("state") == 1){
				Toast.makeText(this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", list.get(m_nPostion).get("ID"));
				map.put("Name", list.get(m_nPostion).get("Name"));
				map.put("Picture", list.get(m_nPostion).get("Picture"));
				map.put("Author", list.get(m_nPostion).get("Author"));
				map.put("Grade", list.get(m_nPostion).get("Grade"));
				map.put("Style", list.get(m_nPostion).get("Style"));
				list.get(m_nPostion).put("IsCollect", "1");
				// The book is added at the front of the app-wide collection, so later key-1 loads
				// also mark it as collected.
				App.app.getCollectBooks().add(0, map);
				myadapter.OnUpdateList();
			}else if(jsonObject.getInt("state") == 2){
				// The custom layout is set on the window after show(), since the dialog installs
				// its own content when it is shown.
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_tip);
				TextView info = (TextView)window.findViewById(R.id.label_tip);
				info.setText("您当前操作需要重新登录才能执行，是否继续？");
				Button btnCancel= (Button)window.findViewById(R.id.btn_cancel);
				btnCancel.setText("放弃");
				Button btnOk= (Button)window.findViewById(R.id.btn_ok);
				btnOk.setText("继续");
				btnCancel.setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) {  
						alertDialog.cancel();
					}  
				});  
				btnOk.setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) {  
						// Visitors are sent to LoginActivity with visitorLogin set. Other users
						// restart the app's launch activity with CLEAR_TOP, and this screen
						// finishes.
						if(App.app.isVisitor()) {
							Intent intent=new Intent();  
							intent.setClass(VersionBooksActivity.this,LoginActivity.class);
							intent.putExtra("visitorLogin", true);
							startActivity(intent); 
						}
						else {
							Intent i = getBaseContext().getPackageManager()
									.getLaunchIntentForPackage(getBaseContext().getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						}
					}  
				});  
			}
		}else if(r.getKey() == 3)
		{
			JSONObject jsonObject = new JSONObject(r.getContentAsString());
			if(jsonObject.getInt("state") == 0) 
			{
				Toast.makeText(this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
			}else if(jsonObject.getInt("state") == 1){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("download", "http://" + jsonObject.getString("path"));
				// This is the catalogue path that OnClickBook stored before it sent the key-3
				// request.
				map.put("save", m_strSavePath);
				map.put("ID", list.get(m_nPostion).get("ID"));
				map.put("Name", list.get(m_nPostion).get("Name"));
				map.put("Picture", list.get(m_nPostion).get("Picture"));
				map.put("Author", list.get(m_nPostion).get("Author"));
				map.put("Grade", list.get(m_nPostion).get("Grade"));
				map.put("Style", list.get(m_nPostion).get("Style"));
				Message msg = new Message();
				msg.what = 1003;
				msg.obj = map;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * All three keys share one failure toast. No state is reset, so m_nPostion and the overlay
	 * keep their values.
	 */
	@InjectHttpErr({1 , 2 , 3})
	private void resultErr(ResponseEntity r)
	{
		Toast.makeText(this, "通信失败！", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Posts a bare code with no payload. This suits 1001 and 1002, which read no msg.obj.
	 */
	public void SendMsg(int message)
	{
		Message msg = new Message();
		msg.what = message;
		mHandler.sendMessage(msg);
	}

}
