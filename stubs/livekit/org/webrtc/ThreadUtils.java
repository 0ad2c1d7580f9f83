// Stands in for livekit.org.webrtc.ThreadUtils of io.github.webrtc-sdk:android-prefixed: waits for a latch
// without giving up on an interrupt.
package livekit.org.webrtc;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
