// Stands in for the native codec libraries that live/code/JNIDecoder loads (x264, mp3lame, FFmpeg,
// the app's own "ebe"), which no JVM has: a Robolectric shadow that skips the loading and does plain
// work in Java, following the call sites.
// - MP3 decoding (decodeAudioBuffer) is done by JLayer.
// - Video decoding: a frame is raw pixels of the size and bit count named at startVideoDecode, rows
//   top-down, as in an uncompressed DIB (8 grey, 16 RGB565, 24 B,G,R, 32 B,G,R,x), painted into the
//   bitmap. H.264 has no served Java decoder.
// - MP3 encoding (audioEncodeBuffer) is done by jump3r (LAME in Java), with the bit rate, rate and channels
//   given to initAudioEncode; whole frames go out, as FFmpeg's MP3 encoder hands them out.
// - Video encoding passes the frame through; echo cancelling leaves the recording as it is.
package com.evvino.shadows;

import android.graphics.Bitmap;

import com.evvino.live.code.JNIDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

@Implements(value = JNIDecoder.class, isInAndroidSdk = false)
public class ShadowJNIDecoder {
	private static int lastHandle = 0;
	private static final HashMap<Integer, Integer> videoBitCounts = new HashMap<Integer, Integer>();
	private static final HashMap<Integer, Mp3Stream> audioDecoders = new HashMap<Integer, Mp3Stream>();
	private static LameEncoder mp3Encoder;
	/** the encoder's output that doesn't make a whole frame yet */
	private static final ByteArrayOutputStream mp3Pending = new ByteArrayOutputStream();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static synchronized int startVideoDecode(int width, int height, int bitCount, byte[] extraData, int extraSize) {
		videoBitCounts.put(++lastHandle, bitCount);
		return lastHandle;
	}

	@Implementation
	protected static int decodeFrame(int decoderId, byte[] frameBuffer, int frameSize, Bitmap bitmap, int width, int height) {
		Integer bitCount;
		synchronized (ShadowJNIDecoder.class) {
			bitCount = videoBitCounts.get(decoderId);
		}
		int bpp = Math.max(1, (bitCount == null ? 24 : bitCount) / 8);
		int count = Math.min(frameSize / bpp, width * height);
		int[] pixels = new int[width * height];
		for (int i = 0, p = 0; i < count; i++, p += bpp) {
			int c;
			if (bpp == 1) {
				int g = frameBuffer[p] & 0xff;
				c = (g << 16) | (g << 8) | g;
			} else if (bpp == 2) {
				int v = (frameBuffer[p] & 0xff) | ((frameBuffer[p + 1] & 0xff) << 8);
				c = ((v & 0xf800) << 8) | ((v & 0x07e0) << 5) | ((v & 0x001f) << 3);
			} else {
				c = ((frameBuffer[p + 2] & 0xff) << 16) | ((frameBuffer[p + 1] & 0xff) << 8) | (frameBuffer[p] & 0xff);
			}
			pixels[i] = 0xff000000 | c;
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return 0;
	}

	@Implementation
	protected static synchronized int stopVideoDecode(int decoderId) {
		videoBitCounts.remove(decoderId);
		return 0;
	}

	@Implementation
	protected static synchronized int startAudioDecode() {
		audioDecoders.put(++lastHandle, new Mp3Stream());
		return lastHandle;
	}

	/**
	 * Decodes the MP3 frames in bufferSrc into bufferAudio (interleaved channels) and returns the
	 * number of samples, at most index.
	 */
	@Implementation
	protected static int decodeAudioBuffer(int decodeId, byte[] bufferSrc, int bufferLen, short[] bufferAudio, int index) {
		Mp3Stream s;
		synchronized (ShadowJNIDecoder.class) {
			s = audioDecoders.get(decodeId);
		}
		return s == null ? 0 : s.decode(bufferSrc, bufferLen, bufferAudio, index);
	}

	/** Called as (outF, pcm): the PCM is encoded, and the whole MP3 frames made so far go out. */
	@Implementation
	protected static synchronized int audioEncodeBuffer(byte[] out, byte[] in) {
		byte[] mp3 = new byte[mp3Encoder.getMP3BufferSize()];
		mp3Pending.write(mp3, 0, mp3Encoder.encodeBuffer(in, 0, in.length, mp3));
		byte[] b = mp3Pending.toByteArray();
		int rate = mp3Encoder.getEffectiveSampleRate(), n = 0;
		// a constant bit rate frame: 144 (MPEG-1) or 72 (MPEG-2) bytes per kbit/s and sample rate, one more if padded
		while (n + 4 <= b.length) {
			int len = (rate >= 32000 ? 144000 : 72000) * mp3Encoder.getEffectiveBitRate() / rate + ((b[n + 2] >> 1) & 1);
			if (n + len > Math.min(b.length, out.length))
				break;
			n += len;
		}
		System.arraycopy(b, 0, out, 0, n);
		mp3Pending.reset();
		mp3Pending.write(b, n, b.length - n);
		return n;
	}

	/** Called as (codecId, b, sampleFmt, ar, ac); returns the record buffer size: one MP3 frame, 1152 16-bit samples. */
	@Implementation
	protected static synchronized int initAudioEncode(int codecId, int bitRate, int sampleFmt, int sampleRate, int channels) {
		mp3Encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false), new AudioFormat(LameEncoder.MPEG1L3,
				sampleRate, 16, channels, -1, -1, false, Collections.singletonMap(LameEncoder.P_BITRATE, (Object) (bitRate / 1000))));
		mp3Pending.reset();
		return 2304;
	}

	@Implementation
	protected static int initSpeexEchoMain(int FrameSize, int FilterLength, int sampleRate) {
		return 0;
	}

	@Implementation
	protected static int speexFunction(byte[] rec, short[] play, int frameCount) {
		return 0;
	}

	@Implementation
	protected static void closeSpeex() {
	}

	@Implementation
	protected static int initVideoEncode(int codecId, int width, int height, int bitRate, int frameRate, int gopSize, int capWidth, int capHeight, int pixFmt, String opts) {
		return 0;
	}

	/** Called as (outF, nv21Frame): the frame goes out as it is, flagged as a key frame. */
	@Implementation
	protected static int videoEncodeFrame(byte[] out, byte[] in) {
		int n = Math.min(in.length, out.length);
		System.arraycopy(in, 0, out, 0, n);
		return n | 0x08000000;
	}

	/**
	 * One decoder's MP3 stream. JLayer's decoder keeps the Bitstream it started with, so each
	 * call's bytes are appended to one input that the Bitstream reads on from.
	 */
	private static class Mp3Stream extends InputStream {
		private byte[] data = new byte[0];
		private int pos = 0;
		private Bitstream bitstream;
		private final Decoder decoder = new Decoder();

		synchronized int decode(byte[] src, int len, short[] out, int max) {
			byte[] joined = new byte[data.length - pos + len];
			System.arraycopy(data, pos, joined, 0, data.length - pos);
			System.arraycopy(src, 0, joined, data.length - pos, len);
			data = joined;
			pos = 0;
			if (bitstream == null)
				bitstream = new Bitstream(this);
			int count = 0;
			try {
				Header header;
				while ((header = bitstream.readFrame()) != null) {
					SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
					bitstream.closeFrame();
					int n = Math.min(output.getBufferLength(), max - count);
					System.arraycopy(output.getBuffer(), 0, out, count, n);
					count += n;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		public int read() {
			return pos < data.length ? data[pos++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (pos >= data.length)
				return -1;
			int n = Math.min(len, data.length - pos);
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			return n;
		}
	}
}
