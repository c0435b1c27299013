package com.evvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.evvino.activity.ADActivity;
import com.evvino.activity.EditInfoActivity;
import com.evvino.activity.LoginActivity;
import com.evvino.activity.MainActivity;
import com.evvino.activity.SplashActivity;
import com.evvino.application.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Store;

/** The account jobs: start, password login, registration, password reset and change, WeChat sign-in. */
public class AccountTest extends AppTestBase
{
	private static final AtomicInteger PHONES = new AtomicInteger();

	/** A phone number no other test uses. */
	private static String newPhone()
	{
		return String.format("1390010%04d", PHONES.incrementAndGet());
	}

	/** Waits until the activity starts another one, and returns the screen that one opens. */
	private static Class<?> opened(Activity from) throws Exception
	{
		waitFor("a screen after " + from.getClass().getSimpleName(),
				() -> started(from) != null && started(from).getComponent() != null);
		return Class.forName(started(from).getComponent().getClassName());
	}

	private static Activity follow(Activity from) throws Exception
	{
		return Robolectric.buildActivity(opened(from).asSubclass(Activity.class), started(from)).setup().get();
	}

	/** Lets answers that nothing on screen waits for arrive. */
	private static void settle() throws InterruptedException
	{
		for (int i = 0; i < 25; i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(40);
		}
	}

	private static void saveLogin(String name, String password, int id)
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("user.data", Context.MODE_PRIVATE).edit()
				.putString("UserName", name).putString("Password", password).putInt("ID", id).commit();
	}

	@Test
	public void startWithoutSavedLoginOpensLogin() throws Exception
	{
		assertEquals(LoginActivity.class, opened(launch(SplashActivity.class, null)));
	}

	@Test
	public void startWithSavedLoginLogsInToMain() throws Exception
	{
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "secret1", "Tom");
		saveLogin(phone, "secret1", u.id);
		assertEquals(MainActivity.class, opened(launch(SplashActivity.class, null)));
		assertEquals(u.id, App.app.getUserID());
		// the session watchdog, a second later, finds the same user logged in
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		settle();
		assertEquals(u.id, App.app.getUserID());
	}

	@Test
	public void startShowsTheAdWhenTheBackEndSaysSo() throws Exception
	{
		String phone = newPhone();
		Store.User u = backEnd.store.addUser(phone, "secret1", "Ann");
		saveLogin(phone, "secret1", u.id);
		backEnd.store.showAd = true;
		try
		{
			Activity ad = follow(launch(SplashActivity.class, null));
			assertEquals(ADActivity.class, ad.getClass());
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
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
		login.findViewById(R.id.btn_log).performClick();
		return login;
	}

	@Test
	public void loginChecksItsFieldsAndPassword() throws Exception
	{
		String phone = newPhone();
		backEnd.store.addUser(phone, "secret1", "Bob");
		LoginActivity login = typeLogin("", "");
		assertEquals("用户名不能为空！", ((EditText) login.findViewById(R.id.edit_usr)).getError().toString());
		login = typeLogin(phone, "");
		assertEquals("密码不能为空！", ((EditText) login.findViewById(R.id.edit_pwd)).getError().toString());
		login = typeLogin(phone, "wrong1");
		waitFor("the failure message", () -> "用户名或者密码错误！".equals(lastToast()));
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
		u.needEditInfo = true;
		LoginActivity login = typeLogin(phone, "secret1");
		Activity edit = follow(login);
		assertEquals(EditInfoActivity.class, edit.getClass());
		Shadows.shadowOf(login).clearNextStartedActivities();
		((EditText) edit.findViewById(R.id.edit_nickname)).setText("Carl");
		edit.findViewById(R.id.tv_edit_info_ok).performClick();
		assertEquals(MainActivity.class, opened(login));
		assertEquals("Carl", u.nick);
	}
}
