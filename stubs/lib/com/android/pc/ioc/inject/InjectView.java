// Stands in for the android-pc ioc framework's @InjectView (not served by any registry): a view looked up by id (or by the field's name) from the layout.
package com.android.pc.ioc.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	// the view id; left out, the id of the field's name is used
	int value() default -1;

	InjectBinder[] binders() default {};
}
