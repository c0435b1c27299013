// Stands in for AudioTrack's native write of 16-bit samples, which Robolectric's own ShadowAudioTrack
// lacks (a short[] write would return 0, and Audio_PlayBack's write loop would never end): the
// samples are taken as written, as its byte writes are.
package com.evvino.shadows;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		return sizeInShorts;
	}
}
