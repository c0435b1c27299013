/*
 * Captures camera preview frames, optionally turns each one 180 degrees in place, and hands it
 * both to VideoAudioDecoder.putPictureData and, at a throttled rate, to the frame queue that
 * FFM_HTTP_Client reads. The preview size is picked by scoring the camera's supported sizes
 * against the encode size, and every camera reconfiguration ends by re-initialising the native
 * video encoder with both sizes. The internal handler waits for the client's header-loaded
 * message, then applies the server's frame rate and size and starts the audio recorder, which
 * writes into the same frame queue. The constructor opens the camera before connecting, so the
 * client starts with the real capture size and format.
 */
package com.evvino.live.code;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.evvino.live.socket.FFM_HTTP_Client;

import java.io.IOException;
import java.util.List;

/** 摄像头部分，选用与编码尺寸最接近的预览分辨率 */

public class CameraCapture {
	
	/**
	 * Fallbacks used whenever the camera is missing or a server value is absent, non-numeric or
	 * not positive.
	 */
	private static final int DEFAULT_CODE_WIDTH = 320;
	private static final int DEFAULT_CODE_HEIGHT = 240;
	private static final int DEFAULT_FRAME_RATE = 10;
	
	/**
	 * Ids handed to the native encoders; av_pix_fmt takes one of the three pixel-format ids
	 * according to the camera's preview format.
	 */
	private static int    AV_CODEC_ID_H264        =  28;
	private static int    AV_SAMPLE_FMT_S16P      =   6;
	private static int    AV_CODEC_ID_MP3         =  86017;
	private static int    AV_PIX_FMT_YUV420P      =  0;
	private static int    AV_PIX_FMT_NV21         =  26;
	private static int    AV_PIX_FMT_NV16         =  112;
	
	private int codecId = AV_CODEC_ID_H264;
	private int              bitRate = 8000;
	private int              gopSize = 10;
	/**
	 * Size the camera actually delivers, which can differ from codeWidth/codeHeight; the rotation
	 * code uses it as the frame layout and the encoder gets it as the source size.
	 */
	private int 			 capWidth;
	private int 			 capHeight;
	
	private int              av_pix_fmt = AV_PIX_FMT_NV21;
	private int 			 videoStreamIndex = 0;
	private int              codeWidth  = DEFAULT_CODE_WIDTH;
	private int              codeHeight = DEFAULT_CODE_HEIGHT;
	private int              frameRate  = DEFAULT_FRAME_RATE;
	private String 			 opts = "preset=fast,crf=30,tune=zerolatency";

	/** 音频部分 */
	private int 			 audioFrameLen = 0;
	private AudioRecordThread recordThread;
	private int audioStreamIndex;
	
	/** 摄像头显示 */
	private Camera           camera;
	private SurfaceView      sv;
	private SurfaceHolder    sh;
	/**
	 * Starts at -1 so the first switchCamera() opens camera 0.
	 */
	private int              curCameraIndex;
	
	private boolean needRotate = false;
	/** 视频帧队列 */
	private FrameQuery<byte[]> query;
	
	/** FLV流队列 */
	private FrameQuery<byte[]> query_line;

	/** 流管理对象 */
	private FFM_HTTP_Client    ffm_http_client;
	private String             ffmUrl;
	
	/** 上下文对象 */
	private Context            context;
	private Handler            activityHandler;

	/**
	 * Order matters: capture size is set to the defaults first so it is valid even if the camera
	 * fails to open, and lastFrameCount starts at 1 because checkFrameTime multiplies by it.
	 */
	public CameraCapture(Context context, String url, SurfaceView sv, Handler mHandler) {
		Log.i("CameraCapture", "url=" + url);
		this.activityHandler = mHandler;
		this.context = context;
		this.sv = sv;
		
		query = new FrameQuery<byte[]>(20);
		query_line = new FrameQuery<byte[]>(-1);
		this.ffm_http_client = null;
		this.camera = null;
		this.curCameraIndex = -1;
		
		this.codeWidth  = DEFAULT_CODE_WIDTH;
		this.codeHeight = DEFAULT_CODE_HEIGHT;
		this.setCapSizeFmt(codeWidth, codeHeight, AV_PIX_FMT_NV21);
		
		this.frameRate  = DEFAULT_FRAME_RATE;
		this.lastFrameTime = 0;
		this.lastFrameCount = 1;
		
		// The camera is opened before the client exists, so the capture size it reports comes from
		// the chosen preview size, not only the defaults.
		this.switchCamera();
		if (url != null) {
			this.connectToFfmServer(url);
		}
	}
	
