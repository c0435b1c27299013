/*
 * Edits the nickname. init loads the current name with get_user_info, and the OK button checks it
 * and saves it with edit_user_info. On success the login screen's handler, if set, gets 15, and
 * the screen closes.
 */
package com.evvino.activity;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.application.StringHandler;

import org.json.JSONObject;

/**
 * 	编辑个人信息：保存成功后，若有登录页面的Handler，就发送15（登录完成）。
 */
@InjectLayer(R.layout.activity_edit_info)
public class EditInfoActivity extends CustomActivity {

	/**
	 * This is static and set by another screen; when it is null, saving just closes this screen.
	 */
	public static Handler mLoginHandler;

	@InjectView(R.id.edit_nickname)
	EditText edit_nickname;

	@InjectInit
	private void init() {
		App.getHttp("http://service.example/service/", new StringHandler() {
			@Override
			public void onJSONObject(JSONObject jsonObject) {
				// On a non-zero code the field is left as it was.
				if (getJSONInt("code") == 0)
					edit_nickname.setText(getJSONString("NickName"));
			}
		}, "action", "get_user_info");
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_back, R.id.tv_edit_info_ok }, listeners = OnClick.class))
	private void click(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_edit_info_ok:
			// Trimming makes a name of only spaces count as empty and drops edge spaces before
			// saving, so "  Tom " is saved as "Tom" and "   " is refused.
			String nickName = edit_nickname.getText().toString().trim();
			if (TextUtils.isEmpty(nickName))
				Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			else
				saveInfo(nickName);
			break;
		default:
			break;
		}
	}

	private void saveInfo(String nickName) {
		App.getHttp("http://service.example/service/", new StringHandler() {
			@Override
			public void onJSONObject(JSONObject jsonObject) {
				// Code 0 means saved; any other code shows the server's "desc" and keeps the
				// screen open.
				if (getJSONInt("code") == 0) {
					App.makeToast("保存成功");
					if (mLoginHandler != null)
						mLoginHandler.sendEmptyMessage(15);
					finish();
				} else {
					App.makeToast(getJSONString("desc"));
				}
			}
		}, "action", "edit_user_info", "NickName", nickName);
	}
}
