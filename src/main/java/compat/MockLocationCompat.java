package compat;

import android.location.Location;
import android.os.VibrationEffect;

/** Platform calls from API 26 (O): fix accuracies and a one-shot vibration. */
public abstract class MockLocationCompat {
    public static void setBearingAccuracy(Location fix) {
        fix.setBearingAccuracyDegrees(1.0F);
    }

    public static void setVerticalAccuracy(Location fix) {
        fix.setVerticalAccuracyMeters(1.0F);
    }

    public static void setSpeedAccuracy(Location fix) {
        fix.setSpeedAccuracyMetersPerSecond(1.0F);
    }

    /** 25 ms, the same as the plain vibration before O. */
    public static VibrationEffect vibrationEffect() {
        return VibrationEffect.createOneShot(25L, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
