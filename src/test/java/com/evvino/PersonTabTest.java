/*
 * Tests the person tab of the logged-in main screen. personTab builds MainActivity from a login's
 * intent and clicks the person button. The tests cover WeChat and phone binding and unbinding, the
 * pages the tab opens, membership payment, logout, and binding a WeChat-only user to a password
 * account. Each screen a click opens is read with opened, which waits for the next started intent
 * and checks its class. Some of these screens are then launched so their contents can be checked.
 * User records in backEnd.store are set up before login and read afterwards to see what the app
 * changed.
 */
package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evvino.activity.BindPhoneActivity;
import com.evvino.activity.LeadSettingActivity;
import com.evvino.activity.LoginActivity;
import com.evvino.activity.MainActivity;
import com.evvino.activity.PurchaseActivity;
import com.evvino.activity.SettingPwdActivity;
import com.evvino.activity.TestInfoActivity;
import com.evvino.activity.WordBookActivity;
import com.evvino.application.App;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;

/** The person tab (PersonFragment) of the main screen and the screens it opens. */
public class PersonTabTest extends AppTestBase
{
	@Test
	public void profileShowsAndWeChatAndPhoneAreBoundAndUnbound() throws Exception
	{
		Store.User user = backEnd.store.addUser("13900130011", "secret11", "Reader11");
		// Giving the user a name lets them log in by it, and the nickname then shows it in
		// brackets, as in "Reader11 (reader11)".
		user.name = "reader11";
		ActivityController<MainActivity> screen = personTab(Steps.logIn("reader11", "secret11"));
		MainActivity main = screen.get();
		waitFor("the profile", () -> text(main, R.id.tv_me_nickname).equals("Reader11 (reader11)"));
		// The phone number shows in the label while it is bound.
		assertEquals("解除手机号邦定(13900130011)", text(main, R.id.tv_person_bind_phone));
		assertEquals("绑定微信", text(main, R.id.tv_person_bind_wx));
		assertEquals("版本：1.0", text(main, R.id.tv_version));

		Steps.installWeChat();
		main.findViewById(R.id.rl_person_bind_wx).performClick();
		// Clears what the WeChat click started, so later waits see only the screens opened after
		// it.
		Shadows.shadowOf(main).clearNextStartedActivities();
		// Simulates WeChat answering the login request with success for this WeChat id.
		Steps.weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-13900130011");
		waitFor("the WeChat binding", () -> text(main, R.id.tv_person_bind_wx).equals("解除微信绑定 - 微信用户"));
		assertEquals("绑定成功", lastToast());
		main.findViewById(R.id.rl_person_bind_wx).performClick();
		// Unbinding asks first; confirm presses OK.
		confirm();
		waitFor("the WeChat unbinding", () -> text(main, R.id.tv_person_bind_wx).equals("绑定微信"));

		main.findViewById(R.id.rl_person_bind_phone).performClick();
		confirm();
		waitFor("the phone unbinding", () -> text(main, R.id.tv_person_bind_phone).equals("绑定手机号"));
		assertEquals("解绑成功！", lastToast());
		main.findViewById(R.id.rl_study_test).performClick();
		// Once the phone is unbound, the study test is refused until a phone is bound again.
		assertEquals("请先绑定手机号，再进行学情测评。", lastToast());
		main.findViewById(R.id.rl_person_bind_phone).performClick();
		BindPhoneActivity bind = launch(BindPhoneActivity.class, opened(main, BindPhoneActivity.class));
		// sessionId becomes non-empty once the image captcha has been fetched. The store's captcha
		// for that session is what the user types.
		waitFor("the image captcha", () -> !bind.sessionId.isEmpty());
		type(bind, R.id.edit_tel, "13900130011");
		type(bind, R.id.edit_img_code, backEnd.store.captcha(bind.sessionId));
		bind.findViewById(R.id.btn_send).performClick();
		waitFor("the SMS code", () -> "发送成功".equals(lastToast()));
		// The code the back end recorded as sent by SMS to this phone.
		type(bind, R.id.edit_code, backEnd.store.smsCodes.get("13900130011"));
		bind.findViewById(R.id.btn_next).performClick();
		waitFor("the phone binding", bind::isFinishing);
		// Pausing and resuming the main screen refreshes the profile, which then shows the phone
		// bound again.
		screen.pause().resume();
		waitFor("the bound phone", () -> text(main, R.id.tv_person_bind_phone).equals("解除手机号邦定(13900130011)"));
	}

