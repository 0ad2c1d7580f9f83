package chat.oldy;

import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import livekit.org.webrtc.EglBase;
import livekit.org.webrtc.GlRectDrawer;
import livekit.org.webrtc.VideoFrame;
import livekit.org.webrtc.VideoFrameDrawer;

/**
 * Records a video circle: camera frames, centre-cropped to a SIZE square and upright, go through
 * an EGL surface (sharing the camera's context, so the camera texture can be drawn) into an H.264
 * encoder; the microphone, read by its own thread, goes into an AAC encoder; both land in one MP4.
 * frame() comes from the camera thread and only hands the frame to the encoder's thread; finish()
 * may run on any other thread, and once it returns the file is complete.
 */
final class RoundEncoder {
    static final int SIZE = 480, FPS = 30, VIDEO_BITRATE = 2_000_000;
    static final int RATE = 48000, AUDIO_BITRATE = 96_000;

    /** System.nanoTime() when recording began; sample times count from here. */
    final long started = System.nanoTime();
    final MediaCodec video;
    final MediaCodec audio;
    final AudioRecord mic;
    final MediaMuxer mux;
    final Surface input;
    final HandlerThread thread;
    final Handler handler;
    final VideoFrameDrawer drawer = new VideoFrameDrawer();
    final GlRectDrawer rect = new GlRectDrawer();
    final Matrix crop = new Matrix();
    final Thread sound;
    EglBase egl;

    /** Set by finish(); frames arriving afterwards are dropped. */
    volatile boolean closed;
    /** Set on the encoder thread once the video's end is signalled. */
    boolean ended;
    /** A frame is on its way to the encoder thread; newer ones are dropped until it is drawn. */
    boolean drawing;
    /** Camera clock minus System.nanoTime(), taken at the first frame; camera clocks differ. */
    long clockOffset = Long.MIN_VALUE;
    long lastVideoNs = -1;
    volatile Exception soundFailure;

    // Muxer state, under the lock of mux. Samples that come before both tracks are known wait.
    int videoTrack = -1, audioTrack = -1;
    boolean muxing;
    final List<Object[]> waiting = new ArrayList<>();

