// Stands in for the android-pc ioc framework's Rule (not served by any registry): a check on a view, with the message
// shown when it fails.
package com.android.pc.ioc.verification;

public abstract class Rule<T> {
	private final String failureMessage;

	public Rule(String failureMessage) {
		this.failureMessage = failureMessage;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public abstract boolean isValid(T view);
}
