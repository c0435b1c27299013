/*
 * WebView that, when built with the two-argument (XML) constructor, installs an inner
 * WebViewClient that keeps link navigation inside this view and logs key events. Only that
 * constructor stores the context and sets the client; the other constructors keep the default
 * client. Touch events pass straight to WebView.
 */
package com.evvino.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ClickedWebView extends WebView {

    private PPTView.PPTClickListener clickListener;
    private float touchX = 0, touchY = 0, clickX = 0, clickY = 0;
    private boolean urlHandle = false;

    private Context context;
    private InnerWebViewClient client;

    public ClickedWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);

    }

    public ClickedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public ClickedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        client = new InnerWebViewClient();
        this.setWebViewClient(client);

    }

    public ClickedWebView(Context context) {
        super(context);
    }

    /**
     * This is an overload taking PPTView.PPTClickListener, so it only stores the listener and does
     * not replace View's own click listener.
     */
    public void setOnClickListener(PPTView.PPTClickListener l) {
        clickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);

    }

    class InnerWebViewClient extends WebViewClient {

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            Log.i("InnerWebViewClient", "shouldOverrideKeyEvent:" + event.getAction());
        }


        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // The super call is evaluated only so its result can be logged.
            Log.i("InnerWebViewClient", "shouldOverrideKeyEvent:" + super.shouldOverrideKeyEvent(view, event));
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    Log.i("InnerWebViewClient", "shouldOverrideKeyEvent:ACTION_DOWN");
                    break;
                case KeyEvent.ACTION_UP:
                    Log.i("InnerWebViewClient", "shouldOverrideKeyEvent:ACTION_UP");
                    break;
            }
            // Returning false lets the WebView go on handling every key event itself.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The URL is loaded in this same view. Returning true tells WebView the host handled
            // the URL, so no other handler takes it.
            urlHandle = false;
            view.loadUrl(url);

            return true;
        }

    }
}
