/*
 * Splash screen that waits two seconds, silently logs the user back in, then asks the server
 * whether to show an ad before choosing the next screen. A Timer fires on a background thread and
 * posts a message to the Handler, which runs login() on the main thread. login() picks one of
 * three paths from the "user.data" preferences: a stored username and password, a stored QR key,
 * or neither. Every path ends in exactly one reqAD() call. reqAD() then opens the ad, login or
 * main screen and finishes this activity.
 */
package com.evvino.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evvino.R;
import com.evvino.application.App;
import com.evvino.common.PersonInfo;
import com.evvino.common.ScanCodeBean;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Shared client taken from the App singleton when the activity is constructed, so all requests
     * here use its settings and cookie store.
     */
    private AsyncHttpClient client = App.app.getHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The Timer thread cancels itself inside run(), so it stops after its single firing.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // The message goes through the Handler because TimerTask.run runs on the Timer
                // thread. The Handler was created with the activity, so login() runs on the main
                // thread.
                handler.sendEmptyMessage(1);
                timer.cancel();
            }
        };
        timer.schedule(task, 2000);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    login();
                    break;
            }
        }
    };

    /**
     * Credentials are read as empty strings when missing, and the empty check below uses them to
     * choose the login path.
     */
    public void login(){
        SharedPreferences sp = getSharedPreferences("user.data",MODE_PRIVATE);
        String userName = sp.getString("UserName","");
        String userPwd = sp.getString("Password","");

        // These params are sent only on the username/password branch. flag is the string "3"
        // there, while reqAD sends flag as the number 4.
        RequestParams params = new RequestParams();
        params.put("act","category");
        params.put("username",userName);
        params.put("password",userPwd);
        params.put("flag","3");
        // If either the username or the password is empty, a saved QR key is tried instead. With
        // no QR key either, the login step is skipped and reqAD() runs with whatever user ID App
        // already holds.
        if (TextUtils.isEmpty(userName)||TextUtils.isEmpty(userPwd)) {
            if(TextUtils.isEmpty(sp.getString("qrLogin",""))){
                reqAD();
                return;
            }
            // Declared final so the response callback can write the same key back on success.
            final String qrLogin = sp.getString("qrLogin","");
            RequestParams paramsqr = new RequestParams();
            paramsqr.put("action","scancode");
            paramsqr.put("key",qrLogin);
            client.get("http://service.app.example/service/",paramsqr,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            Toast.makeText(SplashActivity.this,
                                    "请求网络失败", Toast.LENGTH_SHORT).show();
                            reqAD();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            String json = new String(responseBody);
                            ScanCodeBean bean = ScanCodeBean.parse(json);
                            // Only code 4 is treated as a successful scan-code login. A null parse
                            // result or any other code shows a toast and moves on to reqAD().
                            if(bean!=null&&bean.getCode()==4){
                                ScanCodeBean.LogindataBean loginData = bean.getLogindata();
                                saveCookieToManager();
                                App.app.setVisitor(false);
                                SharedPreferences sp = getSharedPreferences(
                                        "user.data", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // The true name comes URL-encoded and is decoded as UTF-8. If that
                                // encoding is unsupported, the numeric user ID is stored as the
                                // nickname instead.
                                try {
                                    editor.putString("NickName",
                                            URLDecoder.decode(loginData.getTrueName(), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    editor.putString("NickName",
                                            loginData.getUserId()+"");
                                }
                                editor.putInt("ID", loginData.getUserId());
                                editor.putString("qrLogin",qrLogin);
                                App.setLoginUID(loginData.getUserId());
                                editor.apply();
                                // App.LOGIN_TYPE records that this session came from a QR key, not
                                // from a password.
                                App.LOGIN_TYPE=App.LOGIN_TYPE_CODE;
                            }else{
                                Toast.makeText(SplashActivity.this,"无法识别",Toast.LENGTH_SHORT).show();
                            }
                            reqAD();
                        }
                    });
        }else{
            client.post("http://www.app.example/interface/login.jsp", params,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            System.out.println("onFailure");
                            reqAD();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            saveCookieToManager();
                            String result = new String(responseBody);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // A state value of 2 means the login worked. Any other value sets
                                // the login UID to 0 and shows a toast.
                                if (jsonObject.getInt("state") == 2) {
                                    SharedPreferences sp = getSharedPreferences("user.data",MODE_PRIVATE);
                                    int oldId=sp.getInt("ID", 0);

                                    // setAutoLogin(false) is called unless the stored ID equals
                                    // the returned userId and getAutoLogin() is already false.
                                    if (oldId==jsonObject.getInt("userId")&&!App.app.getAutoLogin()){

                                    }else {
                                        App.app.setAutoLogin(false);
                                    }
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("NickName", jsonObject.getString("nickName"));
                                    // The credentials that succeeded are written back, so the next
                                    // launch takes this same branch again.
                                    editor.putString("UserName", userName);
                                    editor.putString("Password", userPwd);
                                    editor.putInt("ID", jsonObject.getInt("userId"));
                                    App.setLoginUID(jsonObject.getInt("userId"));
                                    // The admin value is saved only when the response contains it.
                                    // Otherwise any earlier "admin" entry in the preferences is
                                    // left as it was.
                                    if(jsonObject.has("admin")){//管理员
                                        editor.putString("admin", jsonObject.getString("admin"));
                                        Log.i("com.evvino"," jsonObject.getString(\"admin\")="+jsonObject.getString("admin"));
                                    }
                                    editor.apply();
                                    App.app.addBook();
                                    App.LOGIN_TYPE=App.LOGIN_TYPE_USER;
                                } else {// 登录失败
                                    App.setLoginUID(0);
                                    Toast.makeText(SplashActivity.this, "自动登录失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                App.setLoginUID(0);
                            }
                            reqAD();
                        }
                    });
        }
    }

    public void reqAD() {
        final Intent intent_ad = new Intent(this, ADActivity.class);
        RequestParams params = new RequestParams();
        params.put("act", "category");
        params.put("flag", 4);
        // uid is read once, here, before the request starts. The success callback uses this
        // captured value to choose between the login and main screens.
        int uid = App.app.getUserID();
        params.put("uid", String.valueOf(uid));
        client.get("http://mobile.app.example/mobile/interface/person.jsp",params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // If the ad check fails on the network, the user always goes to the login
                        // screen, whatever uid is.
                        startActivity(new Intent(SplashActivity.this,LoginActivity.class));
                        finish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String json = new String(responseBody);
                        Gson gson = new Gson();
                        PersonInfo personInfo = gson.fromJson(json, PersonInfo.class);
                        Log.e("onSuccess", json);
                        // Order of checks: the ad screen wins whenever the server asks for it.
                        // Otherwise uid 0 leads to the login screen and any other uid leads to the
                        // main screen. Each case finishes the splash so Back does not return to
                        // it.
                        if (personInfo.isIsShowAppAd()) {
                            startActivity(intent_ad);
                            finish();
                        } else {
                            if (uid == 0) {
                                startActivity(new Intent(SplashActivity.this,LoginActivity.class));
                                finish();
                            } else {
                                startActivity(new Intent(SplashActivity.this,MainActivity.class));
                                finish();
                            }

                        }
                    }
                });

    }
    /**
     * Hands this activity as the context to App.saveCookiesToManager. Both login success callbacks
     * call it before they write any preferences.
     */
    private void saveCookieToManager() {
        App.saveCookiesToManager(this);
    }
}