    RoundEncoder(File mp4, EglBase.Context sharedEgl) throws Exception {
        MediaCodec video = null, audio = null;
        AudioRecord mic = null;
        MediaMuxer mux = null;
        Surface input = null;
        HandlerThread thread = null;
        try {
            MediaFormat picture = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, SIZE, SIZE);
            picture.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            picture.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE);
            picture.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
            picture.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            video.configure(picture, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            input = video.createInputSurface();
            if (input == null) throw new IOException("Video encoder has no input surface");
            video.start();

            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IOException("Microphone format unavailable");
            mic = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min * 2, 19200));
            if (mic.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("Microphone unavailable");
            MediaFormat sound = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
            sound.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            sound.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
            sound.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audio.configure(sound, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audio.start();

            mux = new MediaMuxer(mp4.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            thread = new HandlerThread("oldy-round-encoder");
            thread.start();
        } catch (Exception error) {
            if (thread != null) thread.quit();
            if (mux != null) mux.release();
            if (audio != null) audio.release();
            if (mic != null) mic.release();
            if (input != null) input.release();
            if (video != null) video.release();
            mp4.delete();
            throw error instanceof SecurityException ? new IOException("Microphone permission denied", error) : error;
        }
        this.video = video;
        this.audio = audio;
        this.mic = mic;
        this.mux = mux;
        this.input = input;
        this.thread = thread;
        handler = new Handler(thread.getLooper());
        sound = new Thread(this::capture, "oldy-round-audio");
        try {
            // EGL is bound to the thread that made it current, so it lives on the encoder thread.
            onEncoderThread(() -> {
                egl = EglBase.create(sharedEgl, EglBase.CONFIG_RECORDABLE);
                egl.createSurface(this.input);
                egl.makeCurrent();
            });
            mic.startRecording();
            if (mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("Microphone did not start");
        } catch (Exception error) {
            release();
            mp4.delete();
            throw error;
        }
        sound.start();
    }

    /** Runs job on the encoder thread and waits up to 5 s for it. */
    void onEncoderThread(Runnable job) throws Exception {
        FutureTask<Void> task = new FutureTask<>(job, null);
        if (!handler.post(task)) throw new IOException("Encoder thread stopped");
        try {
            task.get(5, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException failed) {
            Throwable cause = failed.getCause();
            throw cause instanceof Exception ? (Exception) cause : new IOException(cause);
        }
    }

    /** Camera thread: passes the frame on unless one is still waiting to be drawn. */
    void frame(VideoFrame frame) {
        if (closed) return;
        synchronized (this) {
            if (drawing) return;
            drawing = true;
        }
        frame.retain();
        boolean posted = handler.post(() -> {
            try {
                draw(frame);
            } catch (Exception error) {
                // A frame that cannot be encoded is skipped; finish() reports a recording with no
                // picture at all.
            } finally {
                frame.release();
                synchronized (this) { drawing = false; }
            }
        });
        if (!posted) {
            frame.release();
            synchronized (this) { drawing = false; }
        }
    }

    /** Encoder thread: draws one frame into the encoder's surface and collects what is ready. */
    void draw(VideoFrame frame) throws Exception {
        if (ended) return;
        long now = System.nanoTime();
        if (clockOffset == Long.MIN_VALUE) clockOffset = frame.getTimestampNs() - now;
        long at = frame.getTimestampNs() - clockOffset - started;
        if (at < 0 || at <= lastVideoNs) return;
        lastVideoNs = at;
        // Texture coordinates scaled about the centre so the shorter side fills the square: a
        // 480x640 upright frame shows its middle 480x480.
        float aspect = frame.getRotatedWidth() / (float) frame.getRotatedHeight();
        crop.reset();
        crop.preTranslate(0.5f, 0.5f);
        if (aspect > 1f) crop.preScale(1f / aspect, 1f);
        else crop.preScale(1f, aspect);
        crop.preTranslate(-0.5f, -0.5f);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawer.drawFrame(frame, rect, crop, 0, 0, SIZE, SIZE);
        egl.swapBuffers(at);
        drain(video, true, 0);
    }

    /** Audio thread: 20 ms reads into the AAC encoder, timed by the sample count. */
    void capture() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        short[] pcm = new short[RATE / 50];
        long frames = 0;
        try {
            while (!closed) {
                int read = mic.read(pcm, 0, pcm.length, AudioRecord.READ_BLOCKING);
                if (read <= 0) {
                    if (!closed) throw new IOException("Microphone read failed: " + read);
                    break;
                }
                int offset = 0;
                long deadline = SystemClock.elapsedRealtime() + 3000;
                while (offset < read) {
                    int index = audio.dequeueInputBuffer(10_000);
                    if (index >= 0) {
                        ByteBuffer buffer = audio.getInputBuffer(index);
                        ((Buffer) buffer).clear();
                        buffer.order(ByteOrder.nativeOrder());
                        int chunk = Math.min(read - offset, buffer.remaining() / Short.BYTES);
                        if (chunk == 0) throw new IOException("Empty encoder buffer");
                        for (int i = 0; i < chunk; i++) buffer.putShort(pcm[offset + i]);
                        audio.queueInputBuffer(index, 0, chunk * Short.BYTES, frames * 1_000_000L / RATE, 0);
                        frames += chunk;
                        offset += chunk;
                    }
                    drain(audio, false, 0);
                    if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Audio encoder stalled");
                }
            }
            long deadline = SystemClock.elapsedRealtime() + 3000;
            while (true) {
                int index = audio.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    audio.queueInputBuffer(index, 0, 0, frames * 1_000_000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                }
                drain(audio, false, 0);
                if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Audio encoder did not finish");
            }
            while (!drain(audio, false, 10_000))
                if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Audio output did not finish");
        } catch (Exception error) {
            soundFailure = error;
        }
    }

    /**
     * Moves the encoder's ready output into the muxer. True once its end-of-stream buffer came;
     * only the first dequeue waits up to timeout µs.
     */
    boolean drain(MediaCodec codec, boolean isVideo, long timeout) throws Exception {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int output = codec.dequeueOutputBuffer(info, timeout);
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            timeout = 0;
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track(isVideo, codec.getOutputFormat());
                continue;
            }
            if (output < 0) continue;
            try {
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(output);
                    ((Buffer) buffer).position(info.offset);
                    ((Buffer) buffer).limit(info.offset + info.size);
                    write(isVideo, buffer, info);
                }
            } finally {
                codec.releaseOutputBuffer(output, false);
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
        }
    }

    /** Adds a track; the muxer starts once both are there and takes what was waiting. */
    void track(boolean isVideo, MediaFormat format) throws Exception {
        synchronized (mux) {
            if (muxing) throw new IOException("Encoder format changed twice");
            if (isVideo) videoTrack = mux.addTrack(format);
            else audioTrack = mux.addTrack(format);
            if (videoTrack < 0 || audioTrack < 0) return;
            mux.start();
            muxing = true;
            for (Object[] sample : waiting)
                mux.writeSampleData((Boolean) sample[0] ? videoTrack : audioTrack, (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
            waiting.clear();
        }
    }

    void write(boolean isVideo, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        synchronized (mux) {
            if (muxing) {
                mux.writeSampleData(isVideo ? videoTrack : audioTrack, buffer, info);
                return;
            }
            ByteBuffer copy = ByteBuffer.allocate(info.size);
            copy.put(buffer);
            ((Buffer) copy).flip();
            MediaCodec.BufferInfo kept = new MediaCodec.BufferInfo();
            kept.set(0, info.size, info.presentationTimeUs, info.flags);
            waiting.add(new Object[]{isVideo, copy, kept});
        }
    }

    /** Ends both streams, completes the file and frees everything; throws if the file is unusable. */
    void finish() throws Exception {
        closed = true;
        Exception failure = null;
        try { mic.stop(); } catch (Exception ignored) {}
        sound.join(4000);
        if (sound.isAlive()) failure = new IOException("Audio recorder did not stop");
        else if (soundFailure != null) failure = soundFailure;
        try {
            onEncoderThread(() -> {
                ended = true;
                video.signalEndOfInputStream();
                long deadline = SystemClock.elapsedRealtime() + 3000;
                try {
                    while (!drain(video, true, 10_000))
                        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Video output did not finish");
                } catch (Exception error) {
                    throw new IllegalStateException(error);
                }
            });
        } catch (Exception error) {
            if (failure == null) failure = error;
        }
        // Both streams have ended here, so the muxer can write the file's index.
        synchronized (mux) {
            if (!muxing) {
                if (failure == null) failure = new IOException("Nothing was recorded");
            } else try {
                muxing = false;
                mux.stop();
            } catch (Exception error) {
                if (failure == null) failure = error;
            }
        }
        release();
        if (failure != null) throw failure;
    }

    /** Frees EGL on its thread, then the encoders, the microphone and the muxer. */
    void release() {
        try {
            onEncoderThread(() -> {
                drawer.release();
                rect.release();
                if (egl != null) egl.release();
            });
        } catch (Exception ignored) {}
        thread.quitSafely();
        try { video.stop(); } catch (Exception ignored) {}
        video.release();
        input.release();
        try { audio.stop(); } catch (Exception ignored) {}
        audio.release();
        mic.release();
        synchronized (mux) {
            try { if (muxing) mux.stop(); } catch (Exception ignored) {}
            muxing = false;
            mux.release();
        }
    }
}
