package chat.oldy;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Shows the single LiveCall.current session and closes itself once that session ends or is
 * replaced.
 */
public class CallActivity extends Activity {
  LiveCall.Session call;
  TextView state, endButton, acceptButton, micButton, speakerButton;
  final Handler ui = new Handler(Looper.getMainLooper());
  @Override public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // Runs before LiveCall.current is read, so the session check below sees whatever this restore
    // leaves.
    PendingIncoming.restore(this, getIntent().getStringExtra("sid"), false);
    call = LiveCall.current;
    // Without a current session, or when the intent's sid names another session, there is nothing
    // to show.
    if (call == null || getIntent().hasExtra("sid") && !call.sid.equals(getIntent().getStringExtra("sid"))) {
      finish();
      return;
    }
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(call.incoming && !call.accepted);
    } else {
      // Below API 27 the same request goes through window flags; the second flag is added only for
      // an unanswered incoming call.
      getWindow().addFlags(0x00080000 | (call.incoming && !call.accepted ? 0x00200000 : 0));
    }
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    ThemeLayout root = new ThemeLayout(this);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(16), dp(24), dp(16), dp(24));
    root.setOnApplyWindowInsetsListener((view, inserts) -> {
      // Once insets arrive, the vertical padding becomes 12dp plus the inset, replacing the
      // initial 24dp.
      view.setPadding(dp(16) + inserts.getSystemWindowInsetLeft(),
          dp(12) + inserts.getSystemWindowInsetTop(),
          dp(16) + inserts.getSystemWindowInsetRight(),
          dp(12) + inserts.getSystemWindowInsetBottom());
      return inserts;
    });
    // Caps the content width at 520dp on wide screens.
    ScrollView scroll = new ScrollView(this) {
      @Override protected void onMeasure(int width, int height) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(
            Math.min(MeasureSpec.getSize(width), dp(520)),
            MeasureSpec.EXACTLY), height);
      }
    };
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setGravity(Gravity.CENTER);
    LinearLayout panel = new LinearLayout(this);
    panel.setTag("call-opaque-panel");
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    panel.setPadding(dp(20), dp(22), dp(20), dp(20));
    CallSurface.panel(panel);
    panel.addView(new Art(this, avatar()),
        new LinearLayout.LayoutParams(dp(108), dp(108)));
    TextView name = text("@" + call.peer, 26);
    name.setTag("call-peer");
    name.setTypeface(null, Typeface.BOLD);
    panel.addView(name,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    state = text(call.state, 16);
    state.setTextColor(CallSurface.muted(this));
    state.setTag("call-state");
    panel.addView(state,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    acceptButton = action("Ответить", 0xFF126848, this::accept);
    acceptButton.setTag("call-accept");
    addAction(panel, acceptButton);
    LinearLayout controls = new LinearLayout(this);
    controls.setOrientation(LinearLayout.HORIZONTAL);
    micButton = action("Микрофон", 0xFF445264, () -> {
      call.mute();
      updateControls();
    });
    micButton.setTag("call-microphone");
    speakerButton = action("Громкая связь", 0xFF445264, () -> {
      call.speaker();
      updateControls();
    });
    speakerButton.setTag("call-speaker");
    LinearLayout.LayoutParams wide =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    wide.setMargins(0, dp(10), dp(5), dp(10));
    controls.addView(micButton, wide);
    wide = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    wide.setMargins(dp(5), dp(10), 0, dp(10));
    controls.addView(speakerButton, wide);
    panel.addView(controls,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    endButton = action("Завершить звонок", 0xFF982D43, () -> {
      // An unanswered incoming call is declined; any other call is ended.
      if (call.incoming && !call.accepted) call.decline();
      else call.end("Звонок завершён", true);
      finish();
    });
    endButton.setTag("call-end");
    addAction(panel, endButton);
    body.addView(panel,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    scroll.addView(body,
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(scroll,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Outgoing calls, and incoming ones opened with the "accept" extra, are accepted at once.
    if ((!call.incoming || getIntent().getBooleanExtra("accept", false)) && !call.accepted) accept();
    tick();
  }
  TextView action(String label, int color, Runnable click) {
    TextView button = text(I18n.t(label), 16);
    // 0xFF445264 doubles as the marker for neutral styling, so using another colour for the mic
    // and speaker buttons changes their style.
    if (color == 0xFF445264) CallSurface.neutral(button);
    else CallSurface.button(button, color);
    button.setOnClickListener(view -> click.run());
    return button;
  }
  void addAction(LinearLayout panel, TextView button) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(8);
    panel.addView(button, params);
  }
  void updateControls() {
    acceptButton.setVisibility(call.incoming && !call.accepted ? View.VISIBLE : View.GONE);
    // The mic stays disabled until the call is accepted and sendAudio is set.
    boolean ready = call.accepted && call.sendAudio;
    micButton.setEnabled(ready);
    micButton.setText(I18n.t(!DeviceMedia.hasMicrophone(this)
        ? "Нет микрофона"
        : !call.accepted ? "Микрофон · после ответа"
        : call.muted ? "Микрофон выключен" : "Микрофон включён"));
    speakerButton.setEnabled(call.accepted);
    speakerButton.setText(I18n.t(call.speaker ? "Громкая связь: вкл." : "Громкая связь: выкл."));
  }
  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents for a stale, ended or different session are ignored.
    if (call == null || call != LiveCall.current || call.ended) return;
    if (!call.sid.equals(intent.getStringExtra("sid"))) return;
    setIntent(intent);
    if (intent.getBooleanExtra("accept", false) && !call.accepted) accept();
  }
  int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
  String avatar() {
    try {
      JSONObject peer = call.vault.peer(call.peer);
      return peer == null ? "preset:0" : peer.optString("avatar", "preset:0");
    } catch (Exception ignored) {
      return "preset:0";
    }
  }
  TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(CallSurface.ink(this));
    view.setTextSize(size);
    view.setPadding(dp(8), dp(10), dp(8), dp(10));
    view.setGravity(Gravity.CENTER);
    return view;
  }
  void accept() {
    // The session may have ended or been replaced between the tap and this call.
    if (call == null || call != LiveCall.current || call.ended) {
      finish();
      return;
    }
    // Without a microphone there is nothing to ask, and accepting goes ahead directly.
    if (DeviceMedia.hasMicrophone(this) && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 80 must match the check in onRequestPermissionsResult.
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 80);
      return;
    }
    getSystemService(NotificationManager.class).cancel(410);
    PushDelivery.accept(this, call.vault, () -> call.start());
  }
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Continues accepting on any result, granted or denied.
    if (requestCode == 80) PushDelivery.accept(this, call.vault, () -> call.start());
  }
  /**
   * Refreshes the screen every 500ms and finishes once the call has ended.
   */
  void tick() {
    if (isFinishing()) return;
    if (call.ended) {
      finish();
      return;
    }
    updateControls();
    endButton.setText(I18n.t(call.incoming && !call.accepted ? "Отклонить" : "Завершить звонок"));
    long seconds = 0;
    // connectedAt must use the elapsedRealtime clock; 125 seconds shows as "2:05".
    if (call.connected) seconds = (SystemClock.elapsedRealtime() - call.connectedAt) / 1000;
    // The timer is shown only while the state equals the translated "На связи" text; any other
    // state is shown as is.
    state.setText(call.connected && call.state.equals(I18n.t("На связи"))
        ? String.format(Locale.ROOT, I18n.t("На связи · %d:%02d"),
            seconds / 60, seconds % 60) : call.state);
    ui.postDelayed(this::tick, 500);
  }
  @Override protected void onDestroy() {
    // Removes the pending tick so it cannot run after the activity is gone.
    ui.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
