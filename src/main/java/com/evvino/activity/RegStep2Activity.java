/*
 * Runs the second registration step: it takes the phone number passed from step 1, checks the
 * password length and sends the registration request. When the server returns state 2, the phone
 * and password are stored in the "user.data" preferences, message 1 goes to the static
 * mLoginHandler, and the screen closes. A response with key 2 takes a separate branch that saves
 * the user profile and opens MainActivity.
 */
package com.evvino.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
import com.evvino.application.App;
import com.evvino.common.Common;
import com.loopj.android.http.AsyncHttpClient;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_reg_step2)
public class RegStep2Activity extends CustomActivity {
	/**
	 * Static and assigned outside this class; loginAfterReg calls it directly, so it must be set
	 * before a registration succeeds.
	 */
	public static Handler mLoginHandler = null;
	@InjectView
	EditText edit_pwd;
	private String phone = "";
	private AsyncHttpClient client = App.app.getHttpClient();
	@InjectInit
	private void init() {
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
		
			// Reused both in the registration request and when going back to step 1.
			phone = extra.getString("phone");
		}
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_study, R.id.btn_back }, listeners = OnClick.class))
	private void click(View view) {
		switch (view.getId()) {
		case R.id.btn_back: {
			// Step 1 is started again with the phone number, and its init puts the number back
			// into the field.
			Intent intent = new Intent();
			intent.setClass(this, RegStep1Activity.class);
			intent.putExtra("phone", phone);
			RegStep2Activity.this.startActivity(intent);
			this.finish();
			break;
		}
		case R.id.btn_study:
			if (edit_pwd.getText().toString().isEmpty()) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				return;
				} 
			else if (edit_pwd.getText().length() < 6
						|| edit_pwd.getText().length() > 16) {
					Toast.makeText(
							this,
							"密码要设置成6位-16位字符，区分大小写",
							Toast.LENGTH_SHORT).show();
					return;
				}    
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			config.setKey(1);
			LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
			paHashMap.put("phone", phone);
			// The password is passed through Common.getMD5Str before it is sent; the stored copies
			// later keep the typed text.
			paHashMap.put("pwd", Common.getMD5Str(edit_pwd.getText().toString()));
			paHashMap.put("time", Long.toString(System.currentTimeMillis()));

			FastHttpHander.ajaxGet("http://mobile.app-server.example/mobile/interface/reg.jsp?act=category",
					paHashMap, config, this);
			Log.e("FastHttpHander",
					"--------------------------"
							+ this.getClass().toString());

			
			break;
		default:
			break;
		}
	}

	@InjectHttpOk({ 1, 2 })
	private void resultOk(ResponseEntity r) throws JSONException {
		if (r.getKey() == 1) {
			String data = r.getContentAsString();
			JSONObject reference = new JSONObject(data);
			// State 1 shows the server's message, state 2 means registration succeeded, and any
			// other state does nothing.
			int state = reference.getInt("state");
			if (state == 1) {
				Toast.makeText(this, reference.getString("msg"),
						Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				InternetConfig config = new InternetConfig();
				config.setSave(false);
				config.setKey(2);
				LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
				paHashMap.put("flag", "3");
				paHashMap.put("username", phone);
				paHashMap.put("password", edit_pwd.getText().toString());
				paHashMap.put("time", Long.toString(System.currentTimeMillis()));
		
				loginAfterReg();
			}
		} else if (r.getKey() == 2) {
			String data = r.getContentAsString();
			JSONObject arr = new JSONObject(data);
			int state = arr.getInt("state");
			// Only state 2 saves the profile; UserName comes from the response field "Phone" and
			// ID is stored as an int.
			if (state == 2) {
				SharedPreferences sp = getSharedPreferences("user.data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("NickName", arr.getString("NickName"));
				editor.putString("UserName", arr.getString("Phone"));
				editor.putString("Password", edit_pwd.getText()
						.toString());
				editor.putInt("ID", arr.getInt("ID"));
				// commit() writes synchronously, so the values are stored before MainActivity
				// starts.
				editor.commit();
				Intent intent = new Intent();
				intent.setClass(RegStep2Activity.this,
						MainActivity.class);
				RegStep2Activity.this.startActivity(intent);
				RegStep2Activity.this.finish();
			}
		}
	}

	@InjectHttpErr({ 1, 2 })
	private void resultErr(ResponseEntity r) {
		Toast.makeText(this, "通信失败,code:" + r.getKey(), Toast.LENGTH_SHORT)
				.show();

	}
	
	private void loginAfterReg(){
		SharedPreferences sp = getSharedPreferences("user.data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The keys "phone" and "pass" differ from the "UserName" and "Password" keys that the key
		// 2 branch writes to the same file.
		editor.putString("phone", phone);
		editor.putString("pass", edit_pwd.getText().toString());
		editor.commit();
		// Message 1 goes to whatever handler step 1's caller registered, and then this screen
		// closes.
		mLoginHandler.sendEmptyMessage(1);
		this.finish();
	}
	private void saveCookieToManager()
	{
		App.saveCookiesToManager(this);
	}
}
