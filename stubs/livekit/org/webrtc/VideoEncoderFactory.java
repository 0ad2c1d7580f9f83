// Stands in for livekit.org.webrtc.VideoEncoderFactory of io.github.webrtc-sdk:android-prefixed (no codecs
// are rebuilt, so it names no members).
package livekit.org.webrtc;

public interface VideoEncoderFactory {}
