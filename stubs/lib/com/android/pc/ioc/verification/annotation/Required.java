// Stands in for the android-pc ioc framework's @Required (not served by any registry): a view field whose text must
// not be empty when Validator.validate() runs; fields are checked by ascending order.
package com.android.pc.ioc.verification.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
	int order();

	String message();
}
