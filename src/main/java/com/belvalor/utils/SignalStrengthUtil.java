package com.belvalor.utils;

import android.telephony.SignalStrength;

public class SignalStrengthUtil {

    /**
     * The signal's level, 0 (none or unknown) to 4 (great), on the same scale as the Wi-Fi level.
     */
    public static int getLevel(SignalStrength signalStrength) {
        return signalStrength.getLevel();
    }
}
