/*
 * Shows an advertising picture fetched from the server for a fixed three seconds, then opens the
 * login or main screen. onCreate starts the request and queues message 1 on the handler 3000 ms
 * later. The request fills the image only if it answers while the screen is still open. When
 * message 1 arrives, goOn chooses the next screen by user ID and finishes this one. onDestroy
 * drops any pending message 1, so goOn cannot run after the screen is gone.
 */
package com.evvino.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evvino.R;
import com.evvino.application.App;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	开屏广告：显示后台给出的广告图片，然后像SplashActivity一样进入登录页或主页。
 */
public class ADActivity extends Activity {

    /**
     * The client is shared through App, not created per screen.
     */
    private AsyncHttpClient client = App.app.getHttpClient();

    private ImageView img_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        img_ad = (ImageView) findViewById(R.id.img_ad);
        reqAD();
        // The request and the timer run side by side, so the move happens after 3000 ms whether
        // the picture arrived, arrived late or failed.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    goOn();
                    break;
            }
        }
    };

    public void reqAD() {
        RequestParams params = new RequestParams();
        params.put("act", "category");
        params.put("flag", 4);
        // The user ID is sent as text and may be 0.
        params.put("uid", String.valueOf(App.app.getUserID()));
        client.get("http://mobile.app.example/mobile/interface/person.jsp", params,
                new AsyncHttpResponseHandler() {

                    // A failure is ignored; the image stays empty until the timer moves on.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            String picture = jsonObject.optString("AppAdPicture");
                            // optString gives an empty string when "AppAdPicture" is missing, so
                            // nothing loads then. isFinishing keeps a late answer from loading
                            // into a screen that goOn has already closed.
                            if (!TextUtils.isEmpty(picture) && !isFinishing()) {
                                Picasso.with(ADActivity.this).load(picture).into(img_ad);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void goOn() {
        // An ID of 0 leads to LoginActivity; any other ID leads to MainActivity.
        if (App.app.getUserID() == 0) {
            startActivity(new Intent(ADActivity.this, LoginActivity.class));
        } else {
            startActivity(new Intent(ADActivity.this, MainActivity.class));
        }
        // Finishing keeps Back from returning to the advertisement.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Without this, a screen left before 3000 ms (for example by Back) would still start the
        // next screen when the delayed message fired.
        handler.removeMessages(1);
        super.onDestroy();
    }
}
