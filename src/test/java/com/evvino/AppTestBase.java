package com.evvino;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackEnd;

/** Runs the app under Robolectric against the back-end stand-in, which the same JVM serves. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected static BackEnd backEnd;

	@BeforeClass
	public static void startBackEnd() throws Exception
	{
		backEnd = BackEnd.start();
	}

	/** Idles the main looper until the condition holds (answers arrive from other threads), or fails at the deadline. */
	public static void waitFor(String what, BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 60000;
		while (true)
		{
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The activity that the given one started last, or null. */
	public static Intent started(Activity from)
	{
		return Shadows.shadowOf(from).peekNextStartedActivity();
	}

	public static String lastToast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every visible text in a view tree, in order. */
	public static List<String> texts(View v)
	{
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent)
	{
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
