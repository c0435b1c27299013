package com.evvino;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.evvino.activity.LoginActivity;
import com.evvino.activity.MainActivity;
import com.evvino.application.App;
import com.evvino.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a user does on the way to a job: logging in, WeChat answering, following a web page's links. */
final class Steps
{
	private Steps()
	{
	}

	/** Logs in through the login screen; returns the main screen it opens. */
	static Intent logIn(String name, String password)
	{
		return logIn(new Intent(), name, password);
	}

	/** Logs in through the login screen the given intent opens; returns the main screen it opens. */
	static Intent logIn(Intent screen, String name, String password)
	{
		LoginActivity login = AppTestBase.launch(LoginActivity.class, screen);
		((EditText) login.findViewById(R.id.edit_usr)).setText(name);
		((EditText) login.findViewById(R.id.edit_pwd)).setText(password);
		login.findViewById(R.id.btn_log).performClick();
		AppTestBase.waitFor("the login", () -> App.app.getLoginUID() > 0 && !App.app.loginCookies.isEmpty());
		Intent main = Shadows.shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	/** Puts a WeChat app on the device. */
	static void installWeChat()
	{
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.signatures = new Signature[] { new Signature("0102") };
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
	}

	/** WeChat's answer to a request for the user's consent, delivered to WXEntryActivity as WeChat sends it. */
	static void weChatAnswers(int errCode, String code)
	{
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		resp.state = "state";
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		String content = "weixin://sendresp?appid=" + App.WX_APP_ID;
		int sdk = 638058496;
		AppTestBase.launch(WXEntryActivity.class, new Intent().setClassName("com.evvino", WXEntryActivity.class.getName())
				.putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", sdk).putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm")));
	}

	/** The page a WebView shows, fetched as the WebView would fetch it. */
	static String page(WebView web) throws Exception
	{
		return get(new URL(Shadows.shadowOf(web).getLastLoadedUrl()));
	}

	/** A page fetched as a WebView fetches it: with the cookies the app gave the WebView's store for the page's site. */
	static String get(URL url) throws Exception
	{
		URLConnection connection = url.openConnection();
		String[] labels = url.getHost().split("\\.");
		String cookies = CookieManager.getInstance().getCookie(labels[labels.length - 2] + "." + labels[labels.length - 1]);
		if (cookies != null)
			connection.setRequestProperty("Cookie", cookies);
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The links of the page a WebView shows. */
	static List<String> links(WebView web) throws Exception
	{
		List<String> out = new ArrayList<>();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page(web));
		while (m.find())
			out.add(m.group(1));
		return out;
	}

	/** A tap on a link: the page's client may take it; if not, the WebView loads it. */
	static void follow(WebView web, String href)
	{
		if (!Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href))
			web.loadUrl(href);
	}
}
