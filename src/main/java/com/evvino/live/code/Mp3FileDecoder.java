package com.evvino.live.code;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes the MP3 audio of a file (a chapter content file is MP3 audio with the book data after it)
 * into a mono 16-bit WAV file. The samples are big-endian, as LSP_ReadingStream.ReadShorts reads
 * them for Mp3AudioFrequency and Mp3AudioTrack, so the header is RIFX, the big-endian form of
 * RIFF/WAVE.
 */
public class Mp3FileDecoder {
	static final int Header_Size = 44;

	private static Mp3FileDecoder _Instance;

	public static Mp3FileDecoder instance() {
		if (_Instance == null)
			_Instance = new Mp3FileDecoder();
		return _Instance;
	}

	/**
	 * Both names are files of the app's private folder. Returns the sample rate, 0 if no audio was
	 * decoded.
	 */
	public int decodeFile(Context context, String srcFileName, String wavFileName) {
		return decodeFile(context.getFileStreamPath(srcFileName), context.getFileStreamPath(wavFileName));
	}

	synchronized int decodeFile(File src, File wav) {
		int sampleRate = 0;
		int dataSize = 0;
		RandomAccessFile out = null;
		Bitstream bitstream = null;
		try {
			out = new RandomAccessFile(wav, "rw");
			out.setLength(0);
			out.write(new byte[Header_Size]);
			bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(src)));
			try {
				Decoder decoder = new Decoder();
				Header header;
				while ((header = bitstream.readFrame()) != null) {
					SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
					bitstream.closeFrame();
					sampleRate = output.getSampleFrequency();
					int channels = output.getChannelCount();
					short[] samples = output.getBuffer();
					int count = output.getBufferLength() / channels;
					byte[] bytes = new byte[count * 2];
					for (int i = 0; i < count; i++) {
						int s = 0;
						for (int c = 0; c < channels; c++)
							s += samples[i * channels + c];
						s /= channels;
						bytes[i * 2] = (byte) (s >> 8);
						bytes[i * 2 + 1] = (byte) s;
					}
					out.write(bytes);
					dataSize += bytes.length;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			bitstream.close();
			out.seek(0);
			out.writeBytes("RIFX");
			out.writeInt(36 + dataSize);
			out.writeBytes("WAVEfmt ");
			out.writeInt(16);
			out.writeShort(1);
			out.writeShort(1);
			out.writeInt(sampleRate);
			out.writeInt(sampleRate * 2);
			out.writeShort(2);
			out.writeShort(16);
			out.writeBytes("data");
			out.writeInt(dataSize);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				if (bitstream != null)
					bitstream.close();
			} catch (Exception e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
		return dataSize > 0 ? sampleRate : 0;
	}
}
