/*
 * Shows a choice between WeChat login, account login (which just closes this screen) and browsing
 * without logging in. For WeChat, wxLogin sends a request tagged "WX_LOGIN_CALL", the action that
 * WxLoginBroadcastReceiver is registered for in init. A "gotoMain" broadcast passes its code and
 * state to login, which stores the user id and then sends message 2 to the handler. The handler
 * fetches user info and either opens phone binding (3), opens info editing (4) or finishes (1/15).
 * Those two follow-up screens are given this handler through static fields, and gotoMain decides
 * whether finishing opens MainActivity.
 */
package com.evvino.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.wxapi.LoginEbeByWx;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONObject;

/**
 * 	预登录页面，提供选择登录方式。
 */

@InjectLayer(value = R.layout.activity_pre_login)
public class PreLoginActivity extends Activity{

	AsyncHttpClient clientLogin = App.app.getHttpClient();
	
	AsyncHttpClient client = new AsyncHttpClient();
	
	/**
	 * Starts true and is only ever cleared, in onResume, when the launching intent carries
	 * needLogin=true; finishing after login or free browsing then returns to the caller instead of
	 * opening MainActivity.
	 */
	private boolean gotoMain = true;
	
	@InjectView(value = R.id.img_prelogin_acount)
	ImageView img_prelogin_acount;
	
	@InjectView(value = R.id.pb_prelogin)
	ProgressBar pb_prelogin;
	
	@InjectView(value = R.id.ll_prelogin_choosetype)
	LinearLayout ll_prelogin_choosetype;
	
	@InjectView(value = R.id.img_prelogin_wx)
	ImageView img_prelogin_wx;
	
	@InjectView(value = R.id.tv_pre_login_free)
	TextView tv_pre_login_free;
	
	/**
	 * Message codes: 1 and 15 end the flow as a logged-in user, 2 requests the user info, 3 opens
	 * phone binding and 4 opens info editing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
			case 15:
				pb_prelogin.setVisibility(View.GONE);
				App.app.setVisitor(false);
				Log.i("com.evvino", "gotoMain=====" + gotoMain);
				if (gotoMain) {
					Intent intent2 = new Intent();
					intent2.setClass(PreLoginActivity.this, MainActivity.class);
					startActivity(intent2);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				// Drops the static reference given to BindPhoneActivity in case 3, so it stops
				// pointing at this finishing activity's handler.
				BindPhoneActivity.mPreLoginHandler = null;
				finish();
				break;
				
			case 2:
				App.getHttp("http://service.example/service/", new StringHandler(){
					private void setBindPhone() {
						String userName = getJSONString("UserName");
						String phone = getJSONString("LoginMobile");
						boolean needEditInfo = getJSONBoolean("NeedEditInfo", true);

						// Routing: if the phone equals the user name, or is non-empty and differs,
						// NeedEditInfo (true when absent) picks 4 over 1; only an empty-string
						// phone goes to binding (3). A null phone falls to the last branch.
						// Example: UserName "a", LoginMobile "" gives 3.
						if (phone != null && phone.equals(userName))
							handler.sendEmptyMessage(needEditInfo ? 4 : 1);
						else if (phone != null && phone.equals(""))
							handler.sendEmptyMessage(3);
						else
							handler.sendEmptyMessage(needEditInfo ? 4 : 1);
					}

					@Override
					public void onJSONObject(JSONObject jsonObject) {
						// A nonzero code skips the binding checks and finishes as logged in.
						if (getJSONInt("code") != 0)
							handler.sendEmptyMessage(1);
						else
							setBindPhone();
					}
				}, "action", "get_user_info");
				break;
				
			case 3:
				Intent intent = new Intent();
				intent.setClass(PreLoginActivity.this, BindPhoneActivity.class);
				BindPhoneActivity.mPreLoginHandler = handler;
				startActivity(intent);
				break;
				
			case 4:
				Intent intent3 = new Intent();
				intent3.setClass(PreLoginActivity.this, EditInfoActivity.class);
				EditInfoActivity.mLoginHandler = handler;
				startActivity(intent3);
				break;
			
			default:
				break;
			}
		}		
	};

	private WxLoginBroadcastReceiver receiver;

	@InjectInit
	protected void init(){
		App.app.addActivity(this);

		// Registered for the activity's whole life; onDestroy unregisters it, so this must run
		// exactly once before destruction.
		receiver = new WxLoginBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("WX_LOGIN_CALL");
		registerReceiver(receiver, filter);
	}


	
	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentShownActivity(this);
		
		//其他页面跳转过来
		Intent needLogin = getIntent();
		// Re-read on every resume; once cleared, gotoMain stays false for this instance.
		if (needLogin != null && needLogin.getBooleanExtra("needLogin", false))
			gotoMain = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(receiver);
	}
	
	@InjectMethod(
		{
			@InjectListener(
				listeners = OnClick.class,
				ids = {R.id.img_prelogin_wx,R.id.img_prelogin_acount,
					R.id.tv_pre_login_free, R.id.tv_privacy}),
		}
	)
	public void clicks(View view){
		switch (view.getId()) {

		//首页进来可以随便看
		case R.id.tv_pre_login_free:
			if(gotoMain) {
				Intent intent_firstpage = new Intent(this, MainActivity.class);
				startActivity(intent_firstpage);
			}
			finish();
			break;

		case R.id.tv_privacy:
			PurchaseActivity.startNewWebViewActivity(this, 3);
			break;
		// Hides the choices and shows progress before requesting; if WeChat is not installed,
		// nothing changes.
		case R.id.img_prelogin_wx:
			//检查是否安装微信
			if(App.checkWXAppInstalled(this)) {
				pb_prelogin.setVisibility(View.VISIBLE);
				ll_prelogin_choosetype.setVisibility(View.GONE);
				wxLogin();
			}
			break;
		// Closes this screen with a fade without starting any activity.
		case R.id.img_prelogin_acount:
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			break;
		default:
			break;
		}
	}
	


	/**
	 * 	微信登录
	 */
	public void wxLogin(){
		App.sendWXRequest(App.WX_API_USER_INFO, "WX_LOGIN_CALL");
	}


