// Stands in for the android-pc ioc framework's @InjectBinder (not served by any registry): a listener (OnItemClick) set on an @InjectView view, calling the named method.
package com.android.pc.ioc.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface InjectBinder {
	Class<?>[] listeners();

	String method();
}
