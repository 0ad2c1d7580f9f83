/*
 * Adds a software MPEG audio Layer II renderer to a Media3 player, decoding each frame with JLayer
 * into 16-bit little-endian PCM. factory returns a renderers factory that appends this renderer
 * after the default audio renderers. supportsFormatInternal accepts only unencrypted Layer II with
 * one or two channels at 16–48 kHz, and only when the sink can play the matching PCM. Mp2Decoder
 * takes one compressed frame per input buffer, exposes it to JLayer through FrameInput, and copies
 * the decoded samples into the output buffer. Its Bitstream and Decoder persist across frames and
 * are rebuilt on reset or first use.
 */
package chat.oldy;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

final class TvMp2Audio extends DecoderAudioRenderer<TvMp2Audio.Mp2Decoder> {
    static DefaultRenderersFactory factory(Context context) {
        return new DefaultRenderersFactory(context) {
            @Override
            protected void buildAudioRenderers(Context context, int extensions, MediaCodecSelector selector,
                                               boolean decoderOnly, AudioSink sink, Handler handler,
                                               AudioRendererEventListener listener,
                                               ArrayList<Renderer> output) {
                super.buildAudioRenderers(context, extensions, selector, decoderOnly, sink, handler, listener, output);
                // Appended after the renderers built by super, so it sits last in the list.
                output.add(new TvMp2Audio(handler, listener, sink));
            }
        };
    }

    TvMp2Audio(Handler handler, AudioRendererEventListener listener, AudioSink sink) {
        super(handler, listener, sink);
    }

    @Override
    public String getName() {
        return "OldiTvMp2Audio";
    }

    @Override
    protected int supportsFormatInternal(Format format) {
        if (!MimeTypes.AUDIO_MPEG_L2.equals(format.sampleMimeType)) return C.FORMAT_UNSUPPORTED_TYPE;
        if (format.cryptoType != C.CRYPTO_TYPE_NONE) return C.FORMAT_UNSUPPORTED_DRM;
        if (format.channelCount < 1 || format.channelCount > 2
                || format.sampleRate < 16000 || format.sampleRate > 48000) return C.FORMAT_UNSUPPORTED_SUBTYPE;
        // Support hinges on whether the sink can play the same 16-bit PCM that getOutputFormat
        // later reports.
        Format pcm = pcm(format.channelCount, format.sampleRate);
        return sinkSupportsFormat(pcm) ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE;
    }

    @Override
    protected Mp2Decoder createDecoder(Format format, CryptoConfig cryptoConfig) {
        return new Mp2Decoder(format.channelCount, format.sampleRate);
    }

    @Override
    protected Format getOutputFormat(Mp2Decoder decoder) {
        // Taken from the construction-time channels and rate, not from the stream; decode rejects
        // frames that differ, so this format stays accurate.
        return pcm(decoder.channels, decoder.rate);
    }

    static Format pcm(int channels, int rate) {
        return new Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setChannelCount(channels)
                .setSampleRate(rate)
                .setPcmEncoding(androidx.media3.common.C.ENCODING_PCM_16BIT)
                .build();
    }

