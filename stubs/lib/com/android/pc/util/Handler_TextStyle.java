// Stands in for the android-pc ioc framework's Handler_TextStyle (not served by any registry): holds a text and gives
// it back as a SpannableString (used for EditText.setError).
package com.android.pc.util;

import android.text.SpannableString;

public class Handler_TextStyle {
	private String string = "";

	public void setString(String string) {
		this.string = string;
	}

	public SpannableString getSpannableString() {
		return new SpannableString(string);
	}
}
