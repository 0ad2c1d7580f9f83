/*
 * Records mono 16-bit microphone audio at 48 kHz, encodes it to AAC-LC with MediaCodec and writes
 * it into an MPEG-4 file through MediaMuxer. The constructor opens and starts the microphone,
 * encoder and muxer. start() runs capture() on a worker thread, which reads 20 ms blocks, reports
 * peak levels about every 60 ms, feeds the encoder and calls drain() to move encoded output into
 * the muxer. The muxer starts only once the encoder announces its output format. The worker
 * releases everything itself; stop() clears the flag, waits for it and rethrows any stored
 * failure.
 */
package chat.oldy;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PcmVoiceRecorder {
    /**
     * Both callbacks run on the worker thread. level() gets the largest absolute sample since the
     * previous report and whether the system reports this client as silenced. ended() gets null or
     * the stored failure.
     */
    interface Listener {
        void level(int peak, boolean silenced);
        void ended(Exception error);
    }

    /**
     * Capture ends after RATE * LIMIT_SECONDS = 8,640,000 frames, three minutes of audio.
     */
    static final int LIMIT_SECONDS = 180;
    static final int RATE = 48000;

    final Listener listener;
    final AudioRecord mic;
    final MediaCodec codec;
    final MediaMuxer mux;
    Thread worker;
    int track = -1;
    boolean muxStarted;
    /**
     * Frames queued to the encoder so far; written only by the worker. It drives both the
     * presentation timestamps and the time limit.
     */
    long frames;
    /**
     * Set by start(), cleared by stop() from another thread; the worker reads it in its loop and
     * again in finally to decide whether ended() fires.
     */
    volatile boolean recording;
    /**
     * First error hit by the worker; stop() rethrows it after joining.
     */
    volatile Exception failure;

    PcmVoiceRecorder(File output, Listener listener) throws Exception {
        this.listener = listener;
        AudioRecord mic = null;
        MediaCodec codec = null;
        MediaMuxer mux = null;
        try {
            int min = AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IOException("Microphone format unavailable");
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min * 2, 19200));
            if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("Microphone unavailable");
            }
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 96_000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            mux = new MediaMuxer(output.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Recording begins here rather than in start(), so samples accumulate in the
            // microphone buffer until the worker reads them.
            mic.startRecording();
            if (mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("Microphone did not start");
            }
        } catch (SecurityException error) {
            if (mic != null) mic.release();
            if (codec != null) codec.release();
            if (mux != null) mux.release();
            throw new IOException("Microphone permission denied", error);
        } catch (Exception error) {
            if (mic != null) mic.release();
            if (codec != null) codec.release();
            if (mux != null) mux.release();
            throw error;
        }
        this.mic = mic;
        this.codec = codec;
        this.mux = mux;
    }

    void start() {
        recording = true;
        worker = new Thread(this::capture, "oldi-voice-pcm");
        worker.start();
    }

    /**
     * Largest absolute value among the first count samples, clamped because Math.abs(-32768) as an
     * int is 32768; for {-32768, 100} the result is 32767.
     */
    static int peak(short[] pcm, int count) {
        int peak = 0;
        for (int i = 0; i < count; ++i) peak = Math.max(peak, Math.abs(pcm[i]));
        return Math.min(Short.MAX_VALUE, peak);
    }

    void capture() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // 48000 / 50 = 960 samples, 20 ms per read.
        short[] pcm = new short[RATE / 50];
        int peak = 0;
        int reportFrames = 0;
        boolean silenced = false;
        try {
            while (recording && frames < (long) RATE * LIMIT_SECONDS) {
                int read = mic.read(pcm, 0, pcm.length, AudioRecord.READ_BLOCKING);
                if (read <= 0) {
                    // While recording is still set a non-positive read is an error; once stop()
                    // has cleared the flag it just ends the loop.
                    if (recording) throw new IOException("Microphone read failed: " + read);
                    break;
                }
                peak = Math.max(peak, peak(pcm, read));
                reportFrames += read;
                // RATE * 60 / 1000 = 2880 frames, so with 960-frame reads a level is reported
                // every third read.
                if (reportFrames >= RATE * 60 / 1000) {
                    // The silenced query needs API 29; on older devices silenced stays false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AudioRecordingConfiguration active =
                                mic.getActiveRecordingConfiguration();
                        silenced = active != null && active.isClientSilenced();
                    }
                    listener.level(peak, silenced);
                    peak = 0;
                    reportFrames = 0;
                }
                int offset = 0;
                // Each read gets 3 seconds to enter the encoder; every pass waits up to 10 ms for
                // an input buffer and drains output without waiting so input buffers can be freed.
                long deadline = SystemClock.elapsedRealtime() + 3000;
                while (offset < read) {
                    int input = codec.dequeueInputBuffer(10_000);
                    if (input >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(input);
                        ((Buffer) buffer).clear();
                        buffer.order(ByteOrder.nativeOrder());
                        // A read larger than the buffer is split across several input buffers.
                        int chunk = Math.min(read - offset, buffer.remaining() / Short.BYTES);
                        if (chunk == 0) throw new IOException("Empty encoder buffer");
                        for (int i = 0; i < chunk; ++i) buffer.putShort(pcm[offset + i]);
                        codec.queueInputBuffer(input, 0, chunk * Short.BYTES,
                                frames * 1_000_000L / RATE, 0);
                        frames += chunk;
                        offset += chunk;
                    }
                    drain(0);
                    if (SystemClock.elapsedRealtime() > deadline) {
                        throw new IOException("Audio encoder stalled");
                    }
                }
            }
            // Flushes the last partial level report.
            if (reportFrames > 0) listener.level(peak, silenced);
            long deadline = SystemClock.elapsedRealtime() + 3000;
            // Queues an empty end-of-stream buffer stamped at the final time, then drains with 10
            // ms waits until drain() sees the end flag; both phases share one 3-second deadline.
            while (true) {
                int input = codec.dequeueInputBuffer(10_000);
                if (input >= 0) {
                    codec.queueInputBuffer(input, 0, 0,
                            frames * 1_000_000L / RATE,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    while (!drain(10_000)) {
                        if (SystemClock.elapsedRealtime() > deadline) {
                            throw new IOException("Audio output did not finish");
                        }
                    }
                    break;
                }
                drain(0);
                if (SystemClock.elapsedRealtime() > deadline) {
                    throw new IOException("Audio encoder did not finish");
                }
            }
        } catch (Exception error) {
            failure = error;
        } finally {
            // Captured before clearing: if stop() already cleared recording, ended() is skipped
            // and the caller gets the failure from stop() instead.
            boolean notify = recording;
            recording = false;
            try { mic.stop(); } catch (Exception ignored) {}
            mic.release();
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            // The muxer is stopped only if a track was added; a stop error becomes the failure
            // only when there was none earlier.
            try { if (muxStarted) mux.stop(); } catch (Exception error) {
                if (failure == null) failure = error;
            } finally {
                mux.release();
            }
            if (notify) listener.ended(failure);
        }
    }

    /**
     * Pulls every available output buffer; only the first dequeue waits up to timeout. Returns
     * true on the end-of-stream buffer, false once nothing is ready. The first format change adds
     * the single track and starts the muxer; a second one is an error. Codec-config and empty
     * buffers are not written, and each dequeued buffer is released even if writing throws.
     */
    boolean drain(long timeout) throws Exception {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int output = codec.dequeueOutputBuffer(info, timeout);
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            timeout = 0;
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxStarted) throw new IOException("Audio format changed twice");
                track = mux.addTrack(codec.getOutputFormat());
                mux.start();
                muxStarted = true;
                continue;
            }
            // Other negative status codes carry no data and are skipped.
            if (output < 0) continue;
            try {
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    if (!muxStarted) throw new IOException("Audio format missing");
                    ByteBuffer buffer = codec.getOutputBuffer(output);
                    ((Buffer) buffer).position(info.offset);
                    ((Buffer) buffer).limit(info.offset + info.size);
                    mux.writeSampleData(track, buffer, info);
                }
            } finally {
                codec.releaseOutputBuffer(output, false);
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
        }
    }

    /**
     * Stopping the microphone lets a blocked read return; the worker then releases resources.
     * Without a worker they are released here.
     */
    void stop() throws Exception {
        recording = false;
        try { mic.stop(); } catch (Exception ignored) {}
        if (worker != null) {
            worker.join(4000);
            if (worker.isAlive()) throw new IOException("Audio recorder did not stop");
        } else {
            mic.release();
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            mux.release();
        }
        if (failure != null) throw failure;
    }
}
