// Stands in for livekit.org.webrtc.SdpObserver of io.github.webrtc-sdk:android-prefixed: results of
// creating and applying session descriptions.
package livekit.org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
