/*
 * Handles sign-in, either with a typed user name and password posted to a login endpoint or, when
 * either field is empty, with a QR key saved earlier in the "user.data" preferences. A tap runs
 * click → OnLogin → Validator → onValidationSucceeded → login(). For a saved user with auto login
 * on, the path is init → startTimer → timer thread → WM_LOGIN → login(). Network callbacks and the
 * timer report back by posting WM_* codes through SendMsg to mHandler, which shows or hides the
 * dlg spinner and opens the next screen. On success the returned user ID and nick name are written
 * to "user.data" and passed to App.setLoginUID.
 */
package com.evvino.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.verification.Rule;
import com.android.pc.ioc.verification.Validator;
import com.android.pc.ioc.verification.annotation.Required;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_TextStyle;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.common.ScanCodeBean;
import com.evvino.lsp.LSP_Bok_List_Activity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_login)
public class LoginActivity extends CustomActivity implements Validator.ValidationListener {

	/**
	 * Codes 1000–1004 stay apart from the 0 that mHandler's first case reads as a JSON login
	 * reply; any code mHandler does not list falls to its network-failure toast.
	 */
	final static int WM_SHOW_TIP = 1000;
	final static int WM_HIDE_TIP = 1001;
	final static int WM_LOGIN_OK = 1002;
	final static int WM_LOGIN = 1003;
	final static int WM_NEED_EDIT_INFO = 1004;

	/**
	 * Validator hands onValidationFailed a single failing rule, and order 1 puts this field ahead
	 * of the password's order 2.
	 */
	@InjectView
	@Required(order = 1, message = "用户名不能为空！")
	EditText edit_usr;

	@InjectView
	@Required(order = 2, message = "密码不能为空！")
	EditText edit_pwd;

	@InjectView
	RelativeLayout dlg;

	@InjectView
	Button btn_log;
	@InjectView
	Button btn_back;

	@InjectView
	ImageView img;
	Validator validator;

	private AsyncHttpClient client = App.app.getHttpClient();
	/**
	 * Set from the "onlyLogin" extra; it decides whether WM_LOGIN_OK opens MainActivity or
	 * LSP_Bok_List_Activity.
	 */
	private boolean onlyLogin = false;

	@InjectInit
	private void init() {
		// When launched with onlyLogin=true, the back button is shown and a later success goes to
		// the book list instead of the main screen.
		Intent onlyLoginIntent = getIntent();
		if (onlyLoginIntent != null) {
			boolean b = onlyLoginIntent.getBooleanExtra("onlyLogin", false);
			if (b) {
				btn_back.setVisibility(View.VISIBLE);
				onlyLogin = true;
			}
		}

		SharedPreferences sp = getSharedPreferences("user.data",
				MODE_PRIVATE);

		// An ID above 0 means a previous login was saved; with the default 0 the fields stay empty
		// and no timer starts.
		int strId = sp.getInt("ID", 0);
		if (strId > 0) {
			edit_usr.setText(sp.getString("UserName", ""));
			edit_pwd.setText(sp.getString("Password", ""));
			// Auto login goes through startTimer, so login() runs about 1000 ms later through
			// mHandler, not inside init.
			if (App.app.getAutoLogin()) {
				startTimer();
			}
		}

		// The spinner image animates from the start, so only dlg's visibility decides whether it
		// is seen; WM_HIDE_TIP hides it at first.
		AnimationDrawable _animation = (AnimationDrawable) img.getBackground();
		_animation.start();
		SendMsg(WM_HIDE_TIP);

	}

