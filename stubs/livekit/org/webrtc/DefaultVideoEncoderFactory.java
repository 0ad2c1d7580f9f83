// Stands in for livekit.org.webrtc.DefaultVideoEncoderFactory of io.github.webrtc-sdk:android-prefixed; inert.
package livekit.org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context shared, boolean intelVp8, boolean h264HighProfile) {}
}
