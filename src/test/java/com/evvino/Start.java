package com.evvino;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the app as Android would (its Application, then the launcher activity of its manifest) against
 * the back-end stand-in, follows the activities it starts, and prints each screen it reaches.
 * With -Dstart.login=phone:password the back end knows that account and the app holds it as its saved login, as
 * after an earlier login; the start then logs in by itself. Run it with the commands in README.md.
 */
public class Start extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		String login = System.getProperty("start.login", "");
		if (login.contains(":"))
		{
			String[] account = login.split(":", 2);
			backEnd.store.addUser(account[0], account[1], account[0]);
			app.getSharedPreferences("user.data", 0).edit().putString("UserName", account[0])
					.putString("Password", account[1]).apply();
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int screens = 0; intent != null && screens < 10; screens++)
		{
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			intent = next(activity);
			System.out.println("screen: " + activity.getClass().getSimpleName() + " " + texts(activity.getWindow().getDecorView()));
		}
	}

	/** Lets the screen run until it starts another one, or stays a while. */
	private static Intent next(Activity activity) throws InterruptedException
	{
		long quiet = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < quiet)
		{
			ShadowLooper.idleMainLooper();
			Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
			if (started != null && started.getComponent() != null)
				return started;
			Thread.sleep(50);
		}
		return null;
	}
}
