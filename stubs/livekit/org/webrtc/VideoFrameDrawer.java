// Stands in for livekit.org.webrtc.VideoFrameDrawer of io.github.webrtc-sdk:android-prefixed: there is no
// EGL context here, so drawFrame draws nothing and release() has nothing to free.
package livekit.org.webrtc;

import android.graphics.Matrix;

public class VideoFrameDrawer {
    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer, Matrix additionalRenderMatrix,
                          int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}

    public void release() {}
}
