/*
 * Serves two forms on one screen, chosen by the static workState before launch. In mode 1 it binds
 * a user name and password to the account; otherwise it sets a new password entered twice. init
 * changes the title and hints only for mode 1, and clicks sends the two field values to bindUser
 * or setPwd. Both requests report the result in a toast and close the screen on success.
 */
package com.evvino.activity;

import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

@InjectLayer(R.layout.activity_setting_pwd)
public class SettingPwdActivity extends AppCompatActivity {
    /**
     * Static, so the caller must set it before starting the activity; it is not reset here and
     * stays in effect for later launches.
     */
    public static int workState = 0;
    @InjectView(R.id.tv_title)
    TextView tv_title;
    @InjectView(R.id.edit_1)
    EditText edit_1;
    @InjectView(R.id.edit_2)
    EditText edit_2;
    AsyncHttpClient client = App.app.getHttpClient();

    @InjectInit
    private void init() {
        // Mode 0 keeps the layout's own title and hints; any value other than 1 also counts as
        // password mode in clicks.
        switch (workState) {
            case 1: //绑定
                tv_title.setText("绑定用户");
                edit_1.setHint("请输入用户名");
                // In bind mode the first field becomes a user name field with an email-style
                // keyboard.
                edit_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                edit_2.setHint("请输入密码");
                break;
            case 0: //设置密码
                break;
        }
    }

    @InjectMethod({
            @InjectListener(ids = {R.id.btn_back, R.id.tv_setting_pwd_ok}, listeners = {OnClick.class})
    })
    public void clicks(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.tv_setting_pwd_ok:
                String string1 = edit_1.getText().toString();
                String string2 = edit_2.getText().toString();
                // If either field is empty the click does nothing and shows no message.
                if (!TextUtils.isEmpty(string1) && !TextUtils.isEmpty(string2)) {
                    if (workState == 1)
                        this.bindUser(string1, string2);
                    else
                        if (string1.equals(string2)) {
                            this.setPwd(string2);
                        } else {
                            Toast.makeText(this, "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
                        }
                }
                break;
        }
    }

    public void bindUser(String userName, String pwd) {
        // The trailing arguments are name/value pairs: action, userName and userPass.
        App.getHttp("http://service.app-server.example/service/", new StringHandler() {
            @Override
            public void onJSONObject(JSONObject json) {
                // Code 0 means success: the returned userId becomes the login UID and the screen
                // closes; otherwise the server's "desc" text is shown.
                if (getJSONInt("code") == 0) {
                    App.makeToast("绑定成功");
                    App.setLoginUID(getJSONInt("userId"));
                    SettingPwdActivity.this.finish();
                } else {
                    App.makeToast(getJSONString("desc"));
                }
            }
        }, "action", "bind_wx_user", "userName", userName, "userPass", pwd);
    }

    public void setPwd(String pwd) {
        RequestParams params = new RequestParams();
        params.put("password", pwd);
        params.put("action", "modifypassword");
        // Only the new password and the action name are sent; the request does not carry the user
        // name or the old password.
        client.get("http://service.app-server.example/service/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    int code = object.getInt("code");
                    // Only code 0 counts as success; any other code, or a body that is not valid
                    // JSON, shows the failure toast and keeps the screen open.
                    if (code == 0) {
                        Toast.makeText(SettingPwdActivity.this, "设置密码成功", Toast.LENGTH_SHORT).show();
                        SettingPwdActivity.this.finish();
                    } else {
                        Toast.makeText(SettingPwdActivity.this, "设置密码失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SettingPwdActivity.this, "设置密码失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(SettingPwdActivity.this, "设置密码失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
