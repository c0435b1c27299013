/*
 * Binds a phone number by reusing RegStep1Activity's form and validation. Once validation passes,
 * it sends the bindmobile request with the phone and code fields and reports the result.
 */
package com.evvino.activity;

import org.json.JSONObject;

import android.os.Handler;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectLayer;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.application.StringHandler;

/**
 * 	绑定手机号：手机号 + 图片码 + 短信验证码（同注册第一步），绑定成功后通知预登录页面重新检查用户信息。
 */
@InjectLayer(R.layout.activity_bind_phone)
public class BindPhoneActivity extends RegStep1Activity {
	/**
	 * This is set from outside and receives message 2 on success; when it is null, no screen is
	 * told.
	 */
	public static Handler mPreLoginHandler;

	@Override
	public void onValidationSucceeded() {
		App.getHttp("http://service.example/service/", new StringHandler() {
			@Override
			public void onJSONObject(JSONObject jsonObject) {
				// A non-zero code shows the server's "desc" and keeps the screen open for another
				// try.
				if (getJSONInt("code") != 0) {
					Toast.makeText(BindPhoneActivity.this, getJSONString("desc"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(BindPhoneActivity.this, "绑定成功！", Toast.LENGTH_SHORT).show();
					stopTimer();
					if (mPreLoginHandler != null)
						mPreLoginHandler.sendEmptyMessage(2);
					finish();
				}
			}
		}, "action", "bindmobile", "mobile", edit_tel.getText().toString(), "code", edit_code.getText().toString());
	}
}
