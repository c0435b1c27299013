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
 * Run it with the command in README.md.
 */
public class Start extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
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
