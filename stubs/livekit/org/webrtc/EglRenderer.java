// Stands in for livekit.org.webrtc.EglRenderer of io.github.webrtc-sdk:android-prefixed. Nothing is drawn;
// releaseEglSurface runs its callback at once, as the real one does once the surface is gone.
package livekit.org.webrtc;

import android.graphics.SurfaceTexture;

public class EglRenderer implements VideoSink {
    public EglRenderer(String name) {}
    public void init(EglBase.Context shared, int[] config, RendererCommon.GlDrawer drawer) {}
    public void createEglSurface(SurfaceTexture texture) {}
    public void releaseEglSurface(Runnable completion) { completion.run(); }
    public void setMirror(boolean mirror) {}
    public void setLayoutAspectRatio(float ratio) {}
    @Override public void onFrame(VideoFrame frame) {}
    public void release() {}
}
