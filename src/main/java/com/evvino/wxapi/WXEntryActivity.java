/*
 * Receives the results the WeChat SDK delivers to the app: onCreate and onNewIntent both hand the
 * incoming intent to the shared API object in App, which calls back onReq or onResp, and the
 * screen closes when the intent is not one the API handles. A sign-in result is rebroadcast under
 * the action held in WxAction, and both callbacks end the activity, so it never stays on screen.
 */
package com.evvino.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvino.application.App;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 	微信回调页面：授权（SendAuth）结果以广播 WxAction 发出，
 * 	extras: action = "gotoMain"（成功）/ "cancel"（用户取消或拒绝）/ "finish"（其他错误），code，state。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Must hold the receiver's action before a sign-in result arrives, since onResp builds its
	 * broadcast intent from it.
	 */
	public static String WxAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!App.apiInstanceIWX.handleIntent(getIntent(), this))
			finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls return this result instead of the intent that first
		// started the activity.
		setIntent(intent);
		if (!App.apiInstanceIWX.handleIntent(intent, this))
			finish();
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp authResp = (SendAuth.Resp) resp;
			Intent intent = new Intent(WxAction);
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				intent.putExtra("action", "gotoMain");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				intent.putExtra("action", "cancel");
				break;
			default:
				intent.putExtra("action", "finish");
				break;
			}
			intent.putExtra("code", authResp.code);
			intent.putExtra("state", authResp.state);
			sendBroadcast(intent);
		}
		finish();
	}
}
