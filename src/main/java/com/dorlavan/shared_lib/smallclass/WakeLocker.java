/*
 * Keeps one static wake lock shared by every caller. acquire and release are synchronized on the
 * class, so one thread cannot create a lock while another releases it.
 */
package com.dorlavan.shared_lib.smallclass;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on and keeps it on until release.
 */
public class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        // A second acquire replaces the lock, so one release always lets it go.
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Turns the screen on when acquired, and the screen stays on a little longer after
        // release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "scsdaw:alarm");
        wakeLock.acquire();
    }

    public static synchronized void release() {
        // The checks let release be called when no lock exists or when the lock is no longer held.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }
}
