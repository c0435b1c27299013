/*
 * One WebView screen serves four pages, chosen by the "type" extra. init sets the title and URL,
 * turns on JavaScript and installs a client that catches pay links before loading. resetPage
 * reloads the same URL that init chose.
 */
package com.evvino.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.application.App;

/**
 * 	网页页面：0 会员购买，1 购买当前课本，2 学情测评，3 隐私政策。
 * 	页面里的 yibaiyi-pay:// 链接发起微信支付（App.workWeiXinPay），失败时由 resetPage() 重新载入页面。
 */
@InjectLayer(R.layout.activity_purchase)
public class PurchaseActivity extends CustomActivity {

	@InjectView(R.id.tv_purchase_title)
	TextView tv_purchase_title;

	@InjectView(R.id.web_purchase)
	WebView web_purchase;

	/**
	 * This keeps init's choice so resetPage can reload the same page.
	 */
	private String url;

	public static void startNewWebViewActivity(Context context, int type) {
		Intent intent = new Intent(context, PurchaseActivity.class);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	@InjectInit
	private void init() {
		// A missing extra reads as 0, and any value other than 1–3 also falls to the membership
		// page, so type 7 opens it too.
		switch (getIntent().getIntExtra("type", 0)) {
		case 1:
			tv_purchase_title.setText("购买课本");
			// The book ID is read once here, so a later change of the current book shows only
			// after the screen is reopened.
			url = "http://www.learnapp.example/pay/book.jsp?bookid=" + App.app.getCurrentBookID();
			break;
		case 2:
			tv_purchase_title.setText("学情测评");
			url = "http://www.learnapp.example/m/app/test.jsp";
			break;
		case 3:
			tv_purchase_title.setText("隐私政策");
			url = "http://www.learnapp.example/m/app/privacy.jsp";
			break;
		default:
			tv_purchase_title.setText("会员购买");
			url = "http://www.learnapp.example/pay/vip.jsp";
			break;
		}
		// JavaScript is turned on before the first loadUrl, so it applies from the first page.
		web_purchase.getSettings().setJavaScriptEnabled(true);
		web_purchase.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// A page with a certificate error is not loaded.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from trying to open the pay scheme itself;
				// every other link loads inside the WebView (false).
				if (url.startsWith("yibaiyi-pay://")) {
					//微信支付
					App.workWeiXinPay(PurchaseActivity.this);
					return true;
				}
				return false;
			}
		});
		web_purchase.loadUrl(url);
	}

	/**
	 * This reloads the page init chose, with the same URL.
	 */
	public void resetPage() {
		web_purchase.loadUrl(url);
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
