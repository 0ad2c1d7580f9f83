// Stands in for livekit.org.webrtc.GlRectDrawer of io.github.webrtc-sdk:android-prefixed; draws nothing.
package livekit.org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
    public void release() {}
}
