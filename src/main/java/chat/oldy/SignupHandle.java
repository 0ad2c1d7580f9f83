/*
 * Checks a signup handle as the user types. It normalizes and validates the text locally, then
 * asks the server whether the handle is free once 400 ms pass without further edits, and shows the
 * answer in the status view. A generation counter and the host root view captured at bind time
 * drop stale replies, so only the latest edit on the same screen updates the status.
 */
package chat.oldy;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class SignupHandle {
  /**
   * One worker with a one-slot queue: if a lookup is running and another is waiting, a newer task
   * evicts the waiting one, so at most one lookup is ever pending.
   */
  static final ExecutorService io = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
  static void bind(MainActivity host, EditText input, TextView status, TextView picker) {
    AtomicInteger generation = new AtomicInteger();
    Runnable[] debounce = new Runnable[1];
    View actualRoot = host.root;
    Runnable check = () -> {
      // Each run bumps the generation, and a delayed or finished lookup gives up if its captured
      // value is no longer current.
      int current = generation.incrementAndGet();
      if (debounce[0] != null) host.ui.removeCallbacks(debounce[0]);
      // For example " @Alice_1 " becomes "alice_1".
      final String handle = input.getText().toString().trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
      status.setTextColor(host.MUTED);
      if (!handle.matches("[a-z0-9_]{3,24}")) {
       status.setText(I18n.t("От 3 до 24 символов: латиница, цифры или _"));
       return;
      }
      status.setText(I18n.t("Проверяем @") + handle + "…");
      debounce[0] = () -> io.execute(() -> {
       if (current != generation.get() || actualRoot != host.root) return;
       try {
        JSONObject reply = host.api.call("/handles?handle=" + handle, null, "");
        host.runOnUiThread(() -> { if (current != generation.get() || actualRoot != host.root) return; boolean free = reply.optBoolean("available"); status.setText(free ? "✓ @" + handle + I18n.t(" свободен") : "@" + handle + I18n.t(" уже занят — выбери другой")); status.setTextColor(free ? host.light ? 0xff177560 : 0xff86dfc6 : host.light ? 0xffac3457 : 0xfffba5b5); });
       } catch (Exception ignored) { host.runOnUiThread(() -> { if (current == generation.get() && actualRoot == host.root) status.setText(I18n.t("Проверка ника временно недоступна. Можно нажать «Получить код» — проверим ещё раз. Нажми здесь для повтора.")); }); }
      });
      // The previous pending post was removed above, so a lookup is queued only after 400 ms with
      // no new edits.
      host.ui.postDelayed(debounce[0], 400);
    };
    input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { check.run(); } public void afterTextChanged(Editable s) {} });
    // Tapping the status reruns the check, which is the retry the failure message offers.
    status.setOnClickListener(v -> check.run());
    check.run();
  }
}