	/**
	 * setVideoSize already reconfigures the camera and initialises the encoder with the old codec
	 * id and bit rate; the final initVideoEncoder call repeats this with the values read from the
	 * stream.
	 */
	public void setVideoInfo(FFMHeaderDecode.FFMStream stream) {
		setTimeBase(stream.getValue("time_base"));
		setVideoSize(stream.getValue("video_size"));
		setGopSize(stream.getValue("g"));
		this.opts = stream.getPriv();
		this.videoStreamIndex = stream.getStreamIndex(); //编码器的索引号即为流号
		
		this.codecId = stream.getCodecId();
		this.bitRate = stream.getBitRate();
		initVideoEncoder();
	}
	
	private void initVideoEncoder() {
		/** 初始化编码器 */
		JNIDecoder.initVideoEncode(codecId, codeWidth, codeHeight, bitRate, frameRate, gopSize, capWidth, capHeight, av_pix_fmt, opts);
	}
	
	/**
	 * A null, non-numeric or non-positive value gives 10; for example "25" gives 25 and "0" gives
	 * 10.
	 */
	public void setGopSize(String g) {
		if (g == null) {
			this.gopSize = 10;
		} else {
			try {
				this.gopSize = Integer.valueOf(g);
				if (this.gopSize <= 0) {
					this.gopSize = 10;
				} 
			} catch (Exception e) {
				this.gopSize = 10;
			}
		}
	}
	
