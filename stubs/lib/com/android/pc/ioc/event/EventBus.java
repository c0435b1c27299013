// Stands in for the android-pc ioc framework's EventBus (not served by any registry): posted events go, on the main
// thread and later than post(), to the public onEventMainThread(event) methods of the registered objects.
package com.android.pc.ioc.event;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
	private static final EventBus defaultBus = new EventBus();
	private final List<Object> subscribers = new ArrayList<Object>();

	public static EventBus getDefault() {
		return defaultBus;
	}

	public synchronized void register(Object subscriber) {
		if (indexOf(subscriber) < 0) {
			subscribers.add(subscriber);
		}
	}

	public synchronized void unregister(Object subscriber) {
		int i = indexOf(subscriber);
		if (i >= 0) {
			subscribers.remove(i);
		}
	}

	/** Hands the event to the subscribers' onEventMainThread methods on the main thread, from any thread. */
	public void post(final Object event) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver(event);
			}
		});
	}

	private void deliver(Object event) {
		Object[] snapshot;
		synchronized (this) {
			snapshot = subscribers.toArray();
		}
		for (Object subscriber : snapshot) {
			// one handled before may have unregistered it
			synchronized (this) {
				if (indexOf(subscriber) < 0) {
					continue;
				}
			}
			for (Method m : subscriber.getClass().getMethods()) {
				if (m.getName().equals("onEventMainThread") && m.getParameterTypes().length == 1
						&& m.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
					try {
						m.setAccessible(true);
						m.invoke(subscriber, event);
					} catch (InvocationTargetException e) {
						Log.e("EventBus", "onEventMainThread of " + subscriber.getClass().getName() + " failed", e.getCause());
					} catch (IllegalAccessException e) {
						Log.e("EventBus", "onEventMainThread of " + subscriber.getClass().getName() + " failed", e);
					}
				}
			}
		}
	}

	private int indexOf(Object subscriber) {
		for (int i = 0; i < subscribers.size(); i++) {
			if (subscribers.get(i) == subscriber) {
				return i;
			}
		}
		return -1;
	}
}
