// Stands in for AudioTrack's native write of 16-bit samples, which Robolectric's own ShadowAudioTrack
// lacks (a short[] write would return 0, and Audio_PlayBack's write loop would never end): the
// samples are handed on as bytes to its byte write, so they count towards the play head as its byte
// writes do (Recorder waits for the head to pass the last sample).
package com.evvino.shadows;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		byte[] bytes = new byte[sizeInShorts * 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
		return native_write_byte(bytes, 0, bytes.length, format, isBlocking) / 2;
	}
}
