package com.evvino.live.code;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Decoding for the live class, kept per stream id: 1 the teacher, 2 and 3 the students, 5 the board
 * video, -1 the own camera preview. Video frames are decoded by the native decoder into bitmaps that
 * the Video_Playback_View slots draw; audio frames of each stream are played by an Audio_PlayBack,
 * whose played samples go to trackQuery as the echo reference of the recorder.
 */
public class VideoAudioDecoder {
	public static AudioTrackQuery trackQuery = new AudioTrackQuery();

	private static final HashMap<Long, VideoDecoder> videoDecoders = new HashMap<Long, VideoDecoder>();
	private static final HashMap<Integer, Audio_PlayBack> audioPlayers = new HashMap<Integer, Audio_PlayBack>();
	// The student level is read right after a student's frame, so the last student player gives it.
	private static Audio_PlayBack lastStudentPlayer;

	/**
	 * One video packet: u16 totalSize, u8 CompFormatLength, u16 CompBytesUsed, the format (a
	 * BITMAPINFOHEADER and the codec's extradata) and one compressed frame, parsed by DecodeBuffer.
	 * A packet without a format takes the default size, if one is given.
	 */
	public static class VideoBoardHead {
		private byte[] data;
		private DecodeBuffer packet;
		private int width;
		private int height;

		public VideoBoardHead(byte[] buf, int off, int size) {
			this(buf, off, size, 0, 0);
		}

		public VideoBoardHead(byte[] buf, int off, int size, int defW, int defH) {
			data = new byte[size];
			System.arraycopy(buf, off, data, 0, size);
			packet = new DecodeBuffer(data, 0);
			packet.getFormatInfo();
			width = packet.getWidth();
			height = packet.getHeight();
			if (width <= 0 || height <= 0) {
				width = defW;
				height = defH;
			}
			if (packet.getTotalSize() == 0 || packet.getCompBytesUsed() <= 0)
				data = null;
		}

		/**
		 * The whole packet, or null when it holds no frame.
		 */
		public byte[] getData() {
			return data;
		}
	}

	/**
	 * The pictures of one id, a ring of three as in JNIDecoder, so the one shown is not the one
	 * being written.
	 */
	private static class VideoDecoder {
		private static final int PictureBuffer_Count = 3;
		boolean started = false;
		int handle;
		int width;
		int height;
		Bitmap[] pictures = new Bitmap[PictureBuffer_Count];
		int current = 0;
		volatile Bitmap picture;

		Bitmap nextPicture(int w, int h) {
			if (pictures[0] == null || w != width || h != height) {
				width = w;
				height = h;
				for (int i = 0; i < PictureBuffer_Count; i++)
					pictures[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			current = (current + 1) % PictureBuffer_Count;
			return pictures[current];
		}
	}

	private static VideoDecoder videoDecoder(long id) {
		synchronized (videoDecoders) {
			VideoDecoder d = videoDecoders.get(id);
			if (d == null) {
				d = new VideoDecoder();
				videoDecoders.put(id, d);
			}
			return d;
		}
	}

	/**
	 * The decoder is started on the first frame that gives a size, and again when the size changes.
	 */
	public static void decodeVideoFrame(long id, VideoBoardHead frame) {
		if (frame.getData() == null)
			return;
		VideoDecoder d = videoDecoder(id);
		synchronized (d) {
			DecodeBuffer packet = frame.packet;
			if (frame.width > 0 && (!d.started || frame.width != d.width || frame.height != d.height)) {
				if (d.started)
					JNIDecoder.stopVideoDecode(d.handle);
				d.handle = JNIDecoder.startVideoDecode(frame.width, frame.height, packet.getBitCount(),
						packet.getExtradata(), packet.getExtradataSize());
				d.started = true;
			}
			if (!d.started)
				return;
			Bitmap bitmap = d.nextPicture(frame.width > 0 ? frame.width : d.width, frame.height > 0 ? frame.height : d.height);
			JNIDecoder.decodeFrame(d.handle, packet.getCodeData(), packet.getCompBytesUsed(), bitmap, d.width, d.height);
			d.picture = bitmap;
		}
	}

	/**
	 * The own camera preview: an NV21 frame of w x h.
	 */
	public static void putPictureData(long id, byte[] nv21, int w, int h) {
		VideoDecoder d = videoDecoder(id);
		synchronized (d) {
			int[] argb = new int[w * h];
			for (int j = 0; j < h; j++) {
				int uv = w * h + (j >> 1) * w;
				for (int i = 0; i < w; i++) {
					int y = (nv21[j * w + i] & 0xff) - 16;
					int v = (nv21[uv + (i & ~1)] & 0xff) - 128;
					int u = (nv21[uv + (i & ~1) + 1] & 0xff) - 128;
					if (y < 0)
						y = 0;
					int r = clamp(1192 * y + 1634 * v);
					int g = clamp(1192 * y - 833 * v - 400 * u);
					int b = clamp(1192 * y + 2066 * u);
					argb[j * w + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
				}
			}
			Bitmap bitmap = d.nextPicture(w, h);
			bitmap.setPixels(argb, 0, w, 0, 0, w, h);
			d.picture = bitmap;
		}
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 262143 ? 262143 : c);
	}

	public static Bitmap findCoderBitmap(long id) {
		VideoDecoder d;
		synchronized (videoDecoders) {
			d = videoDecoders.get(id);
		}
		return d == null ? null : d.picture;
	}

	/**
	 * flags is the FLV audio tag byte: channels and sample rate of the stream's player.
	 */
	public static void decodAudioFrame(int id, byte[] data, int flags) {
		Audio_PlayBack p;
		synchronized (audioPlayers) {
			p = audioPlayers.get(id);
			if (p == null) {
				p = new Audio_PlayBack(trackQuery, id);
				p.audioDecodeHandle = JNIDecoder.startAudioDecode();
				p.start(flags);
				audioPlayers.put(id, p);
			}
			if (id != 1)
				lastStudentPlayer = p;
		}
		p.AddQ(data);
	}

	public static double getDb_T() {
		synchronized (audioPlayers) {
			Audio_PlayBack p = audioPlayers.get(1);
			return p == null ? 0 : p.getDb_T();
		}
	}

	public static double getDb_S() {
		synchronized (audioPlayers) {
			return lastStudentPlayer == null ? 0 : lastStudentPlayer.getDb_S();
		}
	}

	public static void closeDecode(int id) {
		Audio_PlayBack p;
		synchronized (audioPlayers) {
			p = audioPlayers.remove(id);
			if (p == lastStudentPlayer)
				lastStudentPlayer = null;
		}
		if (p != null) {
			p.Stop();
			p.clearQ();
			// A null frame wakes the decode thread waiting for frames, so it ends and releases its
			// AudioTrack.
			p.AddQ(null);
		}
		VideoDecoder d;
		synchronized (videoDecoders) {
			d = videoDecoders.remove((long) id);
		}
		if (d != null) {
			synchronized (d) {
				if (d.started)
					JNIDecoder.stopVideoDecode(d.handle);
				d.picture = null;
			}
		}
	}
}
