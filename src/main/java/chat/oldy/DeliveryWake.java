/*
 * One-shot wake flag: signal sets it and wakes waiters, and await blocks until it is set or the
 * timeout passes.
 */
package chat.oldy;

final class DeliveryWake {
    private boolean pending;

    synchronized void signal() {
        pending = true;
        notifyAll();
    }

    synchronized void await(final long milliseconds) throws InterruptedException {
        long waitNanos = milliseconds * 1_000_000L;
        final long deadline = System.nanoTime() + waitNanos;
        while (!pending) {
            waitNanos = deadline - System.nanoTime();
            if (waitNanos <= 0L) return;
            // At least 1 ms, because wait(0) would block with no timeout.
            wait(Math.max(1L, waitNanos / 1_000_000L));
        }
        pending = false;
    }
}
