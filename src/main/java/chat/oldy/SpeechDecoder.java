package chat.oldy;

import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Turns a recording (a voice note's AAC in MP4, or any audio attachment) into the 16 kHz mono
 * 16-bit little-endian PCM that speech recognition takes, in chunks, through AudioCodec's decode
 * loop. Recordings over ten minutes are refused.
 */
final class SpeechDecoder {
    static final int RATE = 16000, MAX_SECONDS = 600;
    /** 8000 bytes are 4000 samples, a quarter of a second at 16 kHz. */
    static final int CHUNK = 8000;

    interface Consumer {
        boolean cancelled();
        /** audio holds size bytes of PCM; position is the seconds of audio decoded so far. */
        void accept(byte[] audio, int size, double position) throws Exception;
    }

    static String limit() {
        return LegalCenter.tr("Распознаём записи до 10 минут", "Only recordings up to 10 minutes");
    }

    /**
     * Throws when the container says the audio runs longer than ten minutes. A container without
     * a duration passes; decode stops such a file at the same limit.
     */
    static void validateDuration(byte[] encoded) throws Exception {
        MediaExtractor extractor = open(encoded);
        try {
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (!format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) continue;
                if (format.containsKey(MediaFormat.KEY_DURATION)
                        && format.getLong(MediaFormat.KEY_DURATION) > MAX_SECONDS * 1_000_000L)
                    throw new IOException(limit());
                return;
            }
            throw new IOException(I18n.t("В файле нет аудиодорожки"));
        } finally {
            extractor.release();
        }
    }

    /**
     * Hands the decoded audio to c in chunks of CHUNK bytes (the last may be shorter). Throws
     * CancellationException once c reports cancelled, checked before each chunk.
     */
    static void decode(byte[] encoded, Consumer c) throws Exception {
        MediaExtractor extractor = open(encoded);
        try {
            byte[] chunk = new byte[CHUNK];
            int[] filled = {0};
            long[] samples = {0};
            AudioCodec.decode(extractor, RATE, MAX_SECONDS, limit(), 0, value -> {
                chunk[filled[0]++] = (byte) value;
                chunk[filled[0]++] = (byte) (value >> 8);
                samples[0]++;
                if (filled[0] == CHUNK) {
                    deliver(c, chunk, CHUNK, samples[0]);
                    filled[0] = 0;
                }
            });
            if (filled[0] > 0) deliver(c, chunk, filled[0], samples[0]);
        } finally {
            extractor.release();
        }
    }

    static void deliver(Consumer c, byte[] chunk, int size, long samples) throws Exception {
        if (c.cancelled()) throw new CancellationException();
        c.accept(chunk, size, samples / (double) RATE);
    }

    /** An extractor reading the recording straight from memory. */
    static MediaExtractor open(byte[] encoded) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(new MediaDataSource() {
                @Override public int readAt(long position, byte[] buffer, int offset, int size) {
                    if (position >= encoded.length) return -1;
                    int count = (int) Math.min(size, encoded.length - position);
                    System.arraycopy(encoded, (int) position, buffer, offset, count);
                    return count;
                }
                @Override public long getSize() { return encoded.length; }
                @Override public void close() {}
            });
            return extractor;
        } catch (IOException | RuntimeException unreadable) {
            extractor.release();
            throw new IOException(LegalCenter.tr("Не удалось прочитать запись", "The recording cannot be read"), unreadable);
        }
    }
}
