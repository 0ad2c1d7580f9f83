/*
 * Lets the user pick an audio file, masters it off the main thread and offers the result for
 * saving. The pick button opens the document picker; onActivityResult hands the chosen Uri to
 * process, which decodes it, runs master, writes the WAV into the cache and posts back to the main
 * thread to set result and reveal the save button. Saving goes back through the picker with SAVE,
 * and store copies result to the chosen place. Both process and store run on the single worker, so
 * a copy and a new job never overlap, while result is only assigned on the main thread.
 */
package chat.oldy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio workshop of the services page: takes an audio file the user picks, trims the silence at
 * both ends, evens out its loudness and writes the result as a WAV (16-bit mono, AudioCodec.RATE),
 * which the user can then save wherever they like.
 */
public class AudioLabActivity extends Activity {
    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    static final int PICK = 1, SAVE = 2;
    /** Quieter than this (about -40 dBFS) counts as silence at the ends. */
    static final int QUIET = 328;
    /** The loudest sample is brought to 90 % of full scale. */
    static final double PEAK = 0.9 * Short.MAX_VALUE;

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so each task waits for the one before it.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    TextView status;
    TextView pick;
    TextView save;
    /** The last WAV made, in the cache until it is saved. */
    File result;

    /**
     * For example, 18 dp on a screen of density 2 gives 36 px.
     */
    int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new ThemeLayout(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(12));
        root.setFitsSystemWindows(true);
        TextView back = text("‹  " + I18n.t("Назад"), 16);
        back.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView head = text(I18n.t("Аудиомастерская"), 23);
        head.setTypeface(null, Typeface.BOLD);
        root.addView(head, new LinearLayout.LayoutParams(-1, dp(46)));
        status = text(I18n.t("Выберите аудиофайл до 2 минут: тишина по краям обрежется, громкость выровняется, результат сохранится в WAV."), 14);
        // Zero height with weight 1 lets the status take the space left over, which pushes the
        // buttons to the bottom.
        root.addView(status, new LinearLayout.LayoutParams(-1, 0, 1));
        pick = text(I18n.t("Выбрать аудио"), 17);
        style(pick, 0xff3879b1);
        pick.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), PICK));
        LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(-1, dp(56));
        button.setMargins(0, dp(6), 0, dp(6));
        root.addView(pick, button);
        save = text(I18n.t("Сохранить WAV"), 17);
        style(save, 0xff2b7a9c);
        // Hidden until process has produced a file to save.
        save.setVisibility(View.GONE);
        save.setOnClickListener(v -> {
            if (result != null) startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/wav")
                    .putExtra(Intent.EXTRA_TITLE, result.getName()), SAVE);
        });
        // Copied so Save gets the same height and margins as the pick button.
        root.addView(save, new LinearLayout.LayoutParams(button));
        setContentView(root);
    }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Notices.prefs(this).getString("theme", "dark").equals("light") ? 0xff20354b : 0xffe5f2ff);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(6), dp(4), dp(6), dp(4));
        return view;
    }

    void style(TextView view, int color) {
        GradientDrawable back = new GradientDrawable();
        back.setColor(color);
        back.setCornerRadius(dp(18));
        view.setBackground(back);
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // A cancelled picker or a reply without a Uri changes nothing.
        if (code != RESULT_OK || data == null || data.getData() == null) return;
        if (request == PICK) process(data.getData());
        else if (request == SAVE && result != null) store(result, data.getData());
    }

    /** Decodes, masters and writes the WAV on the worker; one file at a time. */
    void process(Uri source) {
        // Disabling pick keeps a second file from being queued while one runs, and hiding Save
        // keeps the old result from being offered while the worker replaces the lab folder.
        pick.setEnabled(false);
        save.setVisibility(View.GONE);
        status.setText(I18n.t("Обрабатываем…"));
        work.execute(() -> {
            try {
                short[] pcm = master(AudioCodec.decode(this, source));
                File folder = new File(getCacheDir(), "audio-lab");
                Vault.eraseTree(folder);
                folder.mkdirs();
                // The time in the name also becomes the title suggested when saving.
                File wav = new File(folder, "audio-" + System.currentTimeMillis() + ".wav");
                AudioCodec.wav(wav, pcm, AudioCodec.RATE);
                // Whole seconds, rounded down by integer division.
                long seconds = pcm.length / AudioCodec.RATE;
                ui.post(() -> {
                    // The activity may have closed while the worker ran; then its views are left
                    // alone.
                    if (isDestroyed()) return;
                    result = wav;
                    pick.setEnabled(true);
                    save.setVisibility(View.VISIBLE);
                    // For example, 75 seconds is shown as 1:15.
                    status.setText(I18n.t("Готово") + String.format(Locale.ROOT, " · %d:%02d · ", seconds / 60, seconds % 60)
                            + I18n.t("WAV, 32 кГц, моно"));
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (isDestroyed()) return;
                    pick.setEnabled(true);
                    // IOExceptions that carry a message, such as the one master throws, are shown
                    // as they are; anything else gets the generic text.
                    status.setText(e instanceof IOException && e.getMessage() != null ? e.getMessage()
                            : I18n.t("Не удалось обработать файл"));
                });
            }
        });
    }

    /**
     * Cuts what is quieter than QUIET at both ends, keeping 50 ms before and after the sound, and
     * scales the rest so the loudest sample reaches PEAK.
     */
    static short[] master(short[] pcm) throws IOException {
        int first = 0, last = pcm.length - 1;
        while (first < pcm.length && Math.abs(pcm[first]) < QUIET) first++;
        // Every sample is below QUIET, so there is nothing to keep.
        if (first == pcm.length) throw new IOException(I18n.t("В аудиофайле слишком мало звука"));
        while (Math.abs(pcm[last]) < QUIET) last--;
        // One twentieth of a second of samples, the 50 ms margin, clamped to the ends of the
        // array.
        int margin = AudioCodec.RATE / 20;
        first = Math.max(0, first - margin);
        last = Math.min(pcm.length - 1, last + margin);
        int peak = 0;
        for (int i = first; i <= last; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        // peak is at least QUIET, since the loud sample at first lies in the range, so there is no
        // division by zero; a peak of 16384 gives a gain of about 1.8.
        double gain = PEAK / peak;
        short[] out = new short[last - first + 1];
        for (int i = 0; i < out.length; i++)
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(pcm[first + i] * gain)));
        return out;
    }

    /** Copies the WAV to the place the user chose. */
    void store(File wav, Uri target) {
        work.execute(() -> {
            String message;
            // Both streams are closed however the copy ends.
            try (InputStream in = new FileInputStream(wav); OutputStream out = getContentResolver().openOutputStream(target)) {
                // A null stream from the resolver is treated as a failed save.
                if (out == null) throw new IOException();
                in.transferTo(out);
                message = I18n.t("Файл сохранён");
            } catch (Exception e) {
                message = I18n.t("Не удалось сохранить файл");
            }
            // An effectively final copy for the posted lambda.
            String shown = message;
            ui.post(() -> { if (!isDestroyed()) status.setText(shown); });
        });
    }

    @Override protected void onDestroy() {
        // Tasks already queued still run, which is why each posted callback checks isDestroyed.
        work.shutdown();
        super.onDestroy();
    }
}
