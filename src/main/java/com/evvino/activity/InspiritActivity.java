/*
 * Shows one web page in a WebView and hands some of its links to other apps. `init` turns on
 * JavaScript, installs a chrome client and a view client, and then loads the start page. The view
 * client checks each link the page follows. A link in one of five custom schemes goes to the
 * system as a view intent, and the activity closes. Any other link loads in the same WebView. Both
 * back controls close the activity.
 */
package com.evvino.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;

@InjectLayer(R.layout.activity_inspirit)
public class InspiritActivity extends Activity {
	@InjectView(R.id.web_inspirit)
	WebView web_inspirit;
	@InjectInit
	protected void init(){
		web_inspirit.getSettings().setJavaScriptEnabled(true);
		// The alert callback only delegates to super, so page alerts get the default
		// WebChromeClient handling.
		web_inspirit.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result){
                return super.onJsAlert(view, url, message, result);
            }
        });
		web_inspirit.setWebViewClient(new WebViewClient(){
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Starting the intent can throw, for example when no installed app handles the
                // scheme. In that case the method returns false and the WebView handles the link
                // itself.
                try{
                	// All five scheme branches act the same way. Each wraps the whole URL in an
                	// ACTION_VIEW intent, closes this screen and returns true so the WebView does
                	// not try to load the custom scheme.
                	if(url.startsWith("yibaiyi-course://")){
	                	//课程
                		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	                	startActivity(intent);
	                	finish();
	                	return true;
	                }else if(url.startsWith("yibaiyi-365://")){
	                	//美文
	                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	                	startActivity(intent);
	                	finish();
	                	return true;
	                }else if(url.startsWith("yibaiyi-inspirit://")){
	                	//励志
	                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	                	startActivity(intent);
	                	finish();
	                	return true;
	                }else if(url.startsWith("yibaiyi-tab://")){
	                	//名言
	                	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	                	startActivity(intent);
	                	finish();
	                	return true;
	                }else if(url.startsWith("yibaiyi-book://")){
	                	//推荐书籍
	                	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	                	startActivity(intent);
	                	finish();
	                	return true;
	                }
                }catch(Exception e){
                	return false;
                }
                // Ordinary links, such as http pages, open inside this WebView rather than an
                // external browser. The method returns true because it has already started the
                // load itself.
                view.loadUrl(url);
                return true;
			}
		});
		// The clients are installed before this first load, so every link the page follows passes
		// through the checks above.
		web_inspirit.loadUrl("http://www.learning.example/cr/gauntlet/index.jsp");
	}
	
	@InjectMethod(
			{
				@InjectListener(ids={R.id.img_inspirit_back,R.id.tv_inspirit_back}, listeners=OnClick.class)
			}
	)
	public void clicks(View view){
		// The back image and the back text both just close the activity.
		switch(view.getId()){
		case R.id.img_inspirit_back:
			this.finish(); 
			break;
		case R.id.tv_inspirit_back:
			this.finish(); 
			break;

		} 
	}
}