	/**
	 * Posts the WeChat code, app id and state; the reply is parsed as LoginEbeByWx, cookies are
	 * saved, and the user id goes to the "user.data" preferences under "ID" and to App before
	 * message 2 starts the user-info step.
	 */
	private void login(String code, String state) {
		App.getHttp("http://service.example/service/", new StringHandler(){
			@Override
			public void onMessage(String msg) {
				Gson gson = new Gson();
				
				LoginEbeByWx loginEbeByWx = gson.fromJson(msg, LoginEbeByWx.class);
				
				saveCookieToManager();
				App.app.setVisitor(false);
				SharedPreferences sp = PreLoginActivity.this.getApplicationContext().getSharedPreferences("user.data", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("ID", loginEbeByWx.getData().getUserid());
				editor.commit();
				App.setLoginUID(loginEbeByWx.getData().getUserid());
				App.LOGIN_TYPE = App.LOGIN_TYPE_WX;
				handler.sendEmptyMessage(2);
				App.LOGIN_TYPE = App.LOGIN_TYPE_WX;
			}
		}, "action", "weixin_login", "code", code, "app_id", App.WX_APP_ID, "state", state);
	}
	
	
	/**
	 *  保存cookies到cookie管理器中
	 */
	private void saveCookieToManager(){
		App.saveCookiesToManager(this);
	}
	

	public class WxLoginBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "action" extra picks the outcome: "gotoMain" carries code and state for login,
			// "finish" closes the screen, and any other value shows the login choices again.
			if(intent.getStringExtra("action").equals("gotoMain")){//获取微信
				login(intent.getStringExtra("code"), intent.getStringExtra("state"));
			}else if(intent.getStringExtra("action").equals("finish")) {
				finish();
			}else{//用户没有允许或者取消
				ll_prelogin_choosetype.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
