/*
 * Stateless static helpers that the screens call directly, sharing no state. getImage fetches the
 * captcha and pulls the JSESSIONID out of the response headers; readStream then turns the open
 * stream into bytes and closes it, so the two are meant to be called in that order. The other
 * helpers stand alone: MD5 hex, a mobile-number check, full-width to half-width text, view
 * snapshots, network checks, dp-to-pixel conversion and bitmap scaling.
 */
package com.evvino.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Static helpers shared by the screens.
 */
public class Common {

	/**
	 * GETs an image (the captcha). "stream" holds the body, "session" the JSESSIONID the server set
	 * with Set-Cookie ("" when it set none).
	 */
	public static HashMap<String, Object> getImage(String path) throws Exception {
		// openConnection does not connect yet; the first getHeaderFieldKey call sends the request,
		// so the timeout must be set before the loop.
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		String session = "";
		// Index 0 is the status line, whose key is null, so the loop starts at 1 and ends at the
		// first missing header; if several cookies are named JSESSIONID, the last one wins.
		for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
			if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				for (HttpCookie cookie : HttpCookie.parse(conn.getHeaderField(i))) {
					if (cookie.getName().equals("JSESSIONID"))
						session = cookie.getValue();
				}
			}
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("session", session);
		// The stream is returned still open; the caller must read and close it, which readStream
		// does.
		map.put("stream", conn.getInputStream());
		return map;
	}

	public static byte[] readStream(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			// Only len bytes are written each time, because the rest of the buffer can still hold
			// bytes from an earlier read.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The input is closed even when a read throws, which releases the connection stream
			// from getImage.
			in.close();
		}
		return out.toByteArray();
	}

	/** A mainland mobile number: 11 digits starting with 13..19. */
	public static boolean isMobileNO(String mobiles) {
		// Example: "13812345678" matches, while "12812345678" fails on its second digit; a null
		// argument throws NullPointerException.
		return mobiles.matches("^1[3-9]\\d{9}$");
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff lifts negative bytes, e.g. (byte)0xAB = -85 becomes 171 and prints
				// "ab"; %02x pads 5 to "05", so the 16-byte digest always gives 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Full-width characters to half-width (the ideographic space to a space). */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
			} else if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/** A copy of the view's drawing cache. */
	public static Bitmap loadBitmapFromViewBySystem(View v) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		// The cache is copied before it is disabled, because disabling it discards the cached
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		return bitmap;
	}

	public static boolean checkNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so null means offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the type is tested here, not whether the Wi-Fi link is connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3dp at density 1.5 is 4.5 +
		// 0.5 = 5.0, which gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static Bitmap scaleBitmap(Bitmap origin, float ratio) {
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		// The same ratio on both axes keeps the aspect, e.g. 200x100 at 0.5 becomes 100x50;
		// filtering smooths the result, and origin is left as it was.
		return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
	}
}
