package com.evvino.common;

/**
 * MD5 of a string as lower-case hex, the same as Common.getMD5Str.
 */
public class MD5Utils {

	public static String getMd5Value(String sSecret) {
		return Common.getMD5Str(sSecret);
	}
}
