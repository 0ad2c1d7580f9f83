// Stands in for livekit.org.webrtc.EglBase of io.github.webrtc-sdk:android-prefixed. No EGL context is
// made: the object only passes its (empty) context on, and surfaces, buffer swaps and release() do
// nothing.
package livekit.org.webrtc;

import android.view.Surface;

public interface EglBase {
    int[] CONFIG_PLAIN = {};
    int[] CONFIG_RECORDABLE = {};

    interface Context {}

    static EglBase create() {
        return create(null, CONFIG_PLAIN);
    }

    static EglBase create(Context shared, int[] config) {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void createSurface(Surface surface) {}
            @Override public void makeCurrent() {}
            @Override public void swapBuffers(long presentationTimeNs) {}
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();
    void createSurface(Surface surface);
    void makeCurrent();
    void swapBuffers(long presentationTimeNs);
    void release();
}
