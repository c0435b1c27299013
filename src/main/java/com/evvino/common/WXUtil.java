package com.evvino.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for WeChat messages.
 */
public class WXUtil {

	/**
	 * The bitmap as JPEG bytes of at most maxSize bytes (WeChat's thumbnail limit): the quality is
	 * lowered in steps of 10 down to 10, then the picture is halved until it fits.
	 */
	public static byte[] bitmap2Bytes(Bitmap bitmap, int maxSize) {
		Bitmap bmp = bitmap;
		int quality = 100;
		byte[] result = compress(bmp, quality);
		while (result.length > maxSize && (quality > 10 || bmp.getWidth() > 1 || bmp.getHeight() > 1)) {
			if (quality > 10) {
				quality -= 10;
			} else {
				bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() / 2),
						Math.max(1, bmp.getHeight() / 2), true);
			}
			result = compress(bmp, quality);
		}
		return result;
	}

	private static byte[] compress(Bitmap bmp, int quality) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
		return output.toByteArray();
	}
}
