/*
 * Drives the app's account screens under Robolectric against a back end whose data the tests set
 * and read through backEnd.store. Each test launches a screen, types into its fields and clicks,
 * then waits with waitFor or runs the main looper until the app starts another activity or shows a
 * toast. opened reads the class of the started activity, and follow also builds that activity, so
 * a test can walk a flow screen by screen. Each test takes fresh numbers from newPhone, so the
 * accounts one test makes never clash with another's.
 */
package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvino.activity.ADActivity;
import com.evvino.activity.BindPhoneActivity;
import com.evvino.activity.EditInfoActivity;
import com.evvino.activity.FindpwdStep1Activity;
import com.evvino.activity.FindpwdStep2Activity;
import com.evvino.activity.LoginActivity;
import com.evvino.activity.MainActivity;
import com.evvino.activity.PreLoginActivity;
import com.evvino.activity.RegStep1Activity;
import com.evvino.activity.RegStep2Activity;
import com.evvino.activity.SettingPwdActivity;
import com.evvino.activity.SplashActivity;
import com.evvino.application.App;
import com.evvino.zxing.activity.QRCodeScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Store;

/** The account jobs: start, password login, registration, password reset and change, WeChat sign-in, QR-code login, the session watchdog. */
public class AccountTest extends AppTestBase
{
	/**
	 * Static, so the numbers handed out keep counting up across all tests in the run.
	 */
	private static final AtomicInteger PHONES = new AtomicInteger();

	/** A phone number no other test uses. */
	private static String newPhone()
	{
		// The counter fills the last four digits: the first call gives 13900100001 and the twelfth
		// gives 13900100012.
		return String.format("1390010%04d", PHONES.incrementAndGet());
	}

	/** Waits until the activity starts another one, and returns the screen that one opens. */
	private static Class<?> opened(Activity from) throws Exception
	{
		// The wait ends only when the started intent names a component, because Class.forName
		// below needs its class name.
		waitFor("a screen after " + from.getClass().getSimpleName(),
				() -> started(from) != null && started(from).getComponent() != null);
		return Class.forName(started(from).getComponent().getClassName());
	}

	/** Opens the screen the activity starts (the started-activity queue is the app's, so it is emptied here). */
	private static Activity follow(Activity from) throws Exception
	{
		Class<? extends Activity> type = opened(from).asSubclass(Activity.class);
		// The intent is taken before the queue is cleared, so the new activity is built with the
		// extras the app put in it.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		// Without this, a later opened on the same source would still find this start;
		// registrationMakesAnAccountThatLogsIn relies on opened(login) seeing the main screen and
		// not RegStep1Activity.
		Shadows.shadowOf(from).clearNextStartedActivities();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets answers that nothing on screen waits for arrive. */
	private static void settle() throws InterruptedException
	{
		// 25 rounds of 40 ms give background answers about a second to arrive, and the main looper
		// runs after each round so that their main-thread callbacks are handled.
		for (int i = 0; i < 25; i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(40);
		}
	}

	private static void saveLogin(String name, String password, int id)
	{
		// Writes the keys that the starts in the tests below log in from; commit writes
		// synchronously, so the values are there before the next screen reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("user.data", Context.MODE_PRIVATE).edit()
				.putString("UserName", name).putString("Password", password).putInt("ID", id).commit();
	}

	@Test
	public void startWithoutAWorkingSavedLoginOpensLogin() throws Exception
	{
		// With nothing saved, a start goes to login; then a saved login with a stale password must
		// fail the automatic login, show its toast and still end at login.
		assertEquals(LoginActivity.class, opened(launch(SplashActivity.class, null)));
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "secret1", "Tom");
		saveLogin(phone, "stale1", u.id);
		// Clears the first start from the application's queue, so opened sees the second start.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		assertEquals(LoginActivity.class, opened(launch(SplashActivity.class, null)));
		assertEquals("自动登录失败", lastToast());
	}

