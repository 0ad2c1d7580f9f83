/*
 * Stores the user's personal notes as a JSON array inside the vault and provides two screens: a
 * searchable list and an editor that saves as the user types. put is the only writer. It replaces
 * a note with the same id or appends a new one, and refuses new notes beyond 500. show reads the
 * notes again on every search keystroke and opens edit on tap. edit reuses a note's id so that
 * repeated autosaves update one entry, and its back action and Done button return to show.
 */
package chat.oldy;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalNotes {
    static JSONArray read(Vault vault) throws Exception {
        // A vault without the key gives an empty array, so a first read needs no setup.
        JSONArray notes = vault.copy().optJSONArray("personal_notes");
        return notes == null ? new JSONArray() : notes;
    }

    static void put(Vault vault, JSONObject note) throws Exception {
        // Locking the vault keeps the read, rebuild and save of this method together for other
        // writers that lock the same vault. Without it, two saves could each start from the same
        // old array and one would be lost.
        synchronized (vault) {
            JSONArray notes = read(vault);
            JSONArray out = new JSONArray();
            boolean[] saved = {false};
            for (int i = 0; i < notes.length(); i++) {
                JSONObject old = notes.getJSONObject(i);
                // A matching id is replaced at its old position, so editing never reorders the
                // stored array.
                if (old.optString("id").equals(note.getString("id"))) {
                    out.put(note);
                    saved[0] = true;
                } else out.put(old);
            }
            if (!saved[0]) {
                // The limit applies only to new ids. At 500 notes, existing notes can still be
                // edited, but a 501st note throws.
                if (out.length() >= 500) {
                    throw new Exception("Сохранено 500 заметок");
                }
                out.put(note);
            }
            vault.data.put("personal_notes", out);
            vault.save();
        }
    }

    static void show(MainActivity activity) {
        activity.base("notes");
        activity.title("Заметки", () -> SettingsHome.own(activity));
        NavigationPages.home(activity);
        EditText search = activity.field(activity.root, "Поиск в заметках", false);
        activity.root.addView(activity.button("＋ Новая заметка", true, () -> edit(activity, null)));
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = activity.col();
        scroll.addView(list); activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Runnable render = () -> {
            list.removeAllViews();
            try {
                List<JSONObject> visible = new ArrayList<>();
                JSONArray notes = read(activity.vault);
                // An empty query matches every note, because any string contains "".
                String query = search.getText().toString().trim().toLowerCase(I18n.locale());
                for (int i = 0; i < notes.length(); i++) {
                    JSONObject note = notes.getJSONObject(i);
                    // Title and body are joined with a space, so a query can span the end of the
                    // title and the start of the body.
                    String text = (note.optString("title") + " " + note.optString("body"))
                            .toLowerCase(I18n.locale());
                    if (text.contains(query)) visible.add(note);
                }
                // Pinned notes come first; within each group, the most recently updated comes
                // first. For example, pinned updated=5, unpinned updated=9, pinned updated=7 sort
                // as 7, 5, 9.
                visible.sort((a, b) -> {
                    int pin = Boolean.compare(b.optBoolean("pinned"), a.optBoolean("pinned"));
                    return pin != 0 ? pin : Long.compare(b.optLong("updated"), a.optLong("updated"));
                });
                if (visible.isEmpty()) activity.paragraph(list, "Здесь будут ваши идеи, записи и планы.");
                for (JSONObject note : visible) {
                    activity.space(list, 8);
                    LinearLayout item = activity.col();
                    activity.pad(item, 14); item.setBackground(activity.glass(18));
                    TextView heading = activity.label((note.optBoolean("pinned") ? "★ " : "")
                            + note.optString("title", "Без названия"), 18, activity.TEXT);
                    heading.setTypeface(null, Typeface.BOLD); item.addView(heading);
                    TextView preview = activity.label(note.optString("body"), 14, activity.MUTED);
                    preview.setMaxLines(3); item.addView(preview);
                    item.setOnClickListener(v -> edit(activity, note));
                    list.addView(item);
                }
            } catch (Exception e) { activity.error(Api.message(e)); }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Each change in the search field rebuilds the whole list from a fresh read of the
            // vault.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { render.run(); }
            @Override public void afterTextChanged(Editable value) {}
        });
        render.run();
        SideNavigation.navigation(activity, 3);
    }

    static void edit(MainActivity activity, JSONObject source) {
        Vault vault = activity.vault;
        // A new note gets a random UUID once per editor visit, so every autosave during that visit
        // writes to the same entry.
        String id = source == null ? UUID.randomUUID().toString() : source.optString("id");
        activity.base("note-editor");
        activity.title("Заметка", () -> show(activity));
        NavigationPages.home(activity);
        EditText title = activity.field(activity.root, "Название", false);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        EditText body = new EditText(activity);
        body.setTextColor(activity.TEXT); body.setHintTextColor(activity.MUTED);
        // Gravity 48 is Gravity.TOP, which starts text at the top of the tall body field.
        body.setBackground(activity.glass(18)); activity.pad(body, 14); body.setGravity(48);
        body.setTextSize(17); body.setHint("Запишите мысль…");
        body.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30000)});
        // Zero height with weight 1 lets the body take all vertical space left over by the other
        // views.
        activity.root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        CheckBox pinned = new CheckBox(activity); pinned.setText("Закрепить заметку");
        pinned.setTextColor(activity.TEXT); activity.root.addView(pinned);
        TextView info = activity.label("Изменения сохраняются автоматически", 12, activity.MUTED);
        activity.root.addView(info);
        // Fields are filled before the listeners are attached, so loading an existing note does
        // not trigger a save.
        if (source != null) { title.setText(source.optString("title")); body.setText(source.optString("body"));
            pinned.setChecked(source.optBoolean("pinned")); }
        boolean[] stored = {source != null};
        Runnable save = () -> {
            String nextTitle = title.getText().toString().trim(), nextBody = body.getText().toString();
            boolean nextPinned = pinned.isChecked();
            // A new note with nothing typed is never stored. A note that is already stored is saved
            // even when emptied.
            if (nextTitle.isEmpty() && nextBody.isEmpty() && !stored[0]) return;
            // Once the first save has been made, stored stays true, so clearing both fields later
            // still saves the empty note instead of skipping it.
            stored[0] = true;
            info.setText("Сохраняем…");
            // Field values are read on the UI thread above. The write itself runs on the work
            // executor, and status text is posted back to the UI thread.
            activity.work.execute(() -> {
                try {
                    // Skips the write when the vault has been erased, so nothing is written into
                    // it.
                    if (vault.erased) return;
                    put(vault, new JSONObject().put("id", id)
                            .put("title", nextTitle.isEmpty() ? "Без названия" : nextTitle)
                            .put("body", nextBody).put("pinned", nextPinned)
                            .put("updated", System.currentTimeMillis()));
                    activity.runOnUiThread(() -> info.setText("Сохранено"));
                } catch (Exception e) {
                    activity.runOnUiThread(() -> info.setText("Не удалось сохранить. "
                            + Api.message(e)));
                }
            });
        };
        TextWatcher changed = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { save.run(); }
            @Override public void afterTextChanged(Editable value) {}
        };
        title.addTextChangedListener(changed); body.addTextChangedListener(changed);
        pinned.setOnCheckedChangeListener((view, value) -> save.run());
        activity.root.addView(activity.button("Готово", true, () -> {
            // The navigation task is submitted after the save task. It returns to the list only if
            // the same vault is still open and the editor is still the current screen, so it does
            // nothing once the user has moved elsewhere.
            save.run(); activity.work.execute(() -> activity.runOnUiThread(() -> {
                if (activity.vault == vault && activity.screen.equals("note-editor")) show(activity);
            }));
        }));
    }
}
