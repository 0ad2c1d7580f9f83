/*
 * Estimates wall-clock time from the last observed timestamp plus elapsed uptime, falling back to
 * the device clock.
 */
package chat.oldy;

import android.os.SystemClock;

final class ChatClock {
    private static long utc, elapsed;

    static synchronized void observe(long millis) {
        // Timestamps outside a fixed range are ignored.
        if (millis < 1577836800000L || millis > 7258118400000L) return;
        utc = millis;
        elapsed = SystemClock.elapsedRealtime();
    }

    static synchronized long now() {
        return utc == 0 ? System.currentTimeMillis() : utc + Math.max(0, SystemClock.elapsedRealtime() - elapsed);
    }
}
