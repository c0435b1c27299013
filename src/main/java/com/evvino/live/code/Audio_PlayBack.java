/*
 * Decodes queued audio frames on a worker thread and plays them through an AudioTrack. Each span
 * written to the track is also copied into the shared AudioTrackQuery as an echo reference, and
 * its level is stored in db_T or db_S depending on videoId. The constructor makes the newest
 * instance the one Instance returns. start must be called to create the thread, AddQ feeds it
 * frames, and Stop clears its loop flag.
 */
package com.evvino.live.code;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

public class Audio_PlayBack implements AudioTrack.OnPlaybackPositionUpdateListener {
    private static Audio_PlayBack _Instance;
    private static final int AudioBitFormat = AudioFormat.ENCODING_PCM_16BIT;

    public static Audio_PlayBack Instance() {
        return _Instance;
    }

    Audio_PlayBack(AudioTrackQuery trackQuery, long videoId) {
        this.videoId = videoId;
        this.trackQuery = trackQuery;
        _Instance = this;
    }

    private double db_T;
    private double db_S;

    double getDb_T() {
        return db_T;
    }

    double getDb_S() {
        return db_S;
    }

    private int ChannelConfig = AudioFormat.CHANNEL_OUT_MONO;

    private static final int FLV_AUDIO_SAMPLE_RATE_MASK = 0x0c;
    private static final int FLV_AUDIO_SAMPLE_RATE_OFFSET = 2;
    private static final int FLV_AUDIO_CHANNEL_MASK = 0x01;

    int audioDecodeHandle = -1;
    private short[] Buffer = null;
    private AudioTrack audioTrack = null;
    private AudioTrackQuery trackQuery;
    private AudioDecodeThread decodeThread = null;
    private final ArrayList<byte[]> frameQ = new ArrayList<byte[]>();
    /**
     * AddQ empties the queue when it reaches this size.
     */
    private static final int audioFrameCount = 16;
    private long videoId;

    public void start(int flags) {
        if (decodeThread == null) {
            decodeThread = new AudioDecodeThread(flags);
            decodeThread.start();
        }
    }

    public void Stop() {
        if (decodeThread != null) {
            decodeThread.alive = false;
        }
    }

    private void initAudioDecoder(int flags) {
        // Bit 0 of flags picks the channel count: 0 gives 1 (mono), 1 gives 2 (stereo).
        int Channel = 1 << (flags & FLV_AUDIO_CHANNEL_MASK);
        if (Channel == 1) {
            ChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (Channel == 2) {
            ChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        // Bits 2–3 pick the rate: 44100 is shifted left by 0–3 and right by 3, giving 5512, 11025,
        // 22050 or 44100 Hz.
        int sampleRateInHz = 44100 << ((flags & FLV_AUDIO_SAMPLE_RATE_MASK) >> FLV_AUDIO_SAMPLE_RATE_OFFSET) >> 3;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, ChannelConfig, AudioBitFormat);
        System.out.println("AudioTrack BufferSize=" + bufferSize);
        // 22050 shorts, the same maximum passed to decodeAudioBuffer.
        Buffer = new short[22050];

        // The track buffer is twice the platform minimum.
        audioTrack = new
                AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, ChannelConfig, AudioBitFormat, bufferSize * 2,
                AudioTrack.MODE_STREAM);
        audioTrack.setPlaybackPositionUpdateListener(this);
        audioTrack.play();
    }

    void clearQ() {
        synchronized (frameQ) {
            frameQ.clear();
        }
    }

    final void AddQ(byte[] frame) {
        synchronized (frameQ) {
            // Wakes the worker as soon as an empty queue gets a frame, and again whenever the
            // queue holds five or more.
            if (frameQ.size() == 0) {
                frameQ.add(frame);
                frameQ.notify();
            } else {
                frameQ.add(frame);
                if (frameQ.size() >= 5) {
                    frameQ.notify();
                }
                // Drops the 16 oldest frames. The queue grows by one frame per call, so reaching
                // 16 empties it, including the new frame.
                if (frameQ.size() >= audioFrameCount) {
                    for (int i = 0; i < audioFrameCount; i++) {
                        frameQ.remove(0);
                    }
                }
            }
        }
    }

    private class AudioDecodeThread extends Thread {
        private boolean alive = false;
        private int flags;

        AudioDecodeThread(int flags) {
            this.flags = flags;
        }

        @Override
        public void run() {
            alive = true;
            byte[] f;
            initAudioDecoder(flags);
            while (alive) {
                synchronized (frameQ) {
                    if (frameQ.size() == 0) {
                        try {
                            // Waits only when the queue is empty. After an interrupt, the loop
                            // checks alive again before waiting.
                            frameQ.wait();
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }
                    // The queue is checked again because clearQ can empty it between the notify
                    // and this line.
                    f = frameQ.isEmpty() ? null : frameQ.remove(0);
                }
                if (f != null) {
                    // The result is the number of decoded samples in Buffer. Zero or less means
                    // nothing is played for this frame.
                    int CodeLength = JNIDecoder.decodeAudioBuffer(audioDecodeHandle, f, f.length, Buffer, 22050);
                    int len;
                    if (CodeLength > 0) {
                        for (int bpos = 0; bpos < CodeLength; bpos += len) {
                            // write may accept fewer samples than offered. bpos moves forward by
                            // each accepted count until all CodeLength samples are written.
                            len = audioTrack.write(Buffer, bpos, CodeLength - bpos);
                            if (len < 0)
                                break;
                            short[] playData = new short[len];
                            System.arraycopy(Buffer, bpos, playData, 0, len);
                            // Only the samples the track accepted become echo reference, in the
                            // order they were played.
                            trackQuery.addData(playData);
                            // The level is measured over everything from bpos to the end, not only
                            // the part just written.
                            short[] remaining = new short[CodeLength - bpos];
                            System.arraycopy(Buffer, bpos, remaining, 0, CodeLength - bpos);
                            if (videoId == 1) {
                                db_T = countDb(remaining);
                            } else {
                                db_S = countDb(remaining);
                            }
                        }
                    }
                    audioTrack.flush();
                }
            }
            if (audioTrack != null) {
                // Runs after alive is cleared, so the track is released on the worker thread.
                audioTrack.stop();
                audioTrack.release();
            }
            audioTrack = null;
        }
    }

    private double countDb(short[] data) {
        float BASE = 32768;
        float sumSquares = 0.0f;
        for (int i = 0; i < data.length; i++) {
            sumSquares += data[i] * data[i];
        }
        // RMS is scaled by 32768 to full scale and mapped to 20·log10 + 100, so full scale reads
        // 100 and an RMS of 327.68 reads 60; pure silence stays 0.
        float value = (float) Math.sqrt(sumSquares / data.length) / BASE;
        float db = 0;
        if (value > 0) {
            db = (float) (20 * Math.log10(value)) + 100;
        }
        return db;
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {
    }
}
