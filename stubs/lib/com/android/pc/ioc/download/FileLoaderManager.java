// Stands in for the android-pc ioc framework's FileLoaderManager (not served by any registry): downloads a file in
// the background and posts its FileResultEntity states through EventBus.
package com.android.pc.ioc.download;

import android.util.Log;

import com.android.pc.ioc.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileLoaderManager {
	private static final String TAG = "FileLoaderManager";
	private static final int TIMEOUT = 20000;
	private static final int STATUS_LOADING = 0;
	private static final int STATUS_START = 1;
	private static final int STATUS_FAIL = 2;
	private static final int STATUS_SUCCESS = 3;

	/**
	 * Fetches url to savePath. The file is written beside it under a temporary name and only renamed to savePath
	 * once complete, so savePath exists exactly when the download succeeded.
	 */
	public static void download(final String url, final String savePath) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				post(STATUS_START, 0);
				File tmp = new File(savePath + ".tmp");
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					int code = conn.getResponseCode();
					if (code < 200 || code >= 300) {
						throw new IOException(url + " -> " + code);
					}
					long total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp);
					try {
						byte[] buf = new byte[8192];
						long done = 0;
						int percent = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							if (total > 0 && (int) (done * 100 / total) != percent) {
								percent = (int) (done * 100 / total);
								post(STATUS_LOADING, percent);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					if (!tmp.renameTo(new File(savePath))) {
						throw new IOException("cannot move " + tmp + " to " + savePath);
					}
					post(STATUS_SUCCESS, 100);
				} catch (Exception e) {
					Log.w(TAG, url, e);
					tmp.delete();
					post(STATUS_FAIL, 0);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	// EventBus delivers on the main thread, after the caller of download() has returned
	private static void post(int status, int progress) {
		EventBus.getDefault().post(new FileResultEntity(status, progress));
	}
}
