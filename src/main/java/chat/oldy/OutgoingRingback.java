/*
 * Plays an outgoing-call ringback tone. start and stop flip a volatile flag under the object lock,
 * while creating, pulsing and releasing the tone generator all run on the main thread through
 * posted runnables. After close, start does nothing.
 */
package chat.oldy;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

final class OutgoingRingback {
    final Handler main = new Handler(Looper.getMainLooper());
    private ToneGenerator tone;
    volatile boolean playing;
    volatile int pulses;
    private boolean closed;
    // Plays a one-second ringback tone every four seconds while playing.
    final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            if (!playing || closed) return;
            try {
                // Created lazily on the main thread, so after a failure has released it, the next
                // pulse builds a new generator.
                if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 65);
                // Counts only tones the generator accepted.
                if (tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000)) pulses++;
            } catch (RuntimeException e) {
                release();
            }
            if (playing && !closed) main.postDelayed(this, 4000);
        }
    };

    synchronized void start() {
        if (closed || playing) return;
        playing = true;
        // Drops any pending pulse so that a quick restart keeps a single repeating chain.
        main.removeCallbacks(pulse);
        main.post(pulse);
    }

    synchronized void stop() {
        playing = false;
        main.post(() -> {
            synchronized (this) {
                // A start that ran after this stop was posted wins, so the generator is kept.
                if (playing) return;
                main.removeCallbacks(pulse);
                release();
            }
        });
    }

    synchronized void close() {
        closed = true;
        stop();
    }

    private void release() {
        if (tone == null) return;
        try {
            tone.stopTone();
            tone.release();
        } catch (RuntimeException ignored) {}
        tone = null;
    }
}
