// Stand-in for the platform sleep helper: sleeps without throwing; an interrupt ends the sleep and stays flagged.
package com.e2e.stingray.common.util;

public final class SleepUtils {

    private SleepUtils() {
    }

    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
