/*
 * Builds small shared chat activities (poll, shared list, wheel, draw and timer) and a local
 * pair-matching game. Creating an activity sends a chat message whose "mini" object holds the
 * structured data and whose "text" holds a readable summary. Each later action sends another
 * message carrying a "mini_update" with the same id and type. Rendering rebuilds the current state
 * from the vault by replaying those updates in time order, so the vault's messages are the only
 * shared state and this class keeps none beyond its random source.
 */
package chat.oldy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MiniTools {
    /**
     * One secure random source serves the wheel and draw picks and the memory-game shuffle.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Any type not matched by the first four tests, including "draw", falls through to the last
     * title.
     */
    static String title(String type) { return type.equals("poll") ? "Опрос" : type.equals("list") ? "Совместный список" : type.equals("timer") ? "Таймер" : type.equals("wheel") ? "Колесо выбора" : "Жеребьёвка"; }
    /**
     * Null returns false, which lets render skip messages without a mini. The id must be 36
     * lowercase hex-or-dash characters, the format UUID.toString produces. The type must be one of
     * five names, and the title may have at most 200 characters.
     */
    static boolean valid(JSONObject item) {
        if (item == null || !item.optString("id").matches("[a-f0-9-]{36}") || !item.optString("type").matches("poll|list|timer|wheel|draw") || item.optString("title").length() > 200) return false;
        JSONArray items = item.optJSONArray("items");
        // A timer needs only a positive end time; the items check below applies to the other four
        // types.
        if (item.optString("type").equals("timer")) return item.optLong("until") > 0;
        // Items need 2 to 20 entries, and their serialized JSON must be at most 4000 characters.
        return items != null && items.length() >= 2 && items.length() <= 20 && items.toString().length() <= 4_000;
    }
    static void choose(MainActivity m) {
        // Each button opens the creation form for its type on top of this chooser sheet.
        LinearLayout content = m.col(); for (String type : new String[]{"poll", "list", "wheel", "draw", "timer"}) { content.addView(m.button(title(type), false, () -> create(m, type))); m.space(content, 6); }
        m.sheet("Вместе в чате", content);
    }
    static void create(MainActivity m, String type) {
        LinearLayout root = m.col(); EditText name = m.field(root, "Название", false); name.setText(title(type));
        // The timer form takes a number of minutes, pre-filled with 5; the other types take one
        // option per line.
        EditText source = m.field(root, type.equals("timer") ? "Минуты, от 1 до 1440" : "Варианты, каждый с новой строки", false); source.setSingleLine(false); source.setMinLines(type.equals("timer") ? 1 : 4); if (type.equals("timer")) { source.setInputType(InputType.TYPE_CLASS_NUMBER); source.setText("5"); }
        // A target chat is fixed only when the user is on the chat screen; otherwise an empty peer
        // makes the button ask for a chat. The placeholder action is replaced by the listener set
        // just below.
        String peer = m.screen.equals("chat") ? m.chat : ""; TextView primary = m.button(peer.isEmpty() ? "Выбрать чат" : "Отправить в этот чат", true, () -> {});
        root.addView(primary); primary.setOnClickListener(v -> {
            try {
                // A random UUID string always matches the id pattern that valid requires.
                JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type).put("title", name.getText().toString().trim());
                String text = item.getString("title");
                if (type.equals("timer")) {
                    // Empty or non-numeric input throws here and ends in the error toast from the
                    // catch block.
                    int minutes = Integer.parseInt(source.getText().toString().trim());
                    if (minutes < 1 || minutes > 1_440) throw new IllegalArgumentException();
                    // The multiplication is done in long, so 1440 minutes gives 86,400,000 ms
                    // without int overflow.
                    item.put("until", System.currentTimeMillis() + minutes * 60_000L); text += " · " + minutes + " мин";
                } else { JSONArray choices = new JSONArray(); for (String line : source.getText().toString().split("\\n")) { String clean = line.trim(); if (!clean.isEmpty()) { if (clean.length() > 160 || choices.length() >= 20) throw new IllegalArgumentException(); choices.put(clean); text += "\n• " + clean; } } item.put("items", choices); }
                // Blank lines were skipped, so a single non-empty line yields one choice and fails
                // the two-item minimum; an all-blank title is also rejected.
                if (!valid(item) || item.optString("title").isEmpty()) throw new IllegalArgumentException();
                // The sheet is dismissed before sending so the form does not stay open behind the
                // chat or the chat picker.
                JSONObject content = new JSONObject().put("kind", "text").put("text", text).put("mini", item); if (m.activeSheet != null) m.activeSheet.dismiss(); if (peer.isEmpty()) ChatSharing.choose(m, content); else ChatSharing.send(m, peer, content);
            } catch (Exception e) { m.error(type.equals("timer") ? "Укажите название и время от 1 до 1440 минут." : "Укажите название и от 2 до 20 вариантов, до 160 символов каждый."); }
        }); m.sheet(title(type), root);
    }
    /**
     * Collects updates for one activity: messages in the same chat whose update id and type match
     * the mini. It works on a copy of the vault.
     */
    static List<JSONObject> updates(MainActivity m, JSONObject message, JSONObject mini) throws Exception {
        JSONArray messages = m.vault.copy().getJSONArray("messages"); List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) { JSONObject one = messages.getJSONObject(i); JSONObject update = one.optJSONObject("mini_update"); if (update != null && one.optString("peer").equals(message.optString("peer")) && update.optString("id").equals(mini.optString("id")) && update.optString("type").equals(mini.optString("type"))) result.add(one); }
        // The list is sorted by ascending time, so when render replays it the newest update for a
        // voter or item wins.
        result.sort(Comparator.comparingLong(entry -> entry.optLong("time"))); return result;
    }
    static void update(MainActivity m, JSONObject message, JSONObject mini, int choice, boolean done) {
        // An out-of-range choice makes getString throw, which is reported through the error
        // handler. The text prefix marks a vote, a checkbox state, or (for wheel and draw) a
        // result.
        try { String type = mini.optString("type"); JSONObject update = new JSONObject().put("id", mini.getString("id")).put("type", type).put("choice", choice).put("done", done); String item = mini.getJSONArray("items").getString(choice); String text = (type.equals("poll") ? "Голос: " : type.equals("list") ? (done ? "☑ " : "☐ ") : "Выпало: ") + item; ChatSharing.send(m, message.getString("peer"), new JSONObject().put("kind", "text").put("text", text).put("mini_update", update)); }
        catch (Exception e) { m.error(Api.message(e)); }
    }
    static void render(MainActivity m, LinearLayout body, JSONObject message) throws Exception {
        // Messages that fail validation render nothing.
        JSONObject mini = message.optJSONObject("mini"); if (!valid(mini)) return; String type = mini.getString("type"); TextView heading = m.label(mini.optString("title"), 18, m.TEXT); heading.setTypeface(null, Typeface.BOLD); body.addView(heading); m.space(body, 8);
        // Remaining seconds round up: 1500 ms left shows 2 seconds, and 0 or less shows the
        // expired text. The tick reposts itself each second only while time remains, the activity
        // is alive, the chat screen is shown and the label is attached, so a closed chat stops the
        // loop.
        if (type.equals("timer")) { TextView value = m.label("", 24, m.TEXT); body.addView(value); Runnable tick = new Runnable() { public void run() { long left = Math.max(0, (mini.optLong("until") - System.currentTimeMillis() + 999) / 1_000); value.setText(left == 0 ? "Время вышло" : VideoLibraryStore.time(left)); if (left > 0 && !m.isDestroyed() && m.screen.equals("chat") && value.isAttachedToWindow()) m.ui.postDelayed(this, 1_000); } }; m.ui.post(tick); body.addView(m.button("Напомнить в конце", false, () -> PersonalReminders.put(m, message, mini.optLong("until")))); return; }
        JSONArray choices = mini.getJSONArray("items"); List<JSONObject> updates = updates(m, message, mini);
        // Votes are keyed by voter: own outgoing messages use the own nick, others use "from".
        // Replaying in time order leaves each voter's last valid vote, and the button for the
        // user's own current choice is highlighted.
        if (type.equals("poll")) { Map<String, Integer> votes = new HashMap<>(); for (JSONObject one : updates) { int choice = one.getJSONObject("mini_update").optInt("choice", -1); if (choice >= 0 && choice < choices.length()) votes.put(one.optBoolean("out") ? m.vault.nick() : one.optString("from"), choice); } for (int i = 0; i < choices.length(); i++) { int count = 0; for (int vote : votes.values()) if (vote == i) count++; int index = i; body.addView(m.button(choices.getString(i) + " · " + count, Objects.equals(votes.get(m.vault.nick()), i), () -> update(m, message, mini, index, false))); m.space(body, 5); } return; }
        // Each item's state is the done flag of its latest update. The box is checked before its
        // listener is attached, so drawing the list never sends updates.
        if (type.equals("list")) { boolean[] done = new boolean[choices.length()]; for (JSONObject one : updates) { JSONObject update = one.getJSONObject("mini_update"); int choice = update.optInt("choice", -1); if (choice >= 0 && choice < done.length) done[choice] = update.optBoolean("done"); } for (int i = 0; i < choices.length(); i++) { CheckBox box = new CheckBox(m); box.setText(choices.getString(i)); box.setTextColor(m.TEXT); box.setChecked(done[i]); int index = i; box.setOnCheckedChangeListener((view, checked) -> update(m, message, mini, index, checked)); body.addView(box); } return; }
        // Wheel and draw show the latest update's pick as the result. A new pick is made locally:
        // the wheel sends it after its animation ends, while draw sends it at once.
        Wheel wheel = type.equals("wheel") ? new Wheel(m, choices) : null; if (wheel != null) body.addView(wheel, new LinearLayout.LayoutParams(m.dp(205), m.dp(205))); else m.paragraph(body, choices.length() + " участников"); if (!updates.isEmpty()) { int choice = updates.get(updates.size() - 1).getJSONObject("mini_update").optInt("choice", -1); if (choice >= 0 && choice < choices.length()) body.addView(m.label("Выпало: " + choices.getString(choice), 17, m.TEXT)); } body.addView(m.button(type.equals("wheel") ? "Крутить колесо" : "Выбрать случайно", true, () -> { int chosen = RANDOM.nextInt(choices.length()); if (wheel == null) update(m, message, mini, chosen, false); else wheel.spin(chosen, () -> update(m, message, mini, chosen, false)); }));
    }

    static void memory(MainActivity m) {
        // Four emoji, each twice, are shuffled into eight tiles. The mutable game state lives in
        // one-element arrays so the click lambdas can change it: first is the index of the tile
        // opened this turn or -1, and busy blocks clicks while a mismatch is shown.
        LinearLayout root = m.col(); TextView status = m.label("Найдите четыре пары", 16, m.TEXT); root.addView(status); GridLayout grid = new GridLayout(m); grid.setColumnCount(4); root.addView(grid, new LinearLayout.LayoutParams(-1, -2)); List<String> cards = new ArrayList<>(Arrays.asList("🐈","🐕","🦊","🐼","🐈","🐕","🦊","🐼")); Collections.shuffle(cards, RANDOM); TextView[] buttons = new TextView[8]; boolean[] open = new boolean[8]; int[] first = {-1}; int[] steps = {0}; boolean[] busy = {false};
        // Clicks are ignored while busy, on matched tiles, or on the tile already open. A second
        // tile ends the turn and adds a step. Matching tiles stay open, and the pair count is open
        // tiles divided by two, with eight open meaning done. A mismatch hides both tiles after
        // 700 ms. Zero width with weight 1 makes the four columns equal. Replay opens a fresh game
        // in a new sheet.
        for (int i = 0; i < 8; i++) { TextView tile = m.button("?", false, () -> {}); buttons[i] = tile; tile.setTextSize(28); int index = i; tile.setOnClickListener(view -> { if (busy[0] || open[index] || first[0] == index) return; tile.setText(cards.get(index)); if (first[0] < 0) { first[0] = index; return; } int other = first[0]; first[0] = -1; steps[0]++; if (cards.get(other).equals(cards.get(index))) { open[index] = open[other] = true; int pairs = 0; for (boolean item : open) if (item) pairs++; status.setText(pairs == 8 ? "Готово! Ходов: " + steps[0] : "Пар: " + (pairs / 2) + " из 4 · Ходов: " + steps[0]); } else { busy[0] = true; m.ui.postDelayed(() -> { buttons[other].setText("?"); tile.setText("?"); busy[0] = false; }, 700); } }); GridLayout.LayoutParams params = new GridLayout.LayoutParams(); params.width = 0; params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1); params.height = m.dp(66); params.setMargins(m.dp(3), m.dp(3), m.dp(3), m.dp(3)); grid.addView(tile, params); } m.space(root, 10); root.addView(m.button("Сыграть ещё", true, () -> memory(m))); m.sheet("Парные символы", root);
    }

    /**
     * Draws the choices as equal coloured sectors and spins by animating the view's rotation. With
     * 4 items, target 1 and rotation 0, spin ends at 1800 − 90 = 1710 degrees.
     */
    static final class Wheel extends View {
        /**
         * Colours repeat by index modulo five. The spinning flag makes a spin requested while one
         * is running do nothing.
         */
        final JSONArray items; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final int[] colors = {0xff54bdb6,0xff9b83d8,0xffde798d,0xffd6b75f,0xff6a9dd2}; boolean spinning;
        Wheel(MainActivity m, JSONArray values) { super(m); items = values; setContentDescription("Колесо: " + values.length() + " вариантов"); }
        /**
         * Sectors start at −90 degrees, the top, and each sweeps 360/n degrees; with 4 items, item
         * 0 runs from the top to the right. A sixth item reuses the first colour. A dark centre
         * disc covering 17% of the size carries a white glyph.
         */
        protected void onDraw(Canvas canvas) { float size = Math.min(getWidth(), getHeight()); float sweep = 360f / items.length(); RectF bounds = new RectF(5, 5, size - 5, size - 5); paint.setStyle(Paint.Style.FILL); for (int i = 0; i < items.length(); i++) { paint.setColor(colors[i % colors.length]); canvas.drawArc(bounds, -90 + i * sweep, sweep, true, paint); } paint.setColor(0xff142133); canvas.drawCircle(size / 2, size / 2, size * .17f, paint); paint.setColor(Color.WHITE); paint.setTextSize(size * .12f); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("✦", size / 2, size * .54f, paint); }
        // Four full turns plus one, ending with the chosen sector under the top pointer
        void spin(int target, Runnable done) { if (spinning) return; spinning = true; float finish = (float) Math.floor(getRotation() / 360f) * 360f + 360f * 4 + 360f - target * 360f / items.length(); animate().rotation(finish).setDuration(1_800).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> { spinning = false; done.run(); }).start(); }
    }
}
