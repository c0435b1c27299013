package com.evvino.live.code;

import android.media.audiofx.AcousticEchoCanceler;

public class AecHelper {

    private static AcousticEchoCanceler canceler;

    public static boolean initAEC(int sessionId) {
        // Only the first call creates and enables the canceler; every later call returns false.
        if (canceler != null) {
            return false;
        }
        canceler = AcousticEchoCanceler.create(sessionId);
        canceler.setEnabled(true);
        return canceler.getEnabled();
    }

}
