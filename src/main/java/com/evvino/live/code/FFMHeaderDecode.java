/*
 * Parses a stream header: a 16-byte tag, then chunks of a signed network-int sign and size. A MAIN
 * chunk sizes the stream array, each COMM chunk starts a new FFMStream, and the config chunks that
 * follow fill that stream's key-value map. After parsing, the largest video size and highest frame
 * rate among video streams become the header's values, floored at 320x240 and 10 fps.
 */
package com.evvino.live.code;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FFMHeaderDecode extends BaseReaderObject {

	public static final int AVMEDIA_TYPE_VIDEO = 0;
	public static final int AVMEDIA_TYPE_AUDIO = 1;
	
	private byte[] 		headTag;
	private int 		streamCount;
	private int    		width;
	private int    		height;
	private int 		frameRate;
	private int 		bitRate;
	private FFMStream[] streams;

	/**
	 * If no MAIN chunk was found, streams stays null and the exception raised in phraseStreams
	 * lands in this catch as well; the catch leaves zero streams and the default size and rate.
	 */
	public FFMHeaderDecode(byte[] headBuffer) {
		super(headBuffer, 0);
		try {
			this.headTag = this.readByteArray(16);
			this.phraseTrunks(headBuffer);
			this.phraseStreams();
		} catch (Exception e) {
			Log.e("conf", "header decode failed", e);
			this.streams = new FFMStream[0];
			this.streamCount = 0;
			this.phraseStreams();
		}
		
	}

	/**
	 * Only the first 8 of the 16 tag bytes are compared, and the constructor does not call this.
	 */
	public boolean checkHeadTag() { 
		if (headTag == null ||
			headTag.length != 16 ||
			headTag[0] != 0x46 ||
			headTag[1] != 0x46 ||
			headTag[2] != 0x4D ||
			headTag[3] != 0x32 ||
			headTag[4] != 0x00 ||
			headTag[5] != 0x00 ||
			headTag[6] != 0x10 ||
			headTag[7] != 0x00) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Maxima over all video streams: sizes 640x480 and 320x360 give 640x480, and a "time_base" of
	 * "1/25" raises the rate to 25. Sizes or rates below the defaults never lower them.
	 */
	private void phraseStreams() {
		width = 320;
		height = 240;
		frameRate = 10;
		Log.i("conf", "streams " + streams.length);
		for (FFMStream stream : streams) {
			if (stream.isVideo()) {
				String videoSize = stream.getValue("video_size");
				if (videoSize != null) {
					try {
						String[] videoSizes = videoSize.split("x");
						if (videoSizes.length < 2) continue;
						if (Integer.valueOf(videoSizes[0]) > width) {
							width = Integer.valueOf(videoSizes[0]);
						}
						if (Integer.valueOf(videoSizes[1]) > height) {
							height = Integer.valueOf(videoSizes[1]);
						}

					} catch(Exception e) {
						
					}
				}
				
				String timeBase = stream.getValue("time_base");
				if (timeBase != null&& timeBase.startsWith("1/")) {
					try {
						int fr = Integer.valueOf(timeBase.substring(2));
						if (fr > frameRate) {
							frameRate = fr;
						}
					} catch(Exception e) {
						
					}
				}
			}
		}
	}
	
	/**
	 * Values come in the order b, ar, ac, frame_size that CameraCapture.openRecord expects; a
	 * missing or non-numeric value throws NumberFormatException to the caller.
	 */
	public int[] getAudioConfig() {
		FFMStream audioInfo = getAudioStrmamInfo();
		if (audioInfo == null) {
			return null;
		} else {
			return new int[] {
				Integer.parseInt(audioInfo.getValue("b")),
				Integer.parseInt(audioInfo.getValue("ar")),
				Integer.parseInt(audioInfo.getValue("ac")),
				Integer.parseInt(audioInfo.getValue("frame_size")),
			};
		}
	}
	
	public FFMStream getAudioStrmamInfo() {
		for (FFMStream stream : streams) {
			if (stream.isAudio()) {
				return stream;
			}
		}
		return null;
	}
	
	/**
	 * A non-zero sign whose size is negative or runs past the buffer ends parsing, as does sign 0.
	 * MAIN reads two ints and skips the rest of its chunk; streamCount is bounded by the buffer
	 * length.
	 */
	private void phraseTrunks(final byte[] headBuffer) {
		int trunkSign, trunkSize;
		int streamIndex = -1;
		while (this.getBufferPos() < headBuffer.length) {
			trunkSign = this.readSignedNetInt();
			trunkSize = this.readSignedNetInt();

			Log.i("conf", "trunkSign " + trunkSign + ", trunkSize " + trunkSize);
			if (trunkSign != 0 && (trunkSize < 0 || trunkSize > headBuffer.length - this.getBufferPos())) {
				return;
			}
			switch (trunkSign) {
			case 0:
				return;
			case 0x4D41494E: // MAIN
				this.streamCount = this.readSignedNetInt();
				this.bitRate = this.readSignedNetInt();
				if (streamCount < 0 || streamCount > headBuffer.length) {
					return;
				}
				streams = new FFMStream[streamCount];
				this.appendSize(trunkSize - 8);
				break;
			case 0x53544155: // STAU
			case 0x53545649: // STVI
				this.appendSize(trunkSize);
				break;
			case 0x53324155: // S2AU
			case 0x53325649: // S2VI
				// Needs a COMM chunk earlier, since streamIndex is -1 until then; the last byte of
				// the chunk is skipped, not put into the string.
				streams[streamIndex].setConf(new String(this.readByteArray(trunkSize - 1)));
				this.appendSize(1);
				break;
			case 0x43505256: // CPRV
				streams[streamIndex].setPriv(new String(this.readByteArray(trunkSize - 1)));
				this.appendSize(1);
				break;
			case 0x434F4D4D: // COMM
				streamIndex++;
				if (streamIndex >= streams.length) {
					return;
				}
				// FFMStream reads its fields from the same buffer with its own cursor, so this
				// reader still skips the whole chunk.
				streams[streamIndex] = new FFMStream(headBuffer, this.getBufferPos(), streamIndex);
				this.appendSize(trunkSize);
				break;
			default:
				this.appendSize(trunkSize);
			}
		}
		
	}

	public byte[] getHeadTag() {
		return headTag;
	}

	public int getStreamCount() {
		return streamCount;
	}

	public int getBitRate() {
		return bitRate;
	}

	public FFMStream[] getStreams() {
		return streams;
	}

	public static int getAvmediaTypeAudio() {
		return AVMEDIA_TYPE_AUDIO;
	}

	/**
	 * The constructor reads codec id, a one-byte codec type, bit rate, two flag words and a debug
	 * word from the chunk start. conf and priv are parsed into one map, so a key in priv overrides
	 * the same key from conf when priv comes later.
	 */
	public class FFMStream extends BaseReaderObject {

		private int  codecId;
		private byte codecType;
		private int  bitRate;
		private int  flags;
		private int  flags2;
		private int  debug;
		private String conf = null;
		private String priv = null;
		
		private int streamIndex;
		private Map<String, String> map = new HashMap<String, String>();

		public FFMStream(byte[] buffer, int bufferPos, int streamIndex) {
			super(buffer, bufferPos);
			this.codecId 	= this.readSignedNetInt();
			this.codecType 	= this.readSignedByte();
			this.bitRate 	= this.readSignedNetInt();
			this.flags 		= this.readSignedNetInt();
			this.flags2 	= this.readSignedNetInt();
			this.debug 		= this.readSignedNetInt();
			this.streamIndex = streamIndex;
		}

		public int getCodecId() {
			return codecId;
		}

		public byte getCodecType() {
			return codecType;
		}
		
		public boolean isVideo() {
			return codecType == AVMEDIA_TYPE_VIDEO;
		}
		
		public boolean isAudio() {
			return codecType == AVMEDIA_TYPE_AUDIO;
		}

		public int getBitRate() {
			return bitRate;
		}

		public int getFlags() {
			return flags;
		}

		public int getFlags2() {
			return flags2;
		}

		public int getDebug() {
			return debug;
		}

		public String getConf() {
			return conf;
		}

		public String getPriv() {
			return priv;
		}

		public void setConf(String conf) {
			this.conf = conf;
			this.phraseString(conf);
		}
		
		public void setPriv(String priv) {
			this.priv = priv;
			this.phraseString(priv);
			Log.i("conf", "priv" + priv);
		}
		
		public int getStreamIndex() {
			return this.streamIndex;
		}
		
		/**
		 * "b=64000,ar=44100" maps b to 64000 and ar to 44100; "a=b=c" maps a to b, a part without
		 * "=" is ignored, and a repeated key keeps its last value.
		 */
		public void phraseString(String tag) {
			if (tag != null) {
				String[] ss = tag.split(",");
				for (String s: ss) {
					String[] kv = s.split("=");
					if (kv.length >= 2) {
						map.put(kv[0], kv[1]);
					}
				}
			}
		}
		
		public String getValue(String key) {
			return map.get(key);
		}
		
		/**
		 * Returns conf alone when no priv was set, otherwise both joined with a comma.
		 */
		public String getOpts() {
			if (priv != null) {
				return conf + "," + priv;
			}
			return conf;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameRate() {
		return frameRate;
	}

}
