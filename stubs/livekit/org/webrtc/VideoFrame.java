// Stands in for livekit.org.webrtc.VideoFrame of io.github.webrtc-sdk:android-prefixed: a frame is mostly
// passed along; its size, rotation and time are read, and retain/release go to its buffer, as in the
// real one.
package livekit.org.webrtc;

public class VideoFrame {
    public interface Buffer {
        int getWidth();
        int getHeight();
        void retain();
        void release();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public long getTimestampNs() { return timestampNs; }

    public int getRotatedWidth() { return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight(); }

    public int getRotatedHeight() { return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth(); }

    public void retain() { buffer.retain(); }

    public void release() { buffer.release(); }
}
