package com.evvino.common;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes mono PCM samples as a RIFF WAV file. The samples come as shorts, so the file is always
 * 16-bit; the encoding given is the recorder's (AudioFormat.ENCODING_PCM_16BIT).
 */
public class PcmToWavUtil {
	private int mSampleRate;

	public PcmToWavUtil(int sampleRate, int audioEncoding) {
		this.mSampleRate = sampleRate;
	}

	public void pcmToWav(short[] pcm, String wavPath) {
		int dataLen = pcm.length * 2;
		byte[] wav = new byte[44 + dataLen];
		writeString(wav, 0, "RIFF");
		writeInt(wav, 4, 36 + dataLen);
		writeString(wav, 8, "WAVE");
		writeString(wav, 12, "fmt ");
		writeInt(wav, 16, 16);				// fmt chunk size
		writeShort(wav, 20, 1);				// PCM
		writeShort(wav, 22, 1);				// mono
		writeInt(wav, 24, mSampleRate);
		writeInt(wav, 28, mSampleRate * 2);	// byte rate
		writeShort(wav, 32, 2);				// block align
		writeShort(wav, 34, 16);			// bits per sample
		writeString(wav, 36, "data");
		writeInt(wav, 40, dataLen);
		for (int i = 0; i < pcm.length; i++) {
			writeShort(wav, 44 + i * 2, pcm[i]);
		}
		try {
			FileOutputStream out = new FileOutputStream(wavPath);
			out.write(wav);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeString(byte[] b, int off, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[off + i] = (byte) s.charAt(i);
		}
	}

	private static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	private static void writeShort(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}
