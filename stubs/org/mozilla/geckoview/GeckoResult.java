// Stand-in for Mozilla GeckoView (org.mozilla.geckoview), which is not served here and needs its native
// engine: only the members YouTubeBrowser82Activity and GoogleSignInRecovery use. It renders nothing.
package org.mozilla.geckoview;

/** A value that is given now (fromValue) or later (complete). */
public class GeckoResult<T> {
    T value;
    boolean done;

    public GeckoResult() {}

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public synchronized void complete(T value) {
        if (done) throw new IllegalStateException("result already complete");
        this.value = value;
        done = true;
    }
}
