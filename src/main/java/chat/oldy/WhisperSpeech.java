package chat.oldy;

import java.io.File;
import java.util.concurrent.CancellationException;

/**
 * On-device speech-to-text for a voice note: makes sure the language's model is installed
 * (SpeechModels, bundled or downloaded) and runs the local recogniser over the decoded audio
 * (SpeechNotes.recognize). Nothing leaves the phone but the model download.
 */
final class WhisperSpeech {
    /** The thread running recognize, or null; cancel() interrupts it. */
    static Thread running;

    /** The transcript, or "" when no speech was found. */
    static String recognize(MainActivity activity, byte[] encoded, String language, SpeechNotes.Job job) throws Exception {
        synchronized (WhisperSpeech.class) { running = Thread.currentThread(); }
        try {
            File model = SpeechModels.ensure(activity, language, job);
            if (job.cancelled()) throw new CancellationException();
            String text = SpeechNotes.recognize(model, encoded, job);
            if (job.cancelled()) throw new CancellationException();
            return text;
        } finally {
            synchronized (WhisperSpeech.class) {
                running = null;
                // An interrupt that came in after the work ended is dropped here, so it cannot
                // reach whatever the worker runs next.
                Thread.interrupted();
            }
        }
    }

    /**
     * Stops a running recognition at once: the decode loop ends on the interrupt, and blocking
     * waits are woken. The job's own flag, which SpeechNotes.cancel raised first, does the rest.
     */
    static synchronized void cancel() {
        if (running != null) running.interrupt();
    }
}
