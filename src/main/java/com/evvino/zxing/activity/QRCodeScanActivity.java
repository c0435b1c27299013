/*
 * Scans a code from the camera preview and returns its text. The camera opens in onResume once the
 * CAMERA permission is granted, and closes in onPause. The preview needs both the camera and the
 * surface, so whichever of openCamera and surfaceCreated runs second starts it. Each preview frame
 * goes to the zxing reader, and the first frame that decodes ends the scan.
 */
package com.evvino.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.evvino.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 	扫描二维码/条形码：相机预览帧交给 zxing 解码，解出后返回 RESULT_OK，附带 "QResult" = 解码文字。
 */
public class QRCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; openCamera reads it to know whether the
	 * preview can start yet.
	 */
	private boolean hasSurface = false;
	/**
	 * Read once when the camera opens; onPreviewFrame needs it to know the layout of each raw
	 * frame.
	 */
	private int previewWidth;
	private int previewHeight;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_scan);
		SurfaceView sv_qrcode_scan = (SurfaceView) findViewById(R.id.sv_qrcode_scan);
		holder = sv_qrcode_scan.getHolder();
		holder.addCallback(this);
		findViewById(R.id.tv_qrcode_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			openCamera();
		else
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array counts as a refusal, like a denied permission: a notice shows and
		// the screen closes.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			Toast.makeText(this, "需要相机权限才能扫描", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		if (camera != null)
			return;
		try {
			// An exception (for example, the camera is in use) is turned into the same null case
			// as a device with no camera to open, and both end the screen.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.setPreviewCallback(this);
		if (hasSurface)
			startPreview();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is removed first so that no frame reaches onPreviewFrame after the
			// camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Only the luminance plane is read: with left and top 0 and the full width and height,
		// zxing uses the first width*height bytes of the frame (for example 307200 bytes for
		// 640x480) and ignores the chroma bytes after them.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
				0, 0, previewWidth, previewHeight, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			// No code was found in this frame; the next frame tries again, and the finally block
			// still resets the reader.
			return;
		} finally {
			reader.reset();
		}
		// The camera closes before the result is set, so no later frame decodes again and the
		// result is set only once.
		closeCamera();
		Intent intent = new Intent();
		intent.putExtra("QResult", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
