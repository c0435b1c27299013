/*
 * Runs the first registration step: it fetches an image code, asks the server to text a code to
 * the phone number, and checks that code before opening the second step. The image thread and the
 * countdown timer hand their results to the UI thread through one Handler. The image request
 * stores the session id and image bytes, and the send request reuses that session as a cookie.
 * Responses come back through resultOk and resultErr, where key 2 means the send-code request and
 * key 1 means the check-code request.
 */
package com.evvino.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

@InjectLayer(R.layout.activity_reg_step1)
public class RegStep1Activity extends CustomActivity implements
		Validator.ValidationListener {
	/**
	 * The validator checks rules in order, so an empty phone field is reported before an empty SMS
	 * code field.
	 */
	@InjectView
	@Required(order = 1, message = "手机号不能为空！")
	EditText edit_tel;
	/**
	 * This field has no rule; click checks by hand that it is not empty, and only for the send
	 * button.
	 */
	@InjectView
	EditText edit_img_code;
	@InjectView
	@Required(order = 2, message = "验证码不能为空！")
	EditText edit_code;
	public Validator validator;
	@InjectView
	ImageView img_code;
	/**
	 * 验证码刷新
	 */
	public String sessionId = "";
	/**
	 * Filled by the image thread before it posts MSG_REFRESH_IMG_CODE, and read by the handler
	 * only after that message arrives.
	 */
	public byte[] imgBuffer;
	public final static int MSG_REFRESH_IMG_CODE = 0x64;
	@InjectView
	Button btn_send;
	/**
	 * Countdown state shared by startTimer, stopTimer, the timer thread and the handler; total
	 * holds the seconds left.
	 */
	Timer timer=null;
	TimerTask task=null;
	int total=60;
	final static int MSG_BTN_DISENABLE=0x01;
	final static int MSG_BTN_ENABLE=0x02;
	@InjectInit
	private void init() {
		// Step 2 passes the phone number back here when the user returns, so the field is filled
		// again.
		Bundle extra = getIntent().getExtras();
		if (extra != null)
			edit_tel.setText(extra.getString("phone"));
		this.RefreshImgCode();
	}

	/**
	 * 刷新图片验证码
	 */
	public void RefreshImgCode() {
		// Cleared first, so a send made before the new image arrives goes out without a session
		// cookie.
		sessionId = "";
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, Object> resp;
				try {
					// The current time in milliseconds is appended, so each request URL is
					// different; the returned map carries the session id and the image stream.
					resp = Common.getImage("http://www.app-server.example/imgCode/?time="
							+ Long.toString(System.currentTimeMillis()));
					sessionId = (String) resp.get("session");
					InputStream is = (InputStream) resp.get("stream");
					imgBuffer = Common.readStream(is);
					Message msg = new Message();
					msg.what = MSG_REFRESH_IMG_CODE;
					handler.sendMessage(msg);
				} catch (Exception e) {
					// On failure the old image stays on screen and sessionId stays empty.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created when the activity is built on the UI thread, so view updates posted by the timer and
	 * image threads run on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A countdown tick: the button shows the seconds still left.
			if(msg.what==MSG_BTN_DISENABLE)btn_send.setText(total+"秒");
			else if(msg.what==MSG_BTN_ENABLE)
			{
				btn_send.setText("发送");
				btn_send.setEnabled(true);
				// The countdown has reached zero, so the timer and task are released and the
				// button can start a new countdown.
				stopTimer();
			}
			else if (msg.what == MSG_REFRESH_IMG_CODE) {
				int imageSize = imgBuffer.length;
				Bitmap bitMap = BitmapFactory.decodeByteArray(imgBuffer, 0,
						imageSize);
				img_code.setImageBitmap(bitMap);
			}
			super.handleMessage(msg);
		}
	};

	@InjectMethod(@InjectListener(ids = { R.id.btn_next, R.id.btn_back ,R.id.btn_send,R.id.img_code}, listeners = OnClick.class))
	private void click(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send: {
			// The phone format and a non-empty image code are checked before any network call; a
			// failed check only shows a toast.
			if(!Common.isMobileNO(edit_tel.getText().toString()))
			{
				Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			if(edit_img_code.getText().toString().isEmpty()){
				Toast.makeText(this, "图片码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			InternetConfig config = new InternetConfig();
			config.setSave(false);
			config.setCookies(true);
			// The session from the last image request goes out as the JSESSIONID cookie; if that
			// request has not finished, no cookie is sent.
			if(!sessionId.isEmpty()){
				HashMap<String, Object> head=new HashMap<String, Object>();
				head.put("Cookie", "JSESSIONID="+sessionId);
				config.setHead(head);
			}
			// Key 2 sends the response to the send-code branch of resultOk and identifies it in
			// resultErr.
			config.setKey(2);
			LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
			paHashMap.put("phone", edit_tel.getText().toString());
			paHashMap.put("validate", "1");
			paHashMap.put("imgCode", edit_img_code.getText().toString());
			paHashMap.put("time", Long.toString(System.currentTimeMillis()));

			FastHttpHander.ajaxGet("http://www.app-server.example/interface/phone_code.jsp?act=category", paHashMap,
					config, this);
			Log.e("FastHttpHander",
					"--------------------------"
							+ this.getClass().toString());
			break;
		}
		case R.id.img_code:
			this.RefreshImgCode();
			break;
		case R.id.btn_next:
			// A new Validator is built on every click; onValidationSucceeded or onValidationFailed
			// gets the result.
			validator = new Validator(this);
			validator.setValidationListener(this);
			validator.validate();
			break;
		default:
			break;
		}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();
		if (failedView instanceof EditText) {
			// The first field that fails takes focus and shows the rule's message as its inline
			// error.
			failedView.requestFocus();
			Handler_TextStyle style = new Handler_TextStyle();
			style.setString(message);
			((EditText) failedView).setError(style.getSpannableString());
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onValidationSucceeded() {
		InternetConfig config = new InternetConfig();
		config.setSave(false);
		// Key 1 marks the code check, so its response takes the first branch of resultOk.
		config.setKey(1);
		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("flag", "1");
		paHashMap.put("phone", edit_tel.getText().toString());
		paHashMap.put("code", edit_code.getText().toString());
		paHashMap.put("time", Long.toString(System.currentTimeMillis()));

		FastHttpHander.ajaxGet("http://mobile.app-server.example/mobile/interface/person.jsp?act=category",
				paHashMap, config, this);
	}

	@InjectHttpOk({ 1, 2 })
	private void resultOk(ResponseEntity r) throws JSONException {
		if (r.getKey() == 1) {
			String data = r.getContentAsString();
			JSONObject reference = new JSONObject(data);
			// In this branch, state 1 shows the server's message and state 2 opens step 2; any
			// other state does nothing.
			int state = reference.getInt("state");
			if (state == 1) {
				Toast.makeText(this, reference.getString("msg"),
						Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				Intent intent = new Intent();
				intent.setClass(this, RegStep2Activity.class);
				intent.putExtra("phone",edit_tel.getText().toString());
				startActivity(intent);
				// The countdown is stopped before the activity finishes, so the timer thread does
				// not keep posting to it.
				stopTimer();
				this.finish();
			}
		} else if (r.getKey() == 2) {
			String data = r.getContentAsString();
			JSONObject reference = new JSONObject(data);
			int state = reference.getInt("state");
			if (state == 1) {
				Toast.makeText(RegStep1Activity.this, "发送成功",
						Toast.LENGTH_SHORT).show();
				// The button stays disabled during the countdown, so startTimer is not reached
				// again before stopTimer has cleared timer and task.
				btn_send.setEnabled(false);
				startTimer();
			} else
				Toast.makeText(RegStep1Activity.this, reference.getString("msg"),
						Toast.LENGTH_SHORT).show();
		}
	}

	@InjectHttpErr({ 1, 2 })
	private void resultErr(ResponseEntity r) {
		// The key in the message shows which request failed: 1 for the code check, 2 for sending
		// the code.
		Toast.makeText(this, "通信失败,code:" + r.getKey(), Toast.LENGTH_SHORT).show();
	}
	void startTimer(){
		total=60;
		if(timer==null)timer=new Timer();
		if(task==null)
			task=new TimerTask() {	
				@Override
				public void run() {
					// The first run happens at once, so total goes 60 → 59; after 59 more runs at
					// one-second intervals it reaches 0 and sends MSG_BTN_ENABLE.
					total--;
					Message msg=new Message();
					if (total==0) {					
						msg.what=MSG_BTN_ENABLE;													
					}
					else msg.what=MSG_BTN_DISENABLE;
					handler.sendMessage(msg);
				}
			};
			
		// A period of 1000 ms gives one tick per second, with no delay before the first.
		if(timer!=null&&task!=null) timer.schedule(task, 0, 1000);
	}
	void stopTimer(){
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		
		if(task!=null){
			task.cancel();
			task=null;
		}
		// Setting total to 0 here also covers a stop from resultOk before the countdown has
		// finished.
		total=0;
		
	}
}
