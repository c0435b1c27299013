// Stands in for the android-pc ioc framework's @InjectHttpErr (not served by any registry): the method a failed FastHttpHander request goes to.
package com.android.pc.ioc.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InjectHttpErr {
	// the request keys (InternetConfig.setKey) this method answers
	int[] value();
}
