/*
 * Writes delivery-stage events with an uptime timestamp to the Android log, but only while enabled
 * is set.
 */
package chat.oldy;

import android.os.SystemClock;
import android.util.Log;

final class DeliveryTrace {
    static volatile boolean enabled;

    static void mark(final String stage, final String event) {
        if (enabled) Log.i("OldiDelivery", stage + " t_ms=" + SystemClock.elapsedRealtime() + " event=" + event);
    }

    private DeliveryTrace() {}
}
