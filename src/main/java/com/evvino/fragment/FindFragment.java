/*
 * Shows the server's find page in a WebView inside the main screen. init enables JavaScript,
 * installs a client that reports load start and end to the parent handler, and loads the page.
 * Links with the custom scheme leave the WebView and are sent out as intents. The back button
 * moves back through the WebView's history and is shown only while there is a page to return to.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;

/**
 * "发现"页：后台的发现网页。页面中的 yibaiyi-* 链接（书、课程、会员、励志、切换页）交给 MainActivity 处理。
 * 加载时向 hParentHandler 发送 799（显示加载框）和 1002（隐藏）。
 */
@SuppressLint("ValidFragment")
public class FindFragment extends BaseFragment {

	@InjectView(R.id.btn_find_back)
	Button btn_find_back;

	@InjectView(R.id.web_find)
	WebView web_find;

	/**
	 * The parent's handler, which receives the loading messages.
	 */
	Handler hParentHandler;

	public FindFragment() {
		// Used when the system rebuilds the fragment; a plain Handler ignores the messages, so no
		// loading box is shown then.
		this.hParentHandler = new Handler();
	}

	public FindFragment(Handler hParentHandler) {
		this.hParentHandler = hParentHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_find, container, false);
		// Has to run after the inflate, because the injected views come from v.
		Handler_Inject.injectFragment(this, v);
		return v;
	}

	@InjectInit
	private void init() {
		web_find.getSettings().setJavaScriptEnabled(true);
		web_find.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// On any certificate error the request is cancelled, so the page does not load.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("yibaiyi-")) {
					// If no installed app handles the scheme, startActivity throws
					// ActivityNotFoundException.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					// true stops the WebView from loading the link itself; false lets normal links
					// open inside it.
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				hParentHandler.sendEmptyMessage(799);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hParentHandler.sendEmptyMessage(1002);
				// Reading canGoBack once each page finishes keeps the button hidden on the first
				// page.
				btn_find_back.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// This overload runs only on API 23 and later, and it can also fire for
				// sub-resources, so 1002 may arrive more than once.
				super.onReceivedError(view, request, error);
				hParentHandler.sendEmptyMessage(1002);
			}
		});
		web_find.loadUrl("http://www.learnapp.example/m/app/find.jsp");
	}

	@InjectMethod(@InjectListener(ids = { R.id.btn_find_back }, listeners = OnClick.class))
	private void click(View v) {
		switch (v.getId()) {
		case R.id.btn_find_back:
			web_find.goBack();
			break;
		}
	}
}