	/**
	 * Only a "1/N" form is accepted: "1/15" takes substring "15" and sets 15 fps, while "1/0",
	 * "1001/30000" or null fall back to 10.
	 */
	public void setTimeBase(String timeBase) {
		if (timeBase != null && timeBase.startsWith("1/")) {
			try {
				int fr = Integer.valueOf(timeBase.substring(2));
				if (fr > 0) {
					setFrameRate(fr);
					return;
				}
				
			} catch 	(Exception e) {
				
			}
		}
		setFrameRate(DEFAULT_FRAME_RATE );
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public int getCodeWidth() {
		return codeWidth;
	}

	public int getCodeHeight() {
		return codeHeight;
	}

	/**
	 * "640x480" sets 640x480; a null or non-numeric part resets to 320x240, but a string without
	 * "x" or with a zero side such as "0x480" leaves the size unchanged.
	 */
	public void setVideoSize(String videoSize) {
		if (videoSize == null) {
			setVideoSize(DEFAULT_CODE_WIDTH, DEFAULT_CODE_HEIGHT);
			return;
		}
		String[] xy = videoSize.split("x");
		if (xy.length >= 2) {
			try {
				int w = Integer.valueOf(xy[0]);
				int h = Integer.valueOf(xy[1]);
				if (w > 0 && h > 0) {
					setVideoSize(w, h);
				}
			} catch (Exception e) {
				setVideoSize(DEFAULT_CODE_WIDTH, DEFAULT_CODE_HEIGHT);
			}
		}
	}
	
	public void setVideoSize(int w, int h) {
		codeWidth = w;
		codeHeight = h;
		setCameraParameters();
	}

	public void switchCamera() {
		switchCamera(curCameraIndex + 1);
	}
	
	/**
	 * conf comes from FFMHeaderDecode.getAudioConfig as bit rate, sample rate, channels, frame
	 * size; any zero shows a toast and records nothing. The old recorder is stopped first so only
	 * one thread writes to the shared queue, and a negative frame length from the encoder means no
	 * thread is started.
	 */
	private void openRecord(int[] conf) {
		if (conf != null) {
			if (conf[0] == 0 || conf[1] == 0 || conf[2] == 0 || conf[3] == 0) {
				Toast.makeText(this.context, "服务器参数错误", Toast.LENGTH_SHORT).show();
				return;
			}
			
			/** 初始化音频帧数据 */
			this.closeRecord();
			this.audioFrameLen = JNIDecoder.initAudioEncode(AV_CODEC_ID_MP3, 
							conf[0], AV_SAMPLE_FMT_S16P, conf[1], conf[2]);
			if (this.audioFrameLen >= 0) {
				recordThread = new AudioRecordThread(AV_CODEC_ID_MP3, 
						conf[0], AV_SAMPLE_FMT_S16P, conf[1], conf[2], this.audioFrameLen, 
						this.query, this.mHandler);
				recordThread.start();
			}
		}
	}
	public void closeRecord() {
		if (this.recordThread != null) {
			this.recordThread.stopThread();
			this.recordThread = null;
		}
	}
	public void toggleSpeex(){
		recordThread.toggleSpeex();
		
	}
	public boolean getSpeex(){
		return recordThread.getSpeex();
		
	}
	/**
	 * The surface and preview callback are detached before release so no frame arrives for a
	 * released camera.
	 */
	public void releaseCamera() {
		if(camera != null) {
			camera.stopPreview();
			try {
				camera.setPreviewDisplay(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	public void setRotate(boolean need){
		this.needRotate = need;
	}
	/**
	 * The index wraps: with two cameras, moving on from index 1 asks for 2, which becomes 0; a
	 * negative index also becomes 0. A failure is only logged, and camera may be left null.
	 */
	private void switchCamera(int index) {
		releaseCamera();
		
		
		this.curCameraIndex = index;
		if (curCameraIndex >= Camera.getNumberOfCameras()) {
			curCameraIndex = 0;
		}
		if (curCameraIndex < 0) {
			curCameraIndex = 0;
		}
		
		try {
			
			camera = Camera.open(curCameraIndex);
			setCameraParameters();
			sh = sv.getHolder();
			sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			camera.setPreviewDisplay(sh);
			camera.startPreview();
			
		} catch (Exception e) {
			Log.e("CameraCapture", "open camera failed", e);
		}
	}

	/**
	 * The client only receives the new size when connected; connectToFfmServer sends the current
	 * values when it creates one.
	 */
	private void setCapSizeFmt(int width, int height, int pixFormat) {
		this.capWidth = width;
		this.capHeight = height;
		if (this.ffm_http_client != null) {
			this.ffm_http_client.setCapSizeFmt(width, height, pixFormat);
		}
	}
	
	/**
	 * Without a camera only the default size is recorded and the encoder is not touched. The
	 * format is mapped first because setCapSizeFmt sends av_pix_fmt, and preview is stopped around
	 * setParameters because the preview size cannot change while preview runs.
	 */
	private void setCameraParameters() {
		if (camera == null) {
			setCapSizeFmt(DEFAULT_CODE_WIDTH, DEFAULT_CODE_HEIGHT, AV_PIX_FMT_NV21);
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		
		/** 图片存在格式 */
		previewFormatChanged(parameters.getPreviewFormat());
		
		/** 选用合适的分辨率 */
		Camera.Size size = chooseBestSize(parameters.getSupportedPreviewSizes());
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
			setCapSizeFmt(size.width, size.height, av_pix_fmt);
		}
		
		// Auto focus is set only when the camera lists it as supported.
		List<String> focusModes = parameters.getSupportedFocusModes();
		for(String s:focusModes){
			if(s.equals(Camera.Parameters.FOCUS_MODE_AUTO)){
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);	
				break;
			}
		}

		camera.stopPreview();
		camera.setParameters(parameters);
		camera.setPreviewCallback(pictureCallBack);
		camera.startPreview();
		
		initVideoEncoder();
	}
	
	/**
	 * An exact match scores 100; otherwise up to 60: 30 if strictly larger on both sides, 10 if
	 * under twice the encode size on both, 20 if the aspect ratio matches. For 320x240: 640x480
	 * scores 30+0+20=50, 352x288 scores 30+10=40, 176x144 scores 10.
	 */
	private int getSizeScore(Camera.Size size)
	{
		int score;
		if(size.width == codeWidth && size.height == codeHeight)
			score = 100;
		else
		{
			score =0;
			if(size.width > codeWidth && size.height > codeHeight)
				score += 30;
			if(size.width < codeWidth * 2 && size.height < codeHeight * 2)
				score += 10;
			if(size.width * codeHeight == codeWidth * size.height)   //分辨率适宜
				score += 20;
		}
		return score;
	}
	
	/**
	 * The score starts at -1 so the first size always wins over nothing; ties keep the earlier
	 * size because the test is strict. An empty list gives null.
	 */
	private Camera.Size chooseBestSize(List<Camera.Size> sizes) {
		int score = -1;
		Camera.Size result = null;
		for (Camera.Size size : sizes) {
			
			if(getSizeScore(size) > score) {
				result = size;
				score= getSizeScore(size);
			}
		}
		return result;
	}
	
	//格式表见API  ImageFormat
	private void previewFormatChanged(int previewFormat) {
		switch (previewFormat) {
        case ImageFormat.NV16:
            av_pix_fmt =  AV_PIX_FMT_NV16;
        	break;

        case ImageFormat.NV21: 
        	av_pix_fmt =  AV_PIX_FMT_NV21;
            break;

        case ImageFormat.YUV_420_888: 
            av_pix_fmt =  AV_PIX_FMT_NV21;
            break;

        case ImageFormat.YV12:
            av_pix_fmt =  AV_PIX_FMT_YUV420P;
            break;

        default: //FORMAT_NV21
            av_pix_fmt =  AV_PIX_FMT_NV21;
            break;
		}

	}
	
	/**
	 * Reconnecting to the same URL is a no-op. Otherwise queued frames are cleared so none reach
	 * the new server, the old client is disconnected, and the new one shares mHandler and both
	 * queues.
	 */
	public void connectToFfmServer(String url) {
		if (ffm_http_client != null && 
				ffmUrl != null && 
				ffmUrl.equals(url)) {
			return;
		}
		this.query.clearQ();
		this.disconnectFromFfmServer();
		this.ffmUrl = url;
		this.ffm_http_client = new FFM_HTTP_Client(context, this.ffmUrl, this.mHandler, query, query_line);
		this.ffm_http_client.setCapSizeFmt(capWidth, capHeight, av_pix_fmt);
		Log.i("av_pix_fmt","data:" + av_pix_fmt);
	}
	
	public void disconnectFromFfmServer() {
		if (this.ffm_http_client != null) {
			this.ffm_http_client.disconnect();
			this.ffm_http_client = null;
		}
	}
	public void autoFocus(){
		if(this.camera != null){
			camera.cancelAutoFocus();
			//自动对焦
			camera.autoFocus(null);
		}
	}
	/** 帧到来 */
	private Camera.PreviewCallback pictureCallBack = new Camera.PreviewCallback() {
		
		// The layout assumed is a Y plane of capWidth*capHeight bytes followed by capHeight/2 rows
		// of interleaved chroma, each capWidth bytes wide. Both planes are flipped top to bottom
		// and then each row is reversed. The camera's own buffer is changed in place and sent on.
		public void onPreviewFrame(byte[] frame, Camera camera) {
			//按采集尺寸将画面上下翻转并逐行左右镜像，即旋转180度
			if(needRotate) {
				int h = capHeight;
				int w = capWidth;
				byte[] temp1 = new byte[w];
				byte[] temp2 = new byte[w];
				for(int i = 0;i < h / 2; i++) {
					System.arraycopy(frame, i * w, temp1, 0, temp1.length);
					System.arraycopy(frame, (h-1-i) * w, temp2, 0, temp1.length);
					System.arraycopy(temp2, 0, frame, i * w, temp1.length);
					System.arraycopy(temp1, 0, frame, (h-1-i) * w, temp1.length);
				}
				byte[] lineY = new byte[w];
				for(int j = 0; j < h; j++) {
					System.arraycopy(frame, j * w, lineY, 0, lineY.length);
					handleYDataRotate(lineY);
					System.arraycopy(lineY, 0, frame, j * w, lineY.length);
				}
				byte[] lineUV = new byte[w];
				// Only h/4 swaps are needed because the chroma area has h/2 rows.
				for(int k = 0; k < h/4; k++) {
					System.arraycopy(frame, w*h + k* w, temp1, 0, temp1.length);
					System.arraycopy(frame, w*h + (h/2-1-k) * w , temp2, 0, temp1.length);
					System.arraycopy(temp2, 0, frame, w* h + k * w, temp1.length);
					System.arraycopy(temp1, 0, frame, w* h + (h/2-1-k) * w, temp1.length);
				}
				for(int l = 0; l < h/2; l++) {
					System.arraycopy(frame,w*h+ l * w, lineUV, 0, lineUV.length);
					handleUVDataRotate(lineUV);
					System.arraycopy(lineUV, 0, frame, w*h + l * w, lineUV.length);
				}
			}
			
			// Every frame goes to the decoder side, but only frames passed by checkFrameTime enter
			// the send queue.
			VideoAudioDecoder.putPictureData(-1, frame, capWidth, capHeight);
			if (checkFrameTime()) {
				query.addQ(frame, 6);
			}
		}
		
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds CameraCapture, so
	 * these steps run there. The dB level is copied into a fresh Message because a received
	 * message cannot be sent on again while it is being handled.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
			case FFM_HTTP_Client.FFM_HEADER_LOADED:
				FFMHeaderDecode headerDecode = ffm_http_client.getFfmHeader();
				if (headerDecode != null) {
					setFrameRate(headerDecode.getFrameRate());
					setVideoSize(headerDecode.getWidth(), headerDecode.getHeight());
					openRecord(headerDecode.getAudioConfig());
				}
				break;
			case AudioRecordThread.Audio_Record_DB_Level:
				Message toActivity = new Message();
				toActivity.what = AudioRecordThread.Audio_Record_DB_Level;
				toActivity.setData(msg.getData());
				activityHandler.sendMessage(toActivity);
				break;
			default:
				break;
			}
		}
	};
	
	private int lastFrameCount;
	private long lastFrameTime;
	/**
	 * Lets frame number lastFrameCount through once elapsed*frameRate reaches lastFrameCount*1000
	 * ms. At 10 fps with count 1, a frame 50 ms after the window start gives 500 < 1000 and is
	 * dropped; one at 100 ms gives 1000, is kept and count becomes 2. A gap over twice the
	 * expected time restarts the window, as does the first call with lastFrameTime 0. At count 20
	 * both the count and the window are halved so the average rate is kept; the start is averaged
	 * as two halves to avoid overflow.
	 */
	private boolean checkFrameTime() {
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastFrameTime) * frameRate > lastFrameCount * 2000) {
			/** 间隔已超过应有时长的两倍，重置计数器 */
			lastFrameTime = currentTime;
			lastFrameCount = 1;
			
		} else if ((currentTime - lastFrameTime) * frameRate< lastFrameCount * 1000) {
			return false;
		} else {
			lastFrameCount ++;
			if (lastFrameCount >= 20) {
				lastFrameCount /= 2;
				lastFrameTime = currentTime / 2 + lastFrameTime / 2;
			}
			
		}
		
		return true;
	}
	
