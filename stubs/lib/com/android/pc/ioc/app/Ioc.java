// Stands in for the android-pc ioc framework's Ioc (not served by any registry): init(Application) hooks the activity
// lifecycle so that every @InjectLayer activity is injected while it is created and gets its @InjectResume calls.
package com.android.pc.ioc.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.util.Handler_Inject;

public class Ioc {
	private static final Ioc ioc = new Ioc();
	private final Logger logger = new Logger();
	private Application application;

	public static Ioc getIoc() {
		return ioc;
	}

	public void init(Application app) {
		application = app;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// called from Activity.onCreate, i.e. inside the activity's super.onCreate, before its own code after it
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity.getClass().isAnnotationPresent(InjectLayer.class)) {
					Handler_Inject.injectActivity(activity);
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				if (activity.getClass().isAnnotationPresent(InjectLayer.class)) {
					Handler_Inject.injectResume(activity);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public Application getApplication() {
		return application;
	}

	public Logger getLogger() {
		return logger;
	}

	public static class Logger {
		public void s(String msg) {
			Log.i("Ioc", msg);
		}
	}
}
