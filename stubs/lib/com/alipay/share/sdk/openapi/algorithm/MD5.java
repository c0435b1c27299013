// Stands in for the Alipay share SDK's MD5 helper (not served by any registry).
package com.alipay.share.sdk.openapi.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {
	private MD5() {
	}

	/** The MD5 of the bytes as 32 lower-case hex digits. */
	public static String getMessageDigest(byte[] buffer) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(buffer)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