	@InjectMethod({
		@InjectListener(listeners = OnClick.class, ids = { R.id.btn_back,
				R.id.btn_reg, R.id.btn_findpwd, R.id.btn_log }) })
	private void click(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Intent data = new Intent();
			data.setClass(this, PreLoginActivity.class);
			startActivity(data);
			break;
		case R.id.btn_reg:
			OnReg();
			break;
		case R.id.btn_findpwd:
			OnFindPwd();
			break;
		case R.id.btn_log:
			OnLogin();
			break;
		default:
			break;
		}
	}
	@Override
	@SuppressLint("RestrictedApi")
	public boolean dispatchKeyEvent(KeyEvent p_event) {  
		if(p_event.getAction() == 4){
			finish();
		}
	    return super.dispatchKeyEvent(p_event);
	}  
	/**
	 * Lent to the registration, find-password and edit-info screens through their static
	 * mLoginHandler fields. Message 1 reloads the "phone" and "pass" preferences into the fields,
	 * restarts the animation and schedules auto login. Message 15 is forwarded to mHandler as
	 * WM_LOGIN_OK.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				SharedPreferences sp = getSharedPreferences("user.data",
						MODE_PRIVATE);

				edit_usr.setText(sp.getString("phone", ""));
				edit_pwd.setText(sp.getString("pass", ""));
				startTimer();
				AnimationDrawable _animation = (AnimationDrawable) img
						.getBackground();
				_animation.start();
				SendMsg(WM_HIDE_TIP);
				break;
			case 15:
				SendMsg(WM_LOGIN_OK);
				break;
			default:
				break;
			}
		}
	};

	public void OnLogin() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btn_log.getWindowToken(), 0);

		validator = new Validator(this);
		validator.setValidationListener(this);
		validator.validate();
	}

	public void OnReg() {
		// Stores handler in RegStep2Activity's static field, then opens RegStep1Activity.
		RegStep2Activity.mLoginHandler = handler;
		Intent data = new Intent();
		data.setClass(this, RegStep1Activity.class);
		startActivity(data);
	}

	public void OnFindPwd() {
		// Same arrangement as OnReg: FindpwdStep2Activity gets handler, then the first
		// find-password screen starts.
		FindpwdStep2Activity.mLoginHandler = handler;
		Intent data = new Intent();
		data.setClass(this, FindpwdStep1Activity.class);
		startActivity(data);
	}

	/**
	 * Main message switch for this screen. It is created with the activity, so its cases run on
	 * that thread, and the timer's background thread reaches login() only through it.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Case 0 reads a JSON login reply from the "mString" bundle entry. State 1 shows a
			// wrong-credentials toast; state 2 saves the user and opens MainActivity; any other
			// state does nothing.
			case 0: {
				Bundle bundle = msg.getData();
				try {
					JSONObject jsonObject = new JSONObject(
							bundle.getString("mString"));
					int state = jsonObject.getInt("state");
					if (state == 1) {
						Toast.makeText(LoginActivity.this, "用户名或者密码错误！",
								Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						SharedPreferences sp = App.app.getSharedPreferences(
								"user.data", MODE_PRIVATE);
						int strOldId = sp.getInt("ID", 0);
						// Auto login is cleared when the returning user differs from the saved one
						// or when it was on; e.g. saved ID 7 and reply userId 9 clears it.
						if (strOldId != jsonObject.getInt("userId")
								|| App.app.getAutoLogin()) {
							App.app.setAutoLogin(false);
						}
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("NickName",
								jsonObject.getString("nickName"));
						editor.putString("UserName", edit_usr.getText()
								.toString());
						editor.putString("Password", edit_pwd.getText()
								.toString());

						editor.putInt("ID", jsonObject.getInt("userId"));
						App.setLoginUID(jsonObject.getInt("userId"));
						if (jsonObject.has("admin")) {
							editor.putString("admin",
									jsonObject.getString("admin"));
							Log.i("com.evvino", " jsonObject.getString(\"admin\")="+jsonObject.getString("admin"));
						}

						editor.commit();
					
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivity.class);
						App.app.setVisitor(false);
						// 启动activity
						LoginActivity.this.startActivity(intent);
						// 关闭当前的activity
						LoginActivity.this.finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;

			case WM_SHOW_TIP: {
				dlg.setVisibility(View.VISIBLE);
			}
				break;
			case WM_HIDE_TIP:
				dlg.setVisibility(View.INVISIBLE);
				break;
			case WM_LOGIN: {
				login();
			}
				break;

			// Clears App's collected-book list, marks the user as not a visitor and opens the next
			// screen. FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in
			// the task.
			case WM_LOGIN_OK: { // 登录成功
				dlg.setVisibility(View.INVISIBLE);
				App.app.getCollectBooks().clear();

				Intent data = new Intent();
				App.app.setVisitor(false);
				if (!onlyLogin) {
					data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					data.setClass(LoginActivity.this, MainActivity.class);
					startActivity(data);
				} else {
					data.setClass(LoginActivity.this, LSP_Bok_List_Activity.class);
					startActivity(data);
				}
				finish();
			}
				break;
			// This is a success that still needs profile data: EditInfoActivity gets handler, and
			// this activity stays open with the spinner still shown.
			case WM_NEED_EDIT_INFO: { // 登录成功，需要更新信息
				EditInfoActivity.mLoginHandler = handler;
				Intent data = new Intent();
				data.setClass(LoginActivity.this, EditInfoActivity.class);
				startActivity(data);
			}
				break;
			// Any code not matched above, 0 and 1000–1004 aside, shows the network-failure toast.
			default:
				Toast.makeText(LoginActivity.this, "网络连接失败，请重试。",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Posts only a what code with no data. Delivery waits in mHandler's queue, so callers on the
	 * timer thread or in network callbacks return at once.
	 */
	public void SendMsg(int messageID) {
		Message message = new Message();
		message.what = messageID;
		mHandler.sendMessage(message);
	}

	@Override
	public void onValidationFailed(View arg0, Rule<?> rule) {
		String message = rule.getFailureMessage();
		if (arg0 instanceof EditText) {
			arg0.requestFocus();
			Handler_TextStyle handler_TextStyle = new Handler_TextStyle();
			handler_TextStyle.setString(message);
			((EditText) arg0).setError(handler_TextStyle
					.getSpannableString());

		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * Shows the spinner first; the replies below either hide it with WM_HIDE_TIP or move on to the
	 * next screen.
	 */
	private void login() {
		 SharedPreferences sp = getSharedPreferences("user.data", MODE_PRIVATE);

		SendMsg(WM_SHOW_TIP);

		RequestParams params0 = new RequestParams();
		params0.put("act", "category");
		params0.put("username", edit_usr.getText().toString());
		params0.put("password", edit_pwd.getText().toString());
		params0.put("flag", "3");
		// With either field empty, the typed credentials are not sent. The saved "qrLogin" key is
		// tried instead if there is one; with no key the spinner is hidden and nothing is sent.
		if (TextUtils.isEmpty(edit_usr.getText().toString()) || TextUtils.isEmpty(edit_pwd.getText().toString())) {
			if(!TextUtils.isEmpty(sp.getString("qrLogin", ""))) {
				String qrLogin = sp.getString("qrLogin", "");
				RequestParams paramsqr = new RequestParams();
				paramsqr.put("action", "scancode");
				paramsqr.put("key", qrLogin);
				client.get("http://scan.app-host.example/service/", paramsqr,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								SendMsg(WM_HIDE_TIP);
								String json = new String(responseBody);
								ScanCodeBean bean = ScanCodeBean.parse(json);
								// code 4-登录成功
								if (bean != null && bean.getCode() == 4) {
									ScanCodeBean.LogindataBean logindataBean = bean
											.getLogindata();
									// Cookies from the scan reply are saved before the user data
									// and the screen change.
									saveCookieToManager();
									App.app.setVisitor(false);
									SharedPreferences sp = getSharedPreferences("user.data", MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									// trueName arrives URL-encoded; the one-argument
									// URLDecoder.decode uses the platform default charset.
									editor.putString("NickName", URLDecoder.decode(logindataBean.getTrueName()));
									editor.putInt("ID", logindataBean.getUserId());									
									// The key is written back so that a later login with empty
									// fields can reuse it.
									editor.putString("qrLogin", qrLogin);
									App.setLoginUID(logindataBean.getUserId());
									editor.commit();
									SendMsg(WM_LOGIN_OK);

									App.LOGIN_TYPE = App.LOGIN_TYPE_CODE;
									
								} else {
									Toast.makeText(LoginActivity.this, "无法识别", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
								SendMsg(WM_HIDE_TIP);
								Toast.makeText(LoginActivity.this, "请求网络失败", Toast.LENGTH_SHORT).show();

							}
						});
			} else {
			SendMsg(WM_HIDE_TIP);
			}return ;
		}
		// Credentials go as form fields in the POST body, together with act=category and flag=3.
		client.post(
				"https://www.app-host.example/interface/login.jsp",
				params0, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable error) {
						System.out.println("onFailure");
						SendMsg(WM_HIDE_TIP);
					}

					@Override
					public void onSuccess(int statusCode,
							Header[] headers, byte[] responseBody) {
						// Cookies are saved before parsing, so those from a state-1 reply are kept
						// too.
						saveCookieToManager();
						String result = new String(responseBody);

						try {
							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.getInt("state");
							if (state == 1) {
								SendMsg(WM_HIDE_TIP);
								Toast.makeText(LoginActivity.this,
										"用户名或者密码错误！", Toast.LENGTH_SHORT)
										.show();
							} else if (state == 2) {
								SharedPreferences sp = getSharedPreferences(
										"user.data", MODE_PRIVATE);
								int strOldId = sp.getInt("ID", 0);
								if (strOldId != jsonObject.getInt("userId")
										|| App.app.getAutoLogin()) {
									App.app.setAutoLogin(false);
								}
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("NickName",
										jsonObject.getString("nickName"));
								editor.putString("UserName", edit_usr
										.getText().toString());
								editor.putString("Password", edit_pwd
										.getText().toString());
								editor.putInt("ID",
										jsonObject.getInt("userId"));
								App.setLoginUID(jsonObject.getInt("userId"));
								if (jsonObject.has("admin")) {
									editor.putString("admin",
											jsonObject.getString("admin"));
									Log.i("com.evvino", " jsonObject.getString(\"admin\")="+jsonObject.getString("admin"));
								}
								editor.commit();
								
								// NeedEditInfo defaults to true, so a reply without it, e.g.
								// {"state":2,"userId":5,"nickName":"a"}, opens EditInfoActivity
								// rather than the main screen.
								boolean needEditInfo = true;
								if (jsonObject.has("NeedEditInfo")) {
									needEditInfo = jsonObject.getBoolean("NeedEditInfo");
								}
								
								if (needEditInfo) {
									SendMsg(WM_NEED_EDIT_INFO);
								} else {
									SendMsg(WM_LOGIN_OK);
								}
								App.app.addBook();
								App.LOGIN_TYPE = App.LOGIN_TYPE_USER;
							}

						} catch (JSONException e) {
							// Reached when the reply is not JSON or lacks state, userId or
							// nickName: the spinner is hidden and a communication-failure toast is
							// shown.
							e.printStackTrace();
							SendMsg(WM_HIDE_TIP);
							Toast.makeText(LoginActivity.this, "通信失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}




	@Override
	public void onValidationSucceeded() {
		login();
	}

	/**
	 * Handles replies keyed 1 from the annotation-driven HTTP helper with the same parse-and-save
	 * steps as the POST callback in login(); key 2 is accepted and ignored.
	 */
	@InjectHttpOk({ 1, 2 })
	private void resultOk(ResponseEntity r) throws JSONException, IOException {

		switch (r.getKey()) {
		case 1:
			App.saveCookiesToManager(this);
			String body = r.getContentAsString();
			JSONObject jsonObject = new JSONObject(body);
			int state = jsonObject.getInt("state");
			if (state == 1) {
				SendMsg(WM_HIDE_TIP);
				Toast.makeText(LoginActivity.this, "用户名或者密码错误！",
						Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				SharedPreferences sp = getSharedPreferences("user.data",
						MODE_PRIVATE);
				int strOldId = sp.getInt("ID", 0);
				if (strOldId != jsonObject.getInt("userId")
						|| App.app.getAutoLogin()) {
					App.app.setAutoLogin(false);
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("NickName", jsonObject.getString("nickName"));
				editor.putString("UserName", edit_usr.getText().toString());
				editor.putString("Password", edit_pwd.getText().toString());
				editor.putInt("ID", jsonObject.getInt("userId"));
				App.setLoginUID(jsonObject.getInt("userId"));
				if (jsonObject.has("admin")) {
					editor.putString("admin", jsonObject.getString("admin"));
					Log.i("com.evvino", " jsonObject.getString(\"admin\")="+jsonObject.getString("admin"));
				}

				editor.commit();
				
				boolean needEditInfo = true;
				if (jsonObject.has("NeedEditInfo")) {
					needEditInfo = jsonObject.getBoolean("NeedEditInfo");
				}
				
				if (needEditInfo) {
					SendMsg(WM_NEED_EDIT_INFO);
				} else {
					SendMsg(WM_LOGIN_OK);
				}
			}

			break;
		case 2:
			break;
		default:
			break;
		}
	}


	private void saveCookieToManager() {
		App.saveCookiesToManager(this);
	}

	/**
	 * Builds a "name=value;" string from the persistent cookie store, skipping any cookie whose
	 * name or value is empty; e.g. a=1 and b=(empty) give "a=1;".
	 */
	private String getCookieText() {
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		List<Cookie> cookies = myCookieStore.getCookies();
		Log.i("cookie", "cookies.size() = " + cookies.size());
		for (Cookie cookie : cookies)
			Log.i("cookie", cookie.getName() + " = " + cookie.getValue());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
				sb.append(cookieName + "=");
				sb.append(cookieValue + ";");
			}
		}
		return sb.toString();
	}

	/**
	 * Error path for HTTP keys 1 and 2; it hides dlg directly rather than through SendMsg.
	 */
	@InjectHttpErr({ 1, 2 })
	private void resultErr(ResponseEntity r) {
		dlg.setVisibility(View.INVISIBLE);
		Toast.makeText(this, "通信失败", Toast.LENGTH_SHORT).show();
	}

	Timer timer = null;
	TimerTask task = null;
	/**
	 * Delay in milliseconds before the single WM_LOGIN; schedule(task, time) runs the task once,
	 * not repeatedly.
	 */
	int time = 1000;

	void startTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		if (task == null) {
			// The task sends WM_LOGIN, then calls stopTimer. A cancelled Timer cannot take new
			// tasks, so stopTimer nulls both fields and the next startTimer builds fresh ones.
			task = new TimerTask() {
				public void run() {
					SendMsg(WM_LOGIN);
					stopTimer();
				}
			};
		}

		if (timer != null && task != null)
			timer.schedule(task, time);
	}

	void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
}
