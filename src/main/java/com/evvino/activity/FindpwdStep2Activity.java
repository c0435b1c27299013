/*
 * Second step of a password reset: takes a new password for the phone passed from step 1 and
 * submits it. The password is hashed with Common.getMD5Str, and a key parameter is formed as the
 * MD5 of phone, hashed password and the code field, sent along with a timestamp. On state 2 the
 * phone and typed password are saved to the "user.data" preferences, mLoginHandler receives
 * message 1, and the activity finishes. Back reopens step 1 with the phone.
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
import com.evvino.common.Common;
import com.evvino.common.MD5Utils;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_findpwd_step2)
public class FindpwdStep2Activity extends CustomActivity {
	@InjectView
	EditText edit_pwd;

	String phone = "";
	/**
	 * Appended after the phone and the hashed password when the key parameter is computed.
	 */
	String code = "YOUR_SIGNING_KEY";
	/**
	 * Static and assigned outside this class; it must be set before a reset succeeds, since
	 * resultOk sends message 1 through it.
	 */
	public static Handler mLoginHandler = null;

	@InjectInit
	private void init() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			phone = bundle.getString("phone");
		}
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_back, R.id.btn_modify }, listeners = OnClick.class))
	private void click(View v) {
		switch (v.getId()) {
		// Reopens step 1 with the phone so the number is prefilled, instead of only finishing.
		case R.id.btn_back:// 关闭activity
			Intent intent = new Intent();
			intent.setClass(FindpwdStep2Activity.this,
					FindpwdStep1Activity.class);
			intent.putExtra("phone", phone);
			startActivity(intent);
			FindpwdStep2Activity.this.finish();
			break;
		case R.id.btn_modify:
			// Lengths 6 to 16 inclusive pass; a 5- or 17-character password gets the range toast
			// and no request.
			if (edit_pwd.getText().toString().isEmpty()) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			} else if ((edit_pwd.getText().length() < 6)
					|| (edit_pwd.getText().length() > 16)) {
				Toast.makeText(this, "密码要设置6位-16位字符，区分大小写",
						Toast.LENGTH_SHORT).show();
			} else {
				InternetConfig internetConfig = new InternetConfig();
				internetConfig.setSave(false);
				internetConfig.setKey(1);
				LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
				paHashMap.put("flag", "3");
				paHashMap.put("phone", phone);
				String strMd5Pass = Common.getMD5Str(edit_pwd.getText()
						.toString());
				paHashMap.put("pwd", strMd5Pass);
				// Order matters: the key is MD5 over phone, then MD5 password, then code.
				paHashMap.put("key", MD5Utils.getMd5Value(phone + strMd5Pass
						+ code));
				paHashMap.put("time", Long.toString(System.currentTimeMillis()));
				FastHttpHander
						.ajaxGet("http://mobile.app.example/mobile/interface/person.jsp?act=category",
								paHashMap, internetConfig, this);
				Log.e("FastHttpHander",
						"--------------------------"
								+ String.valueOf(this.getClass()));
			}
			break;
		}
	}

	@InjectHttpOk(1)
	private void resultOk(ResponseEntity r) throws JSONException {
		JSONObject json = new JSONObject(r.getContentAsString());
		int iResult = json.getInt("state");
		// State 1 shows the server message, state 2 is success, and other states do nothing.
		if (iResult == 1) {// 出错了
			Toast.makeText(this, json.getString("msg"), Toast.LENGTH_SHORT)
					.show();
		} else if (iResult == 2) {// 成功
			// 保存到本地
			SharedPreferences sp = getSharedPreferences("user.data",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("phone", phone);
			// Saves the typed password text, not the hash that was sent.
			ed.putString("pass", edit_pwd.getText().toString());
			ed.commit();
			// Sent before finish so the receiver is told of the new credentials just stored.
			mLoginHandler.sendEmptyMessage(1);
			FindpwdStep2Activity.this.finish();// 销毁此activity
		}
	}

	@InjectHttpErr(1)
	private void resultErr(ResponseEntity r) {
		Toast.makeText(this, "通信失败,code:" + r.getKey(), Toast.LENGTH_SHORT)
				.show();
	}
}
