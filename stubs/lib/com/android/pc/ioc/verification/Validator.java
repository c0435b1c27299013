// Stands in for the android-pc ioc framework's Validator (not served by any registry): checks the @Required view
// fields of an object in their order and tells the listener the first one that fails, or that all passed.
package com.android.pc.ioc.verification;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.pc.ioc.verification.annotation.Required;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Validator {
	private final Object source;
	private ValidationListener validationListener;

	public interface ValidationListener {
		void onValidationSucceeded();

		void onValidationFailed(View failedView, Rule<?> failedRule);
	}

	public Validator(Object source) {
		this.source = source;
	}

	public void setValidationListener(ValidationListener validationListener) {
		this.validationListener = validationListener;
	}

	public void validate() {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = source.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(Required.class)) {
					fields.add(f);
				}
			}
		}
		Collections.sort(fields, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				return a.getAnnotation(Required.class).order() - b.getAnnotation(Required.class).order();
			}
		});
		for (Field f : fields) {
			View view;
			f.setAccessible(true);
			try {
				view = (View) f.get(source);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			Rule<View> rule = required(f.getAnnotation(Required.class).message());
			if (!rule.isValid(view)) {
				validationListener.onValidationFailed(view, rule);
				return;
			}
		}
		validationListener.onValidationSucceeded();
	}

	// fails for a view without text
	private static Rule<View> required(String message) {
		return new Rule<View>(message) {
			@Override
			public boolean isValid(View view) {
				return view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText());
			}
		};
	}
}
