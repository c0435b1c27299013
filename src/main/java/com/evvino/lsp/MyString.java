package com.evvino.lsp;

/**
 * Format("a{0}b{1}", x, y): each "{n}" becomes String.valueOf(args[n]).
 */
public class MyString {

	public static String Format(String pattern, Object... args) {
		String result = pattern;
		for (int i = 0; i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}
}
