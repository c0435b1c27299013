package com.evvino.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.evvino.lsp.Http_Download_Thread;
import com.evvino.lsp.LSP_Bok_List_Activity;

import java.io.File;
import java.util.HashMap;

/**
 * Opens a book and downloads its catalogue (list) file for the host screen. The host's handler
 * gets 1001 when a download starts, 1000 with the book map when it is done (the host then calls
 * OnBookDetail), and 1002 when it failed or was stopped.
 */
public class Book {
	private Context mContext;
	private Handler mHostHandler;
	private Http_Download_Thread mThread;
	private HashMap<String, String> mMap;

	public Book(Context context, Handler hostHandler) {
		mContext = context;
		mHostHandler = hostHandler;
	}

	/** Opens the book page; it reads the map (ID, Name, Picture, Author, Grade, Style) from "data". */
	public void OnBookDetail(HashMap<String, String> map) {
		Intent intent = new Intent(mContext, LSP_Bok_List_Activity.class);
		intent.putExtra("data", map);
		mContext.startActivity(intent);
	}

	/** Downloads map "download" to map "save" (a file in the app's files folder). */
	public void StartDownload(HashMap<String, String> map) {
		mMap = map;
		mHostHandler.sendEmptyMessage(1001);
		mThread = new Http_Download_Thread(mContext, map.get("download"),
				new File(map.get("save")).getName(), mHandler, 0);
		mThread.start();
	}

	public void StopDownload() {
		if (mThread != null) {
			mThread.StopThread();
			mThread = null;
		}
		mHostHandler.sendEmptyMessage(1002);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mThread == null)
				return;
			switch (msg.what) {
			case Http_Download_Thread.HTTP_DOWNLOAD_INFO_OK: {
				mThread = null;
				Message m = new Message();
				m.what = 1000;
				m.obj = mMap;
				mHostHandler.sendMessage(m);
			} break;
			case Http_Download_Thread.HTTP_DOWNLOAD_INFO_NETERR: {
				mThread = null;
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				mHostHandler.sendEmptyMessage(1002);
			} break;
			}
		}
	};
}