	@Test
	public void pagesOpenMembershipStaysUnpaidAndLogOut() throws Exception
	{
		backEnd.store.addUser("13900130012", "secret12", "Reader12").inspirit = true;
		MainActivity main = personTab(Steps.logIn("13900130012", "secret12")).get();
		// Without a name set, the bracket shows the phone number instead.
		waitFor("the profile", () -> text(main, R.id.tv_me_nickname).equals("Reader12 (13900130012)"));

		main.findViewById(R.id.rl_person_vip).performClick();
		PurchaseActivity vip = launch(PurchaseActivity.class, opened(main, PurchaseActivity.class));
		assertEquals("会员购买", text(vip, R.id.tv_purchase_title));
		WebView web = vip.findViewById(R.id.web_purchase);
		assertTrue(Steps.page(web).contains("会员 365 元"));
		Steps.follow(web, "yibaiyi-pay://vip");
		waitFor("the payment's answer", () -> "暂不支持微信支付".equals(lastToast()));
		// The payment link only gives a toast; the WebView stays on the membership page.
		assertEquals("http://www.learnapp.example/pay/vip.jsp", Shadows.shadowOf(web).getLastLoadedUrl());

		main.findViewById(R.id.rl_study_test).performClick();
		PurchaseActivity test = launch(PurchaseActivity.class, opened(main, PurchaseActivity.class));
		assertEquals("学情测评", text(test, R.id.tv_purchase_title));
		assertTrue(Steps.page(test.findViewById(R.id.web_purchase)).contains("学情测评尚未开放"));
		main.findViewById(R.id.rl_privacy).performClick();
		PurchaseActivity privacy = launch(PurchaseActivity.class, opened(main, PurchaseActivity.class));
		assertEquals("隐私政策", text(privacy, R.id.tv_purchase_title));
		assertTrue(Steps.page(privacy.findViewById(R.id.web_purchase)).contains("本应用只保存学习所需的账号与学习记录"));
		main.findViewById(R.id.rl_person_test).performClick();
		TestInfoActivity info = launch(TestInfoActivity.class, opened(main, TestInfoActivity.class));
		assertTrue(Steps.page(info.findViewById(R.id.web_test_info)).contains("暂无测试信息"));
		main.findViewById(R.id.rl_lead_setting).performClick();
		launch(LeadSettingActivity.class, opened(main, LeadSettingActivity.class));
		main.findViewById(R.id.rl_word_report).performClick();
		opened(main, WordBookActivity.class);

		main.findViewById(R.id.rl_person_logout).performClick();
		opened(main, LoginActivity.class);
		// Logging out sets the login UID to 0 and stores ID 0 in user.data.
		assertEquals(0, App.app.getLoginUID());
		assertEquals(0, main.getSharedPreferences("user.data", 0).getInt("ID", -1));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aWeChatOnlyUserIsBoundToAnAccountThroughSettingPwd() throws Exception
	{
		// The empty password means this account can be reached only through WeChat.
		Store.User wx = backEnd.store.addUser("13900130013", "", "微信读者");
		wx.name = "wx13900130013";
		wx.wxId = "wx-13900130013";
		Store.User reader = backEnd.store.addUser("13900130014", "secret14", "Reader14");
		Steps.installWeChat();
		Activity pre = launch(com.evvino.activity.PreLoginActivity.class, new Intent());
		pre.findViewById(R.id.img_prelogin_wx).performClick();
		Shadows.shadowOf(pre).clearNextStartedActivities();
		Steps.weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-13900130013");
		MainActivity main = personTab(opened(pre, MainActivity.class)).get();
		// For a WeChat-only user, the WeChat row offers to bind a user, not to unbind.
		waitFor("the profile", () -> text(main, R.id.tv_person_bind_wx).equals("绑定用户"));
		assertEquals("微信读者", text(main, R.id.tv_me_nickname));

		main.findViewById(R.id.rl_person_bind_wx).performClick();
		SettingPwdActivity setting = launch(SettingPwdActivity.class, opened(main, SettingPwdActivity.class));
		assertEquals("绑定用户", text(setting, R.id.tv_title));
		type(setting, R.id.edit_1, "13900130014");
		type(setting, R.id.edit_2, "secret14");
		setting.findViewById(R.id.tv_setting_pwd_ok).performClick();
		waitFor("the binding", setting::isFinishing);
		assertEquals("绑定成功", lastToast());
		// After binding, the WeChat id belongs to the password account, and the app is logged in
		// as that account.
		assertEquals("wx-13900130013", reader.wxId);
		assertEquals(reader.id, App.app.getLoginUID());
	}

	/** The main screen the login opened, on its person tab. */
	private static ActivityController<MainActivity> personTab(Intent main)
	{
		// setup takes the activity through create, start and resume before the tab is clicked.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main).setup();
		screen.get().findViewById(R.id.btn_person).performClick();
		return screen;
	}

	/** The screen the activity started last, which must be of the given class. */
	private static Intent opened(Activity from, Class<? extends Activity> type)
	{
		waitFor(type.getSimpleName(), () -> started(from) != null);
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		// This fails if the last screen started is of another class.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Answers the app's question dialog with its OK button. */
	private static void confirm()
	{
		// Waits until the dialog exists and is showing, because it may appear only after a
		// back-end answer.
		waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}
}
