// Stands in for the android-pc ioc framework's @InjectListener (not served by any registry): the views (ids) and listener kind (OnClick) of an @InjectMethod.
package com.android.pc.ioc.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface InjectListener {
	int[] ids();

	Class<?>[] listeners();
}
