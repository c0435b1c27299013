package com.evvino.live.code;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.evvino.lsp.LSP_ReadingStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The book reader's chapter player, used like a MediaPlayer. prepare() decodes the chapter's MP3
 * into the temporary WAV file (Mp3FileDecoder); while playing, a thread reads that file from the
 * current position, changes the speed with Mp3AudioFrequency and writes to an AudioTrack.
 * Positions and the duration are in ms of the chapter audio.
 */
public class Mp3AudioTrack {
	private static final int Buffer_Shorts = 2048;
	// How far the written audio may run ahead of the clock; a blocking write keeps it about one
	// AudioTrack buffer ahead.
	private static final int Max_Ahead = 200;

	private static Mp3AudioTrack _Instance;

	public static Mp3AudioTrack instance() {
		if (_Instance == null)
			_Instance = new Mp3AudioTrack();
		return _Instance;
	}

	private final Mp3AudioFrequency frequency = new Mp3AudioFrequency();
	private String mp3Path;
	private String wavPath;
	private LSP_ReadingStream stream;
	private AudioTrack audioTrack;
	private int sampleRate;
	private int dataEnd = Mp3FileDecoder.Header_Size;
	// file offset of the next sample to play
	private int filePos = Mp3FileDecoder.Header_Size;
	private volatile boolean silent;
	private PlayThread playThread;

	private Mp3AudioTrack() {
		frequency.setPlaybackSpeed(3);
	}

	public void reset() {
		release();
		mp3Path = null;
		wavPath = null;
		sampleRate = 0;
		dataEnd = Mp3FileDecoder.Header_Size;
		filePos = Mp3FileDecoder.Header_Size;
		frequency.clear();
	}

	public void setDataSource(String mp3Path, String wavPath) {
		this.mp3Path = mp3Path;
		this.wavPath = wavPath;
	}

	public void prepare() throws IOException {
		sampleRate = Mp3FileDecoder.instance().decodeFile(new File(mp3Path), new File(wavPath));
		if (sampleRate <= 0)
			throw new IOException("No MP3 audio in " + mp3Path);
		stream = new LSP_ReadingStream(new File(wavPath), "r");
		dataEnd = stream.length();
		filePos = Mp3FileDecoder.Header_Size;
		frequency.clear();
		frequency.countFrequency(mp3Path, wavPath, false);
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
	}

	public void start() {
		start(false);
	}

	/**
	 * silent plays on without sound, so the position moves as in audible playback.
	 */
	public synchronized void start(boolean silent) {
		this.silent = silent;
		if (audioTrack == null || playThread != null)
			return;
		// As a MediaPlayer, a start after the end plays from the beginning.
		if (filePos >= dataEnd)
			filePos = Mp3FileDecoder.Header_Size;
		audioTrack.play();
		playThread = new PlayThread();
		playThread.start();
	}

	public void pause() {
		PlayThread t;
		synchronized (this) {
			t = playThread;
			playThread = null;
		}
		if (t == null)
			return;
		t.alive = false;
		audioTrack.pause();
		audioTrack.flush();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioTrack.flush();
	}

	public void stop() {
		pause();
	}

	public void release() {
		pause();
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}

	public synchronized void seekTo(int ms) {
		if (ms < 0)
			ms = 0;
		filePos = Math.min(Mp3FileDecoder.Header_Size + (int) ((long) ms * sampleRate / 1000) * 2, dataEnd);
	}

	public synchronized boolean isPlaying() {
		return playThread != null;
	}

	public int getDuration() {
		return toMs(dataEnd);
	}

	public synchronized int getCurrentPosition() {
		return toMs(filePos);
	}

	private int toMs(int pos) {
		if (sampleRate <= 0)
			return 0;
		return (int) ((long) (pos - Mp3FileDecoder.Header_Size) / 2 * 1000 / sampleRate);
	}

	/**
	 * 3 is the normal speed; lower is slower, higher faster.
	 */
	public void setPlaybackSpeed(int speed) {
		frequency.setPlaybackSpeed(speed);
	}

	private class PlayThread extends Thread {
		private volatile boolean alive = true;

		@Override
		public void run() {
			short[] buffer = new short[Buffer_Shorts];
			long written = 0;
			long startTime = System.currentTimeMillis();
			while (alive) {
				int pos;
				int count;
				synchronized (Mp3AudioTrack.this) {
					pos = filePos;
					stream.seek(pos);
					count = stream.ReadShorts(buffer, Math.min(Buffer_Shorts, (dataEnd - pos) / 2));
					filePos = pos + count * 2;
				}
				if (count <= 0)
					break;
				// The pitch periods are found ahead of the play position, a part at each step.
				frequency.countFrequency(mp3Path, wavPath, true);
				short[] data = frequency.dealSpeedBufferPub(Arrays.copyOf(buffer, count), pos);
				if (silent)
					data = new short[data.length];
				audioTrack.write(data, 0, data.length);
				written += data.length;
				long ahead = written * 1000 / sampleRate - (System.currentTimeMillis() - startTime);
				if (ahead > Max_Ahead) {
					try {
						Thread.sleep(ahead - Max_Ahead);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			synchronized (Mp3AudioTrack.this) {
				if (playThread == this)
					playThread = null;
			}
		}
	}
}