    static final class Failure extends DecoderException {
        Failure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static final class Mp2Decoder extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, Failure> {
        final int channels;
        final int rate;
        final FrameInput input = new FrameInput();
        Bitstream bitstream;
        Decoder decoder;

        Mp2Decoder(int channels, int rate) {
            // Eight input and eight output buffers can be in flight at once.
            super(new DecoderInputBuffer[8], new SimpleDecoderOutputBuffer[8]);
            this.channels = channels;
            this.rate = rate;
            // Matches the 4096-byte upper bound that decode enforces on each frame.
            setInitialInputBufferSize(4096);
        }

        @Override
        public String getName() {
            return "JLayer-MP2";
        }

        @Override
        protected DecoderInputBuffer createInputBuffer() {
            return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        }

        @Override
        protected SimpleDecoderOutputBuffer createOutputBuffer() {
            // The release callback returns the buffer to this decoder's pool once the renderer is
            // done with it.
            return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
        }

        @Override
        protected Failure createUnexpectedDecodeException(Throwable error) {
            return new Failure("TV audio decode failed", error);
        }

        @Override
        protected Failure decode(DecoderInputBuffer input, SimpleDecoderOutputBuffer output, boolean reset) {
            try {
                // A Layer II header alone takes 4 bytes, so anything shorter cannot be a frame;
                // frames above 4096 bytes are refused as well.
                if (input.data == null || input.data.remaining() < 4 || input.data.remaining() > 4096) {
                    throw new IllegalArgumentException("Invalid Layer II frame size");
                }
                // duplicate gives an independent position, so JLayer's reads do not move the input
                // buffer's own position.
                this.input.frame = input.data.duplicate();
                // After a reset, for example a seek, fresh JLayer objects discard any state
                // carried over from earlier frames.
                if (reset || bitstream == null) {
                    bitstream = new Bitstream(this.input);
                    decoder = new Decoder();
                }
                Header header = bitstream.readFrame();
                if (header == null || header.layer() != 2) {
                    throw new IllegalArgumentException("Expected Layer II audio");
                }
                SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                // A mid-stream change of channels or rate would contradict the fixed output
                // format, so it is treated as a failure.
                if (samples.getChannelCount() != channels || samples.getSampleFrequency() != rate) {
                    throw new IllegalArgumentException("Audio format changed");
                }
                int sampleCount = samples.getBufferLength();
                // 32 subbands × 36 samples × 2 channels = 2304 is the largest count one stereo
                // Layer II frame can yield.
                if (sampleCount <= 0 || sampleCount > 32 * 36 * 2) {
                    throw new IllegalArgumentException("Invalid PCM frame size");
                }
                // Two bytes per 16-bit sample, e.g. 2304 samples need 4608 bytes; little-endian
                // order matches the PCM encoding declared in pcm.
                ByteBuffer bytes = output.init(input.timeUs, sampleCount * 2).order(ByteOrder.LITTLE_ENDIAN);
                short[] sourceSamples = samples.getBuffer();
                for (int index = 0; index < sampleCount; index++) bytes.putShort(sourceSamples[index]);
                // flip sets the limit to the bytes written and rewinds the position, so the sink
                // reads exactly this frame.
                bytes.flip();
                // A null result tells SimpleDecoder the frame decoded successfully.
                return null;
            } catch (Exception error) {
                // Errors are returned rather than thrown; SimpleDecoder hands the returned
                // exception to the renderer.
                return new Failure("Cannot decode broadcast audio", error);
            } finally {
                // Runs on success and failure alike: the frame is closed in JLayer, and FrameInput
                // reads as empty until the next decode.
                if (bitstream != null) bitstream.closeFrame();
                this.input.frame = null;
            }
        }

        @Override
        public void release() {
            super.release();
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (Exception ignored) {}
            }
        }
    }

    // Exposes the current Layer II frame to JLayer's Bitstream as a stream.
    static final class FrameInput extends InputStream {
        /**
         * Set only for the duration of one decode call; null means the stream is empty.
         */
        ByteBuffer frame;

        @Override
        public int available() {
            return frame == null ? 0 : frame.remaining();
        }

        @Override
        public int read() {
            // Returns -1 at the end of the current frame, as the InputStream contract requires.
            if (available() == 0) return -1;
            return frame.get() & 0xff;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) {
            // A zero-length request returns 0 even when no data remains, per the InputStream
            // contract.
            if (length == 0) return 0;
            if (available() == 0) return -1;
            // Copies no more than what remains, e.g. a request for 100 bytes with 40 left returns
            // 40.
            int read = Math.min(length, available());
            frame.get(bytes, offset, read);
            return read;
        }
    }
}