	@Test
	public void startWithSavedLoginLogsInToMain() throws Exception
	{
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "secret1", "Tom");
		saveLogin(phone, "secret1", u.id);
		assertEquals(MainActivity.class, opened(launch(SplashActivity.class, null)));
		// The app's user id equals the store's id for the account, which shows the saved login was
		// used and not only that the main screen opened.
		assertEquals(u.id, App.app.getUserID());
	}

	@Test
	public void startShowsTheAdWhenTheBackEndSaysSo() throws Exception
	{
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "secret1", "Ann");
		saveLogin(phone, "secret1", u.id);
		// Reset in finally because the store is shared, and a leftover flag would send later tests
		// to the ad.
		backEnd.store.showAd = true;
		try
		{
			Activity ad = follow(launch(SplashActivity.class, null));
			assertEquals(ADActivity.class, ad.getClass());
			// the ad stays 3 seconds; the app's session watchdog asks the back end after one
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// settle lets the watchdog's request get its answer before the remaining time of the
			// ad runs out.
			settle();
			// 1 s here plus 2 s now makes the 3 s of the ad, after which it opens the main screen.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertEquals(MainActivity.class, opened(ad));
			assertEquals(u.id, App.app.getUserID());
		}
		finally
		{
			backEnd.store.showAd = false;
		}
	}

	private static LoginActivity typeLogin(String name, String password)
	{
		LoginActivity login = launch(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.edit_usr)).setText(name);
		((EditText) login.findViewById(R.id.edit_pwd)).setText(password);
		// Only starts the login; callers wait for its outcome with opened or waitFor.
		login.findViewById(R.id.btn_log).performClick();
		return login;
	}

	@Test
	public void loginChecksItsFieldsAndPassword() throws Exception
	{
		String phone = newPhone();
		backEnd.store.addUser(phone, "secret1", "Bob");
		// Empty fields are refused on the spot with an error on the field, so getError can be read
		// right after the click without waiting.
		LoginActivity login = typeLogin("", "");
		assertEquals("用户名不能为空！", ((EditText) login.findViewById(R.id.edit_usr)).getError().toString());
		login = typeLogin(phone, "");
		assertEquals("密码不能为空！", ((EditText) login.findViewById(R.id.edit_pwd)).getError().toString());
		login = typeLogin(phone, "wrong1");
		waitFor("the failure message", () -> "用户名或者密码错误！".equals(lastToast()));
		// A null start shows that the wrong password opened no screen, beyond showing the failure
		// toast.
		assertEquals(null, started(login));
	}

	@Test
	public void loginWithTheRightPasswordOpensMain() throws Exception
	{
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "secret1", "Bob");
		assertEquals(MainActivity.class, opened(typeLogin(phone, "secret1")));
		assertEquals(u.id, App.app.getUserID());
	}

	@Test
	public void loginOfAProfileToCompleteGoesThroughEditInfo() throws Exception
	{
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "secret1", "");
		// needEditInfo makes the back end report an unfinished profile, so the login goes through
		// EditInfoActivity, and saving a nickname there lets the login screen go on to main.
		u.needEditInfo = true;
		LoginActivity login = typeLogin(phone, "secret1");
		Activity edit = follow(login);
		assertEquals(EditInfoActivity.class, edit.getClass());
		((EditText) edit.findViewById(R.id.edit_nickname)).setText("Carl");
		edit.findViewById(R.id.tv_edit_info_ok).performClick();
		assertEquals(MainActivity.class, opened(login));
		// The nickname typed on the edit screen reached the back end's user record.
		assertEquals("Carl", u.nick);
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Reads the screen's image captcha (the back end keeps its text by the screen's session) and asks for the SMS code. */
	private static void sendSmsCode(Activity a, String phone) throws Exception
	{
		// getField finds only public fields, so this works only while the screen's sessionId is
		// public; it stays empty until the captcha has loaded.
		Field session = a.getClass().getField("sessionId");
		waitFor("the image captcha", () -> {
			try
			{
				return !((String) session.get(a)).isEmpty();
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		});
		type(a, R.id.edit_tel, phone);
		// The store returns the captcha text kept for that session, which the screen then accepts
		// as typed.
		type(a, R.id.edit_img_code, backEnd.store.captcha((String) session.get(a)));
		a.findViewById(R.id.btn_send).performClick();
		// the screen counts down to the next send once the code went out
		waitFor("the SMS code", () -> !a.findViewById(R.id.btn_send).isEnabled());
	}

	@Test
	public void registrationMakesAnAccountThatLogsIn() throws Exception
	{
		String phone = newPhone();
		LoginActivity login = launch(LoginActivity.class, null);
		login.findViewById(R.id.btn_reg).performClick();
		Activity step1 = follow(login);
		assertEquals(RegStep1Activity.class, step1.getClass());
		sendSmsCode(step1, phone);
		// smsCodes holds the code the back end sent to each phone.
		type(step1, R.id.edit_code, backEnd.store.smsCodes.get(phone));
		step1.findViewById(R.id.btn_next).performClick();
		Activity step2 = follow(step1);
		assertEquals(RegStep2Activity.class, step2.getClass());
		type(step2, R.id.edit_pwd, "secret2");
		step2.findViewById(R.id.btn_study).performClick();
		// the login screen logs the new account in
		assertEquals(MainActivity.class, opened(login));
		// The login screen got the new phone as its user name, which shows the registration handed
		// the account back to it.
		assertEquals(phone, ((EditText) login.findViewById(R.id.edit_usr)).getText().toString());
		assertTrue(App.app.getUserID() > 0);
	}

	@Test
	public void registrationRefusesAWrongSmsCode() throws Exception
	{
		String phone = newPhone();
		Activity step1 = launch(RegStep1Activity.class, null);
		sendSmsCode(step1, phone);
		// Picks a code that surely differs from the real one: 000000, unless the real code is
		// 000000, in which case 111111.
		type(step1, R.id.edit_code, "000000".equals(backEnd.store.smsCodes.get(phone)) ? "111111" : "000000");
		step1.findViewById(R.id.btn_next).performClick();
		waitFor("the refusal", () -> "验证码错误".equals(lastToast()));
		assertEquals(null, started(step1));
	}

	@Test
	public void passwordResetReplacesTheOldPassword() throws Exception
	{
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "oldpass1", "Dan");
		LoginActivity login = launch(LoginActivity.class, null);
		login.findViewById(R.id.btn_findpwd).performClick();
		Activity step1 = follow(login);
		assertEquals(FindpwdStep1Activity.class, step1.getClass());
		sendSmsCode(step1, phone);
		type(step1, R.id.edit_code, backEnd.store.smsCodes.get(phone));
		step1.findViewById(R.id.btn_next).performClick();
		Activity step2 = follow(step1);
		assertEquals(FindpwdStep2Activity.class, step2.getClass());
		type(step2, R.id.edit_pwd, "newpass1");
		step2.findViewById(R.id.btn_modify).performClick();
		// the login screen logs in with the new password
		assertEquals(MainActivity.class, opened(login));
		assertEquals(u.id, App.app.getUserID());
		// Cleared so that started(again) below reflects only what the second login starts.
		Shadows.shadowOf(login).clearNextStartedActivities();
		LoginActivity again = typeLogin(phone, "oldpass1");
		waitFor("the failure message", () -> "用户名或者密码错误！".equals(lastToast()));
		assertEquals(null, started(again));
	}

	@Test
	public void passwordChangeWhileLoggedIn() throws Exception
	{
		String phone = newPhone(), other = newPhone();
		backEnd.store.addUser(phone, "oldpass2", "Eve");
		backEnd.store.addUser(other, "otherpass", "Hal");
		LoginActivity login = typeLogin(phone, "oldpass2");
		assertEquals(MainActivity.class, opened(login));
		Shadows.shadowOf(login).clearNextStartedActivities();
		// Another account logs in elsewhere first; the asserts below then show the change went to
		// the account logged in here.
		logInElsewhere(other, "otherpass");
		// opened as the person tab's "set password" row opens it
		SettingPwdActivity.workState = 0;
		SettingPwdActivity setting = launch(SettingPwdActivity.class, null);
		type(setting, R.id.edit_1, "newpass2");
		type(setting, R.id.edit_2, "newpass3");
		setting.findViewById(R.id.tv_setting_pwd_ok).performClick();
		// Two different entries are refused on the spot, before any request, so the toast can be
		// read at once.
		assertEquals("两次输入的密码不一样", lastToast());
		type(setting, R.id.edit_2, "newpass2");
		setting.findViewById(R.id.tv_setting_pwd_ok).performClick();
		// The screen closes itself once the back end has accepted the change.
		waitFor("the change", setting::isFinishing);
		assertEquals("设置密码成功", lastToast());
		LoginActivity old = typeLogin(phone, "oldpass2");
		waitFor("the failure message", () -> "用户名或者密码错误！".equals(lastToast()));
		assertEquals(null, started(old));
		// The new password logs in where the old one failed.
		assertEquals(MainActivity.class, opened(typeLogin(phone, "newpass2")));
		logInElsewhere(other, "otherpass");
	}

	@Test
	public void weChatSignInStopsWhenWeChatIsAbsentOrRefuses() throws Exception
	{
		PreLoginActivity pre = launch(PreLoginActivity.class, null);
		pre.findViewById(R.id.img_prelogin_wx).performClick();
		// Without WeChat installed, the click asks in a dialog whether to install it; cancelling
		// leaves the pre-login screen as it was.
		Dialog asked = ShadowDialog.getLatestDialog();
		assertEquals("您没有安装微信，是否安装微信？",
				((TextView) asked.getWindow().findViewById(R.id.label_tip)).getText().toString());
		asked.getWindow().findViewById(R.id.btn_cancel).performClick();

		// Once WeChat can be found, the click sends the sign-in request and hides the sign-in
		// choices while it waits.
		Steps.installWeChat();
		pre.findViewById(R.id.img_prelogin_wx).performClick();
		assertEquals(View.GONE, pre.findViewById(R.id.ll_prelogin_choosetype).getVisibility());
		// A cancel from WeChat brings the choices back and opens no screen.
		Steps.weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
		waitFor("the sign-in choices again", () -> pre.findViewById(R.id.ll_prelogin_choosetype).getVisibility() == View.VISIBLE);
		assertEquals(null, started(pre));
	}

	@Test
	public void weChatSignInBindsAPhoneAndOpensMain() throws Exception
	{
		String phone = newPhone(), wx = "wx-" + phone;
		Steps.installWeChat();
		PreLoginActivity pre = launch(PreLoginActivity.class, null);
		pre.findViewById(R.id.img_prelogin_wx).performClick();
		// Passing the same wx both times is what lets the second sign-in below find the account
		// this one creates.
		Steps.weChatAnswers(BaseResp.ErrCode.ERR_OK, wx);
		// a new WeChat user has no phone: the back end's profile asks for one
		Activity bind = follow(pre);
		assertEquals(BindPhoneActivity.class, bind.getClass());
		sendSmsCode(bind, phone);
		type(bind, R.id.edit_code, backEnd.store.smsCodes.get(phone));
		bind.findViewById(R.id.btn_next).performClick();
		assertEquals(MainActivity.class, opened(pre));
		int id = App.app.getUserID();
		assertTrue(id > 0);
		Shadows.shadowOf(pre).clearNextStartedActivities();

		// the same WeChat user signs in again: straight to the main screen, as the same account
		App.setLoginUID(0);
		PreLoginActivity again = launch(PreLoginActivity.class, null);
		again.findViewById(R.id.img_prelogin_wx).performClick();
		Steps.weChatAnswers(BaseResp.ErrCode.ERR_OK, wx);
		assertEquals(MainActivity.class, opened(again));
		assertEquals(id, App.app.getUserID());
	}

	/** Holds a QR code of the text before the scanner's camera: the camera hands it a preview frame (NV21) showing it. */
	private static void showToCamera(QRCodeScanActivity scanner, String text) throws Exception
	{
		Field field = QRCodeScanActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is drawn at the full preview size, so the matrix maps pixel for pixel onto the
		// frame by x and y.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is width*height luminance bytes followed by half as many chroma bytes, so
		// 640x480 gives 307200 + 153600 = 460800. The fill with 128 leaves the chroma neutral, and
		// the loop below writes 0 for each dark module and 255 for each light one into the
		// luminance plane.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		// Runs the scanner's onPreviewFrame with this frame, as the camera would.
		Shadows.shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void scannedLoginCodeLogsInAndLaterStartsUseIt() throws Exception
	{
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "secret1", "Qiu");
		// The text the code carries; when the app sends it, the back end logs this account in.
		u.qrKey = "login-" + phone;
		// Granted ahead of time, so the scanner opens its camera on resume instead of asking for
		// permission.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
		// not logged in: the pre-login screen's free entry opens the main screen, whose shelf menu scans
		PreLoginActivity pre = launch(PreLoginActivity.class, null);
		pre.findViewById(R.id.tv_pre_login_free).performClick();
		MainActivity main = (MainActivity) follow(pre);
		ShadowActivity.IntentForResult scan = BookShelfTest.scan(main);
		QRCodeScanActivity scanner = launch(QRCodeScanActivity.class, scan.intent);
		showToCamera(scanner, u.qrKey);
		// The scanner decoded the frame and finished with its result.
		assertTrue(scanner.isFinishing());
		// Delivers the scanner's result to the main screen by hand, as the system would when the
		// scanner returns.
		Shadows.shadowOf(main).receiveResult(scan.intent, Shadows.shadowOf(scanner).getResultCode(),
				Shadows.shadowOf(scanner).getResultIntent());
		waitFor("the login", () -> App.app.getUserID() == u.id);
		// The nickname from the back end was saved to the app's preferences.
		assertEquals("Qiu", App.readSharedPreferencesString("NickName"));
		// Lets the requests the login set off finish before the queue is cleared.
		settle();
		Shadows.shadowOf(main).clearNextStartedActivities();

		// later starts (a new process knows no login) log in with the saved key
		App.setLoginUID(0);
		assertEquals(MainActivity.class, opened(launch(SplashActivity.class, null)));
		assertEquals(u.id, App.app.getUserID());
		Shadows.shadowOf(main).clearNextStartedActivities();
		App.setLoginUID(0);
		// LoginActivity also uses the saved key: with no login in the app, it goes straight to the
		// main screen.
		assertEquals(MainActivity.class, opened(launch(LoginActivity.class, null)));
		assertEquals(u.id, App.app.getUserID());
	}

	@Test
	public void watchdogLogsOutWhenTheAccountLogsInElsewhere() throws Exception
	{
		String phone = newPhone(), other = newPhone();
		backEnd.store.addUser(phone, "secret1", "Fay");
		backEnd.store.addUser(other, "secret2", "Gus");
		Activity main = follow(typeLogin(phone, "secret1"));
		assertEquals(MainActivity.class, main.getClass());
		// the watchdog asks the back end a second after the app starts, then every two minutes:
		// another user's login elsewhere leaves the app logged in
		logInElsewhere(other, "secret2");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Waits up to 3 s for any screen to open; timing out is the expected case, since another
		// account's login must change nothing here.
		long quiet = System.currentTimeMillis() + 3000;
		waitFor("the watchdog's answer", () -> started(main) != null || System.currentTimeMillis() > quiet);
		assertEquals(null, started(main));
		assertTrue(App.app.getUserID() > 0);
		// the same account's login elsewhere logs the app out with the back end's message
		logInElsewhere(phone, "secret1");
		// Two minutes reach the watchdog's next check, which now finds this account logged in
		// elsewhere.
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		assertEquals(LoginActivity.class, opened(main));
		assertEquals("您的账号已在其他设备登录，请重新登录", lastToast());
		assertTrue(main.isFinishing());
		assertEquals(0, App.app.getUserID());
		// The saved password is cleared as well, so a later start cannot log in automatically with
		// it.
		assertEquals("", App.readSharedPreferencesString("Password"));
	}

	/** A login on another device: a plain HTTP login to the back end that must succeed. */
	private static void logInElsewhere(String phone, String password) throws Exception
	{
		// Logs in over HTTP outside the app, which the back end sees as a login from another
		// device.
		try (InputStream in = new URL("http://www.app.example/interface/login.jsp?act=category&flag=3&username=" + phone
				+ "&password=" + password).openStream())
		{
			// A reply containing "state":2 counts as success; any other reply fails the test.
			assertTrue(new String(in.readAllBytes()).contains("\"state\":2"));
		}
	}
}
