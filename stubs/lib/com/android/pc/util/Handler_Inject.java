// Stands in for the android-pc ioc framework's Handler_Inject (not served by any registry): fills @InjectView fields
// from a view tree, sets @InjectBinder / @InjectMethod listeners and calls @InjectInit, for activities (through Ioc),
// fragments and list row holders.
package com.android.pc.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectResume;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.ioc.view.listener.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Handler_Inject {

	/** Sets the activity's @InjectLayer layout, then injects it as injectFragment does. */
	public static void injectActivity(Activity activity) {
		activity.setContentView(activity.getClass().getAnnotation(InjectLayer.class).value());
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Injects the fragment's views and listeners from its root view, then calls its @InjectInit method. */
	public static void injectFragment(Object fragment, View root) {
		inject(fragment, root);
	}

	/** Calls the @InjectResume methods of the target. */
	public static void injectResume(Object target) {
		for (Class<?> c = target.getClass(); isOwn(c); c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(InjectResume.class)) {
					invoke(m, target);
				}
			}
		}
	}

	/** Fills the target's @InjectView fields from the views under root and sets their binders. */
	public static void injectViews(Object target, View root) {
		for (Class<?> c = target.getClass(); isOwn(c); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				InjectView iv = f.getAnnotation(InjectView.class);
				if (iv == null) {
					continue;
				}
				int id = iv.value() != -1 ? iv.value() : idOf(root.getContext(), f.getName());
				View view = id != 0 ? root.findViewById(id) : null;
				if (view == null) {
					continue;
				}
				f.setAccessible(true);
				try {
					f.set(target, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				for (InjectBinder binder : iv.binders()) {
					bind(target, view, binder);
				}
			}
		}
	}

	private static void inject(Object target, View root) {
		injectViews(target, root);
		for (Class<?> c = target.getClass(); isOwn(c); c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				InjectMethod im = m.getAnnotation(InjectMethod.class);
				if (im != null) {
					for (InjectListener listener : im.value()) {
						listen(target, m, root, listener);
					}
				}
			}
		}
		for (Class<?> c = target.getClass(); isOwn(c); c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(InjectInit.class)) {
					invoke(m, target);
				}
			}
		}
	}

	private static void listen(final Object target, final Method method, View root, InjectListener listener) {
		for (Class<?> kind : listener.listeners()) {
			if (kind != OnClick.class) {
				continue;
			}
			for (int id : listener.ids()) {
				View view = root.findViewById(id);
				if (view == null) {
					continue;
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						invoke(method, target, v);
					}
				});
			}
		}
	}

	private static void bind(final Object target, View view, InjectBinder binder) {
		for (Class<?> kind : binder.listeners()) {
			if (kind != OnItemClick.class) {
				continue;
			}
			final Method method = findMethod(target.getClass(), binder.method(), AdapterView.class, View.class, int.class, long.class);
			((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					invoke(method, target, parent, v, position, id);
				}
			});
		}
	}

	private static Method findMethod(Class<?> cls, String name, Class<?>... params) {
		for (Class<?> c = cls; isOwn(c); c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, params);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new RuntimeException("no method " + name + " in " + cls.getName());
	}

	// the id named like the field, 0 when there is none
	private static int idOf(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	// the app's classes, not the framework's ones they extend
	private static boolean isOwn(Class<?> c) {
		return c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java.");
	}

	private static void invoke(Method m, Object target, Object... args) {
		m.setAccessible(true);
		try {
			m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
