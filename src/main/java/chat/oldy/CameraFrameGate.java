/*
 * Sits between a camera capturer and its observer and passes frames on only while allowed. It
 * starts blocked, and close() is permanent because allow() is ignored afterwards. Every method
 * locks the same monitor, and a frame is delivered while that lock is held. A block() or close()
 * from another thread therefore waits for the frame in progress, then stops all later ones.
 */
package chat.oldy;

import livekit.org.webrtc.CapturerObserver;
import livekit.org.webrtc.VideoFrame;

final class CameraFrameGate implements CapturerObserver {
  private final CapturerObserver destination;
  private boolean blocked = true, closed;
  private long forwarded;

  CameraFrameGate(CapturerObserver destination) {
    if (destination == null) throw new IllegalArgumentException("Нет источника видео");
    this.destination = destination;
  }

  synchronized void block() { blocked = true; }

  synchronized void allow() { if (!closed) blocked = false; }

  synchronized void close() {
    blocked = true;
    closed = true;
  }

  synchronized boolean isBlocked() { return blocked; }

  synchronized long forwardedFrames() { return forwarded; }

  @Override public synchronized void onCapturerStarted(boolean success) {
    if (!closed) destination.onCapturerStarted(success);
  }

  @Override public synchronized void onCapturerStopped() {
    if (!closed) destination.onCapturerStopped();
  }

  @Override public synchronized void onFrameCaptured(VideoFrame frame) {
    if (closed || blocked) return;
    destination.onFrameCaptured(frame);
    // Only frames actually delivered are counted; dropped frames leave the counter unchanged.
    forwarded++;
  }
}
