/*
 * Records microphone audio on its own thread, reports a level reading for each read and feeds
 * echo-processed frames into a FrameQuery. Each read is appended to AudioRecordQuery and cut into
 * 1152-byte packets. Each packet is paired with a 576-sample playback packet from the
 * AudioTrackQuery shared with VideoAudioDecoder, and the native Speex echo canceller runs on it
 * when enabled. stopThread ends the loop, and the finally block then releases the recorder,
 * empties the static record queue and closes Speex.
 */
package com.evvino.live.code;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class AudioRecordThread extends Thread {

    /**
     * The Message.what value the handler receives for each level reading.
     */
    public static final int Audio_Record_DB_Level=10001;

    private static final int RECORD_SAMPLE_RATE = 44100;
    /**
     * volatile so that stopThread, called from another thread, is seen by the read loop.
     */
    private volatile boolean alive = false;
    private FrameQuery<byte[]> query;
    private int bufferSize;
    private int codecId;
    private int bitRate;
    private int sampleFmt;
    private int sampleRate;
    private int channels;
    private AudioRecord audioRecord;
    private Handler mHandler;

    public AudioRecordThread(int codecId, int bitRate, int sampleFmt, int sampleRate, int channels, int bufferSize, FrameQuery<byte[]> query, Handler mHandler) {
        this.mHandler=mHandler;
        this.codecId = codecId;
        this.bitRate = bitRate;
        this.sampleFmt = sampleFmt;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bufferSize = bufferSize;
        this.query = query;
        alive = true;
    }

    /**
     * The same instance the playback side fills, so it holds the echo reference for the microphone
     * packets.
     */
    private AudioTrackQuery trackQuery = VideoAudioDecoder.trackQuery;
    /**
     * Set once any playback sample goes past ±5000; after that, i_temp_size_frame counts each
     * packet drained.
     */
    private boolean b_temp_hasTrack = false;
    private int i_temp_size_frame;
    /**
     * When false, packets skip speexFunction but are still queued.
     */
    private boolean openSpeex = true;

    /**
     * Turning echo cancelling back on drops queued playback audio so the echo reference restarts
     * from current output.
     */
    public void toggleSpeex() {
        openSpeex = !openSpeex;
        if (openSpeex) {
            trackQuery.clearQuery();
        }
    }

    public boolean getSpeex() {
        return this.openSpeex;
    }

    public void openSpeex() {
        this.openSpeex = true;
    }

    @Override
    public void run() {
        if (alive) {
            byte[] recordBuffer = new byte[bufferSize];
            // Uses the sampleRate passed in, not RECORD_SAMPLE_RATE, and always records mono
            // 16-bit PCM.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            try {
                // If starting fails, the recorder is released before the exception is rethrown, so
                // it is not leaked.
                audioRecord.startRecording();
            } catch (RuntimeException e) {
                audioRecord.release();
                throw e;
            }
            // bufferSize / 2 turns the byte count into a sample count, since each sample has two
            // bytes.
            JNIDecoder.initSpeexEchoMain(bufferSize / 2, sampleRate, 8000);
            // Drops playback audio queued before recording began, so the echo reference lines up
            // with the microphone.
            trackQuery.clearQuery();
            long v;
            try {
                while (alive) {
                    int len = audioRecord.read(recordBuffer, 0, recordBuffer.length);
                    // A negative result from read is an error code; the loop exits, and the
                    // finally block still cleans up.
                    if (len < 0) {
                        break;
                    }
                    v = 0;
                    for (int i = 0; i < recordBuffer.length; i++) {
                        v += recordBuffer[i] * recordBuffer[i];
                    }
                    // Level is 10·log10 of the summed squared byte values divided by the bytes
                    // read; it goes to the handler under the key "DB".
                    double volume = 10 * Math.log10(v / (double) (len));

                    Message msg=new Message();
                    msg.what=Audio_Record_DB_Level;
                    Bundle bundle=new Bundle();
                    bundle.putDouble("DB",volume);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);

                    // Only the len bytes actually read are copied, because recordBuffer is reused
                    // on the next read.
                    byte[] ref_buf = new byte[len];
                    System.arraycopy(recordBuffer, 0, ref_buf, 0, len);
                    AudioRecordQuery.addData(ref_buf);
                    byte[] recordData = null;
                    // Drains every full 1152-byte packet now available; any remainder waits for
                    // the next read.
                    while ((recordData = AudioRecordQuery.getData()) != null) {
                        if (b_temp_hasTrack) {
                            i_temp_size_frame++;
                        }
                        // Null when less than 576 playback samples are queued; the packet is then
                        // queued without echo cancelling.
                        short[] echo_buf = trackQuery.getData();
                        if (echo_buf != null) {
                            String bofang = "";
                            for (int i = 0; i < echo_buf.length; i++) {
                                if (echo_buf[i] > 5000 || echo_buf[i] < -5000) {
                                    b_temp_hasTrack = true;
                                }
                                bofang += "," + echo_buf[i];
                            }
                            // Takes the range of the odd-indexed bytes, before and after
                            // speexFunction.
                            int r_max = recordData[1];
                            int r_min = recordData[1];
                            for (int i = 0; i < recordData.length; i += 2) {
                                if (r_max < recordData[i + 1]) {
                                    r_max = recordData[i + 1];
                                }
                                if (r_min > recordData[i + 1]) {
                                    r_min = recordData[i + 1];
                                }
                            }
                            int v1 = r_max - r_min;
                            if (openSpeex) {
                                JNIDecoder.speexFunction(recordData, echo_buf, bufferSize);
                            }
                            r_max = recordData[1];
                            r_min = recordData[1];
                            for (int i = 0; i < recordData.length; i += 2) {
                                if (r_max < recordData[i + 1]) {
                                    r_max = recordData[i + 1];
                                }
                                if (r_min > recordData[i + 1]) {
                                    r_min = recordData[i + 1];
                                }
                            }
                            int i1 = r_max - r_min;
                            query.addQ(recordData, 50);
                        } else {
                            query.addQ(recordData, 50);
                        }
                    }
                }
            } finally {
                audioRecord.stop();
                audioRecord.release();
                AudioRecordQuery.clearQuery();
                // Runs on both normal exit and error, after the recorder has stopped.
                JNIDecoder.closeSpeex();
            }
        }
    }

    public void stopThread() {
        // The loop stops only after the current blocking read returns.
        alive = false;
    }
}