	/**
	 * Reverses a chroma row while keeping each two-byte pair in order: even i swaps with
	 * length-2-i, odd i with length-i. For [V0,U0,V1,U1]: i=0 swaps 0 and 2, i=1 swaps 1 and 3,
	 * giving [V1,U1,V0,U0].
	 */
	private void handleUVDataRotate(byte[] data){
		for(int i = 0; i < data.length/2; i ++) {
			byte temp = data[i];
			if(i % 2 == 0) {
				data[i] = data[data.length - 1 - i - 1];
				data[data.length - 1 - i - 1] = temp;
			}else {
				data[i] = data[data.length - 1 - i + 1];
				data[data.length - 1 - i + 1] = temp;
			}
		}
	}
	
	private void handleYDataRotate(byte[] data) {
		for(int i = 0; i < data.length/2; i ++) {
			byte temp = data[i];
			data[i] = data[data.length - 1 - i];
			data[data.length  - 1 - i] = temp;
		}
	}
	public int getVideoStreamIndex() {
		return this.videoStreamIndex;
	}

	public int getAudioStreamIndex() {
		return this.audioStreamIndex;
	}
	
	public FFM_HTTP_Client getFfm_http_client() {
		return ffm_http_client;
	}
	
	public  FrameQuery<byte[]> getLineQuery() {
		return query_line;
	}
	
	/**
	 * The camera is released first so no more frames are queued while the recorder and client shut
	 * down.
	 */
	public void close() {
		this.releaseCamera();
		this.closeRecord();
		this.disconnectFromFfmServer();
	}
}
