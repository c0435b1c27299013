/*
 * Shows the notices from one source, chosen by the "ID" extra. ID "1" asks the notice endpoint for
 * the logged-in user's homework notices (flag 5 with uid); any other ID asks for that class's
 * notices (flag 4 with cid). init sends one GET with key 1 through FastHttpHander, and the
 * injected resultOk and resultErr methods receive the reply. resultOk turns the JSON array into
 * MsgEntity rows for a MsgAdapter.
 */
package com.evvino.activity;

import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evvino.R;
import com.evvino.adapter.MsgAdapter;
import com.evvino.adapter.MsgEntity;
import com.evvino.application.App;
import com.evvino.common.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

@InjectLayer(R.layout.activity_msg)
public class MsgActivity extends CustomActivity {
	@InjectView
	TextView label_title;
	@InjectView
	ListView info_list;
	private String id = "";
	private String title = "";
	private String picture = "";
	/**
	 * Rows built by resultOk. It only ever appends, so each reply's rows are added after any
	 * already present.
	 */
	private ArrayList<MsgEntity> list = new ArrayList<MsgEntity>();

	@InjectInit
	private void init() {
		// The launching intent must carry extras; Title becomes the sender label for class notices
		// and Picture is passed to every row.
		id = getIntent().getExtras().getString("ID");
		title = getIntent().getExtras().getString("Title");
		picture = getIntent().getExtras().getString("Picture");
		
		InternetConfig config = new InternetConfig();
		// Key 1 ties this request to the @InjectHttpOk(1) and @InjectHttpErr(1) methods below.
		config.setSave(false);
		config.setKey(1);
		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		
		//作业通知和班级通知的请求参数不一样
		if (id.equals("1")) {
			label_title.setText("作业通知");
			paHashMap.put("flag", "5");
			paHashMap.put("uid",String.valueOf(App.app.getUserID()));		
		}else{
			label_title.setText("班级通知");
			paHashMap.put("flag", "4");
			paHashMap.put("cid",id);	
		}		
		FastHttpHander.ajaxGet("http://mobile.app-host.example/mobile/interface/notice.jsp?act=category", paHashMap, config,
				this);
		Log.e("FastHttpHander","--------------------------"+getClass() );
	}

	@InjectHttpOk(1)
	private void resultOk(ResponseEntity r) throws JSONException {
		
		String json = r.getContentAsString();

		JSONArray jsonArray = new JSONArray(json);

		// Walks the array from its end, so the last JSON element becomes the first row; e.g.
		// [A,B,C] is listed C, B, A.
		for (int i = jsonArray.length() - 1; i >= 0; i--) {
			MsgEntity info=null;
			// 作业通知
			if (id.equalsIgnoreCase("1")) {
				// Homework rows take the sender from each element's "Name"; class rows use the
				// Title extra for every row.
				String col_title_makeup = jsonArray.getJSONObject(i).getString("Title");
				String pid = jsonArray.getJSONObject(i).getString("Name");
				col_title_makeup = Common.ToDBC(col_title_makeup);
				 info=new MsgEntity(id, picture, pid, jsonArray.getJSONObject(i).getString("BuildDate"), col_title_makeup, R.layout.chat_list_my);
			}else{
				String col_title_makeup = jsonArray.getJSONObject(i).getString("Title");
				col_title_makeup = Common.ToDBC(col_title_makeup);
				info=new MsgEntity(id, picture, title, jsonArray.getJSONObject(i).getString("BuildDate"), col_title_makeup, R.layout.chat_list_my);
			}			
			list.add(info);
		}		

		// One adapter is set after all rows are built.
		info_list.setAdapter(new MsgAdapter(this,list));
	}

	@InjectHttpErr(1)
	private void resultErr(ResponseEntity r) {
		Toast.makeText(this, "通信失败！", Toast.LENGTH_SHORT).show();
	}

	@InjectMethod(@InjectListener(ids = R.id.btn_back, listeners = OnClick.class))
	private void click(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			OnBack();
			break;
		default:
			break;
		}

	}

	public void OnBack() {
		finish();
	}
}
