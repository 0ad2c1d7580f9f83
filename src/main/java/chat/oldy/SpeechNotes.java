/*
 * Runs at most one speech-to-text job at a time for a voice message and stores the resulting text
 * in the vault. choose checks the duration limit and any running job, then asks for a language.
 * start registers the shared static Job and hands the work to a single background thread. That
 * thread makes sure a local audio file exists, recognizes it with the cloud or Whisper path, and
 * writes the text into the vault's "transcripts" object under the message id. The UI reads the
 * transcript back through saved and reads progress from the Job's status and cancel fields;
 * recognize is a separate Vosk-based recognizer that reports through the same Progress interface.
 */
package chat.oldy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

final class SpeechNotes {
    /**
     * The job currently in progress, or null when idle; volatile because the UI thread reads it
     * while the worker clears it in its finally block.
     */
    static volatile Job job;
    /**
     * Recognition tasks run one after another on this one background thread.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Only raises the flag and stops Whisper; the worker notices it at its next checkpoint and
     * clears job itself, so job stays set until that happens.
     */
    static synchronized void cancel() {
        if (job != null) {
            job.cancel = true;
            WhisperSpeech.cancel();
        }
    }

    /**
     * A non-empty "transcript" field on the message takes precedence over the vault's
     * "transcripts" map; any exception yields "" so callers can treat failure as "no transcript".
     */
    static String saved(Vault vault, String id) {
        try {
            if (vault.uiRead()) {
                JSONObject message = vault.message(id);
                if (message != null && !message.optString("transcript").isEmpty())
                    return message.optString("transcript");
                return vault.view().bucket("transcripts").optString(id);
            }
            // Locks the vault because the worker writes the transcripts map under the same lock.
            synchronized (vault) {
                JSONObject message = vault.message(id);
                String value;
                if (message != null && !message.optString("transcript").isEmpty())
                    value = message.optString("transcript");
                else {
                    JSONObject transcripts = vault.data.optJSONObject("transcripts");
                    if (transcripts == null) return "";
                    value = transcripts.optString(id);
                }
                return value;
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    static void choose(MainActivity activity, JSONObject message) {
        // 600000 ms is ten minutes; longer recordings are refused before any dialog opens.
        if (message.optLong("duration") > 600000L) {
            activity.error(SpeechDecoder.limit()); return;
        }
        Job current = job;
        if (current != null) {
            // Tapping the same message again for the same account cancels its job, while any other
            // message is refused until the running job ends.
            if (current.account.equals(activity.vault.nick()) && current.mid.equals(message.optString("id"))) cancel();
            else activity.error("Дождитесь завершения текущего распознавания");
            return;
        }
        // The first item maps to "ru" and the second to "en".
        activity.dialog().setTitle("Язык записи")
                .setItems(new String[]{"Русский", "English"},
                        (d, w) -> start(activity, message, w == 0 ? "ru" : "en")).show();
    }

    static void start(MainActivity activity, JSONObject message, String language) {
        start(activity, message, language, false);
    }

    /**
     * Because the method is synchronized and returns while job is set, a second call never starts
     * a parallel job. The status is set before the task is queued, so the render at the end
     * already shows it.
     */
    static synchronized void start(MainActivity activity, JSONObject message, String language,
                                   final boolean cloud) {
        if (job != null) return;
        Vault vault = activity.vault;
        final Job current = new Job(vault.nick(),
                message.optString("id"));
        job = current;
        current.status = LegalCenter.tr("Подготавливаем аудио…",
                "Preparing audio…");
        worker.execute(() -> {
            try {
                JSONObject item = vault.message(current.mid);
                if (item == null) throw new IOException(I18n.t("Сообщение удалено"));
                // Without a usable local file, fetch the audio from the cloud copy first.
                if (!item.has("local") || !MediaFiles.path(activity, item.optString("local")).isFile()) {
                    if (item.optString("cloud_blob").isEmpty())
                        throw new IOException(LegalCenter.tr("Сначала загрузи аудиофайл из сообщения",
                                "Download the message's audio file first"));
                    CloudMedia.download(activity, vault, item);
                    item = vault.message(current.mid);
                }
                // Cancellation checkpoint before reading and decoding the audio.
                if (current.cancelled()) throw new CancellationException();
                byte[] sealed = MediaFiles.bytes(activity, item.getString("local"));
                // The decoded audio length is checked here, independent of the "duration" field
                // that choose tested.
                SpeechDecoder.validateDuration(sealed);
                String text = cloud
                        ? CloudSpeech.recognize(activity, vault, sealed, language, current)
                        : WhisperSpeech.recognize(activity, sealed, language, current);
                // The result is discarded if the job was cancelled, the vault was erased or
                // replaced, or the message was deleted while recognition ran.
                if (current.cancelled() || vault.erased || vault != activity.vault
                        || vault.message(current.mid) == null)
                    throw new CancellationException();
                if (text.isEmpty()) throw new IOException(LegalCenter.tr(
                        "Разборчивая речь не найдена. Попробуй другой язык.",
                        "No clear speech found. Try the other language."));
                // A repeated transcription of the same message overwrites the earlier text.
                synchronized (vault) {
                    JSONObject transcripts = vault.data.optJSONObject("transcripts");
                    if (transcripts == null) {
                        transcripts = new JSONObject();
                        vault.data.put("transcripts", transcripts);
                    }
                    transcripts.put(current.mid, text);
                    vault.save();
                }
            } catch (CancellationException ignored) {
            } catch (Throwable failure) {
                if (!current.cancelled()) activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && activity.vault == vault)
                        activity.error(failure instanceof OutOfMemoryError
                                ? LegalCenter.tr("Не хватает памяти для распознавания",
                                        "Not enough memory for recognition")
                                : Api.message(failure));
                });
            } finally {
                // Clears only this job's own slot before the final re-render, so the UI stops
                // showing progress.
                if (job == current) job = null;
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed() && activity.vault == vault
                            && activity.screen.equals("chat")) activity.renderMessages();
                });
            }
        });
        activity.renderMessages();
    }

    /**
     * Vosk recognizer fed with decoded audio at a 16000 Hz sample rate. Each completed utterance
     * is appended as it arrives, and the status is updated only when the whole-second position
     * changes; for example, positions 3.2 and 3.7 give one update and 4.1 gives the next.
     */
    static String recognize(File model, byte[] encoded,
                            SpeechModels.Progress progress) throws Exception {
        LibVosk.setLogLevel(LogLevel.WARNINGS);
        final StringBuilder text = new StringBuilder();
        progress.status(LegalCenter.tr("Открываем языковую модель…",
                "Opening language model…"));
        try (Model voskModel = new Model(model.getAbsolutePath());
             final Recognizer recognizer = new Recognizer(voskModel, 16000.0F)) {
            SpeechDecoder.decode(encoded, new SpeechDecoder.Consumer() {
                int displayed = -1;
                @Override
                public boolean cancelled() {
                    return progress.cancelled();
                }
                @Override
                public void accept(byte[] audio, int size, double position) throws Exception {
                    if (recognizer.acceptWaveForm(audio, size)) append(text, recognizer.getResult());
                    int seconds = (int) position;
                    if (seconds != displayed) {
                        displayed = seconds;
                        progress.status(LegalCenter.tr("Распознаём · ", "Transcribing · ")
                                + VideoLibraryStore.time(position));
                    }
                }
            });
            // Flushes the last, unfinished utterance, which acceptWaveForm has not yet reported.
            append(text, recognizer.getFinalResult());
        }
        return text.toString().trim();
    }

    /**
     * Takes the "text" field of a Vosk JSON result and adds it with a single space separator. The
     * 60,000-character cap counts that separator: a 59,990-character transcript plus a space and a
     * 10-character piece reaches 60,001 and throws.
     */
    static void append(StringBuilder target, String recognizerResult) throws Exception {
        String piece = new JSONObject(recognizerResult).optString("text").trim();
        if (piece.isEmpty()) return;
        if (target.length() > 0) target.append(' ');
        if (target.length() + piece.length() > 60_000)
            throw new IOException("Transcript too long");
        target.append(piece);
    }

    /**
     * Shared between the UI and the worker: account and mid identify the job, while cancel and
     * status are volatile because one thread writes them and another reads them.
     */
    static final class Job implements SpeechModels.Progress {
        final String account;
        final String mid;
        volatile boolean cancel;
        volatile String status = "";

        Job(String account, String mid) {
            this.account = account;
            this.mid = mid;
        }
        @Override
        public boolean cancelled() {
            return cancel;
        }
        @Override
        public void status(String value) {
            status = value;
        }
    }
}
