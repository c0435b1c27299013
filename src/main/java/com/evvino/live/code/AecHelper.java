package com.evvino.live.code;

import android.media.audiofx.AcousticEchoCanceler;

public class AecHelper {

    private static AcousticEchoCanceler canceler;

    public static boolean initAEC(int sessionId) {
        // Only the first call that creates a canceler enables it; every later call returns false.
        if (canceler != null) {
            return false;
        }
        canceler = AcousticEchoCanceler.create(sessionId);
        if (canceler == null) {
            return false;
        }
        canceler.setEnabled(true);
        return canceler.getEnabled();
    }

}
