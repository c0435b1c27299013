/*
 * First step of a password reset, which checks the phone number with an SMS code before moving on.
 * RefreshImgCode fetches an image code on a background thread and keeps the session id from that
 * response, so the SMS request (key 2) can return it as a JSESSIONID cookie. A successful send
 * disables btn_send and starts a 60-second countdown; the countdown's Timer posts ticks to the
 * same handler that draws the image. btn_next validates the required fields and sends the key-1
 * check; on success it opens FindpwdStep2Activity with the phone and finishes.
 */
package com.evvino.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.android.pc.ioc.verification.Rule;
import com.android.pc.ioc.verification.Validator;
import com.android.pc.ioc.verification.annotation.Required;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_TextStyle;
import com.evvino.R;
import com.evvino.common.Common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_findpwd_step1)
public class FindpwdStep1Activity extends CustomActivity implements
		Validator.ValidationListener {
	@InjectView
	ImageView img_code;
	@InjectView
	@Required(message = "验证码不能为空！", order = 2)
	EditText edit_code;
	@InjectView
	Button btn_send;
	@InjectView
	@Required(message = "手机号不能为空！", order = 1)
	EditText edit_tel;
	@InjectView
	EditText edit_img_code;
	/**
	 * Session from the last image-code fetch; it is cleared before each refresh so a stale one is
	 * not sent, and while empty no Cookie header is added.
	 */
	public String sessionId = "";
	/**
	 * Raw image bytes written by the fetch thread and decoded by handler on MSG_REFRESH_IMG_CODE.
	 */
	public byte[] imgBuffer;
	public static final int MSG_REFRESH_IMG_CODE = 100;
	Validator validator;
	Timer timer = null;
	TimerTask task = null;
	/**
	 * Seconds left in the countdown; the timer thread decrements it and the UI thread reads it for
	 * the button text.
	 */
	int total = 60;
	/**
	 * All three message codes share one handler, so they must stay distinct from
	 * MSG_REFRESH_IMG_CODE.
	 */
	static final int MSG_BTN_DISENABLE = 1;
	static final int MSG_BTN_ENABLE = 2;

	@InjectInit
	private void init() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			edit_tel.setText(bundle.getString("phone"));
		}
		RefreshImgCode();
	}

	/**
	 * Each call starts a new thread; the time parameter holds the current milliseconds, so every
	 * request URL differs.
	 */
	public void RefreshImgCode() {
		sessionId = "";
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = Common
							.getImage("http://www.app.example/imgCode/?time="
							+ Long.toString(System.currentTimeMillis()));
					sessionId = (String) map.get("session");
					InputStream in = (InputStream) map.get("stream");
					imgBuffer = Common.readStream(in);
					Message message = new Message();
					message.what = MSG_REFRESH_IMG_CODE;
					handler.sendMessage(message);
				} catch (Exception e) {
					// On failure the stack trace is printed and the old image stays shown.
					e.printStackTrace();
				}
			}
		}).start();
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_back, R.id.btn_next,
			R.id.btn_send, R.id.img_code }, listeners = OnClick.class))
	private void click(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			FindpwdStep1Activity.this.finish();// 关闭activity
			break;
		case R.id.btn_send:
			// The format check and the empty image-code check both stop here without sending a
			// request.
			if (!Common.isMobileNO(edit_tel.getText().toString())) {
				Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
			} else if (edit_img_code.getText().toString().isEmpty()) {
				Toast.makeText(this, "图片码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				InternetConfig internetConfig = new InternetConfig();
				internetConfig.setSave(false);
				internetConfig.setCookies(true);
				// Sends the cookie only when a fetch supplied a session, which ties the SMS
				// request to the image code shown.
				if (!sessionId.isEmpty()) {
					HashMap<String, Object> head = new HashMap<String, Object>();
					head.put("Cookie", "JSESSIONID=" + sessionId);
					internetConfig.setHead(head);
				}
				internetConfig.setKey(2);
				LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
				paHashMap.put("phone", edit_tel.getText().toString());
				paHashMap.put("imgCode", edit_img_code.getText().toString());
				paHashMap.put("time",
						Long.toString(System.currentTimeMillis()));
				FastHttpHander
						.ajaxGet("http://www.app.example/interface/phone_code.jsp?act=category",
								paHashMap, internetConfig, this);
			}
			break;
		case R.id.img_code:
			RefreshImgCode();
			break;
		case R.id.btn_next:
			// Runs the @Required rules on edit_tel and edit_code; the outcome arrives in
			// onValidationFailed or onValidationSucceeded.
			validator = new Validator(this);
			validator.setValidationListener(this);
			validator.validate();
			break;
		default:
			break;
		}
	}

	/**
	 * Resets total to 60 and runs the task every 1000 ms, starting at once. Ticks 1 to 59 send
	 * MSG_BTN_DISENABLE and show 59 down to 1 seconds; tick 60 brings total to 0 and sends
	 * MSG_BTN_ENABLE.
	 */
	void startTimer() {
		total = 60;
		if (timer == null) {
			timer = new Timer();
		}

		// stopTimer nulls both fields, and a cancelled Timer cannot schedule again, so each
		// countdown gets a new Timer and task.
		if (task == null) {
			task = new TimerTask() {
				public void run() {

					total--;
					Message message = new Message();
					if (total == 0) {
						message.what = MSG_BTN_ENABLE;
					} else {
						message.what = MSG_BTN_DISENABLE;
					}
					handler.sendMessage(message);
				}
			};
		}

		if (timer != null && task != null) {
			timer.schedule(task, 0, 1000);
		}
	}

	/**
	 * Cancels and drops the Timer and task so the next startTimer builds new ones, and sets total
	 * to 0.
	 */
	void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		total = 0;
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();

		if (failedView instanceof EditText) {
			failedView.requestFocus();
			Handler_TextStyle handler_TextStyle = new Handler_TextStyle();
			handler_TextStyle.setString(message);
			((EditText) failedView).setError(handler_TextStyle.getSpannableString());
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onValidationSucceeded() {

		// Key 1 sends the phone and the SMS code for checking, with flag 2.
		InternetConfig internetConfig = new InternetConfig();
		internetConfig.setSave(false);
		internetConfig.setKey(1);
		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("flag", "2");
		paHashMap.put("phone", edit_tel.getText().toString());
		paHashMap.put("code", edit_code.getText().toString());
		paHashMap.put("time", Long.toString(System.currentTimeMillis()));
		FastHttpHander
				.ajaxGet("http://mobile.app.example/mobile/interface/person.jsp?act=category",
						paHashMap, internetConfig, FindpwdStep1Activity.this);
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_BTN_DISENABLE) {
				btn_send.setText(total + "秒");
			} else if (msg.what == MSG_BTN_ENABLE) {
				btn_send.setText("发送");
				btn_send.setEnabled(true);
				stopTimer();
			} else if (msg.what == MSG_REFRESH_IMG_CODE) {
				// The bytes come from the fetch thread; decodeByteArray returns null for data it
				// cannot decode.
				int length = imgBuffer.length;
				Bitmap bitMap = BitmapFactory
						.decodeByteArray(imgBuffer, 0, length);
				img_code.setImageBitmap(bitMap);
			}
			super.handleMessage(msg);
		}
	};

	@InjectHttpOk({ 1, 2 })
	private void resultOk(ResponseEntity r) throws JSONException {
		// Key 1: state 1 shows the server message; state 2 opens step 2 with the phone, and
		// stopTimer ends the countdown before this activity finishes.
		if (r.getKey() == 1) {
			JSONObject json = new JSONObject(r.getContentAsString());
			int iResult = json.getInt("state");
			if (iResult == 1) {// 出错了
				Toast.makeText(this, json.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			} else if (iResult == 2) {// 成功
				Intent intent = new Intent();
				intent.setClass(FindpwdStep1Activity.this,
						FindpwdStep2Activity.class);
				intent.putExtra("phone", edit_tel.getText().toString());
				startActivity(intent);
				stopTimer();
				FindpwdStep1Activity.this.finish();// 销毁此activity
			}
		} else if (r.getKey() == 2) {
			JSONObject json = new JSONObject(r.getContentAsString());
			int iResult = json.getInt("state");
			// Key 2: state 1 disables btn_send and starts the countdown; only MSG_BTN_ENABLE turns
			// the button back on.
			if (iResult == 1) {// 成功
				Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
				btn_send.setEnabled(false);
				startTimer();
			} else {
				Toast.makeText(this, json.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * The toast includes the request key, so the failed request can be told apart.
	 */
	@InjectHttpErr({ 1, 2 })
	private void resultErr(ResponseEntity r) {
		Toast.makeText(this, "通信失败,code:" + r.getKey(), Toast.LENGTH_SHORT)
				.show();
	}
}
