/*
 * Shows one fixed web page with JavaScript on; the back button closes the screen.
 */
package com.evvino.activity;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;

/**
 * 	测试信息：显示后台的测试信息页面。
 */
@InjectLayer(R.layout.activity_test_info)
public class TestInfoActivity extends CustomActivity {

	@InjectView(R.id.web_test_info)
	WebView web_test_info;

	@InjectInit
	private void init() {
		web_test_info.getSettings().setJavaScriptEnabled(true);
		web_test_info.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// A page with a certificate error is not loaded.
				handler.cancel();
			}
		});
		web_test_info.loadUrl("http://www.learnapp.example/m/app/testinfo.jsp");
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_back }, listeners = OnClick.class))
	private void click(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
}
