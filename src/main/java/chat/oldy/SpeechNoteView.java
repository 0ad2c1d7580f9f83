/*
 * Shows a transcription control for one voice message: a progress spinner, and a button that
 * starts transcription when nothing is saved or otherwise expands and collapses the stored
 * transcript below it. update rebuilds every control from SpeechNotes state, and tick reruns it
 * every 300 ms while the view is attached and a SpeechNotes job exists.
 */
package chat.oldy;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

final class SpeechNoteView extends LinearLayout {
    final MainActivity activity;
    /**
     * owner is taken from the activity once; saved transcripts are read from it, and the active
     * job's account is matched against its nick.
     */
    final Vault owner;
    final JSONObject message;
    final String mid;
    final TextView button;
    final TextView transcript;
    final ProgressBar progress;
    boolean expanded;
    /**
     * Polling stops by itself once no job remains, after one final update has shown the finished
     * state.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            if (isAttachedToWindow() && SpeechNotes.job != null) postDelayed(this, 300);
        }
    };

    SpeechNoteView(MainActivity activity, JSONObject message) {
        super(activity);
        this.activity = activity;
        owner = activity.vault;
        this.message = message;
        mid = message.optString("id");
        setOrientation(VERTICAL);
        LinearLayout controls = activity.row();
        progress = new ProgressBar(activity);
        controls.addView(progress, new LinearLayout.LayoutParams(activity.dp(22), activity.dp(22)));
        // removeCallbacks before post keeps a single tick chain when the button is pressed again.
        button = activity.button("", false, () -> {
            // A reused row stays attached, so its polling is started here as well.
            if (SpeechNotes.saved(owner, mid).isEmpty()) { CloudSpeech.choose(activity, message); removeCallbacks(tick); post(tick); }
            else { expanded = !expanded; update(); }
        });
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(button, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        addView(controls);
        transcript = activity.label("", 14, activity.TEXT);
        transcript.setTextIsSelectable(true);
        transcript.setLineSpacing(activity.dp(3), 1);
        transcript.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        addView(transcript);
        update();
    }

    void update() {
        String text = SpeechNotes.saved(owner, mid);
        SpeechNotes.Job active = SpeechNotes.job;
        // mine is true only when the running job belongs to this message id under the same
        // account, so other rows keep their normal button.
        boolean mine = active != null && active.account.equals(owner.nick()) && active.mid.equals(mid);
        progress.setVisibility(mine ? VISIBLE : GONE);
        // A duration above 10 * 60 * 1000 = 600,000 gives a disabled, dimmed button showing
        // SpeechDecoder.limit().
        boolean tooLong = message.optLong("duration") > 10 * 60 * 1000L;
        button.setEnabled(!tooLong);
        button.setAlpha(tooLong ? .6f : 1);
        // The label is chosen in this order: the length limit, then this message's running job
        // with its status and a cancel label, then the transcribe prompt when nothing is saved,
        // then expand or collapse.
        button.setText(tooLong
                ? SpeechDecoder.limit()
                : mine
                ? active.status + " · " + LegalCenter.tr("Отмена", "Cancel")
                : text.isEmpty()
                ? LegalCenter.tr("Перевести в текст", "Transcribe to text")
                : LegalCenter.tr(expanded ? "Aa  Свернуть текст" : "Aa  Развернуть текст",
                expanded ? "Aa  Collapse text" : "Aa  Expand text"));
        // The transcript is shown only while expanded and non-empty.
        transcript.setVisibility(expanded && !text.isEmpty() ? VISIBLE : GONE);
        transcript.setMaxLines(expanded ? Integer.MAX_VALUE : 4);
        transcript.setText(text);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching restarts polling, so a job that is still running when a row comes back on
        // screen keeps updating.
        post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        // Removing the callback on detach stops the 300 ms polling for a view that is no longer in
        // the window.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
