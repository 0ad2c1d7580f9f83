/*
 * Builds the signed-in user's own profile page and sends profile edits to the server. show() reads
 * a copy of the vault's profile JSON and fills the header and the name and bio fields from it.
 * Both the save button and a tap on a preset picture in avatars() go through update(). update()
 * makes the /profile call off the UI thread, stores the reply in the same vault, then rebuilds the
 * page by calling show() again. The status and QR rows only hand off to other screens.
 */
package chat.oldy;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * "Мой профиль": the own avatar, name and description (saved on the chat server through
 * /profile), the handle with the permanent QR, and the temporary status.
 */
final class ProfileEditor {
    static void show(MainActivity a) {
        // The vault is captured once, so that later callbacks save to this account; update()
        // compares it with a.vault before touching the UI.
        Vault owner = a.vault;
        LinearLayout c = PersonalHub.page(a, "Мой профиль", () -> SettingsHome.own(a));
        JSONObject me;
        // If the copy fails, the page shows only the error text and no editor.
        try { me = owner.copy(); }
        catch (Exception e) { a.paragraph(c, Api.message(e)); return; }
        LinearLayout head = a.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        // A profile with no avatar is drawn as "preset:0".
        Art avatar = new Art(a, me.optString("avatar", "preset:0"));
        avatar.setTag("profile-avatar");
        avatar.setContentDescription(I18n.t("Изменить аватар"));
        avatar.setOnClickListener(v -> avatars(a));
        head.addView(avatar, new LinearLayout.LayoutParams(a.dp(84), a.dp(84)));
        LinearLayout names = a.col();
        names.setPadding(a.dp(14), 0, 0, 0);
        // With no "name" the heading falls back to the nick, but the name field below is left
        // empty.
        TextView title = a.label(me.optString("name", owner.nick()), 22, a.TEXT);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        names.addView(title);
        long number = me.optLong("account_number");
        // A missing or zero account_number gives just "@nick"; 42 gives "@nick  ·  № 42".
        names.addView(a.label("@" + owner.nick() + (number > 0 ? "  ·  № " + number : ""), 13, a.MUTED));
        head.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(head, new LinearLayout.LayoutParams(-1, -2));
        a.space(c, 14);
        EditText name = a.field(c, "Имя", false);
        name.setTag("profile-name");
        name.setSingleLine(true);
        name.setText(me.optString("name"));
        a.space(c, 8);
        EditText bio = a.field(c, "О себе", false);
        bio.setTag("profile-bio");
        bio.setText(me.optString("bio"));
        a.space(c, 10);
        TextView save = a.button("Сохранить", true, () -> {
            String display = name.getText().toString().trim();
            // The name is trimmed first, so a name of only spaces is rejected here and no request
            // is sent; an empty bio is allowed.
            if (display.isEmpty()) { name.setError(I18n.t("Введите имя")); return; }
            String about = bio.getText().toString().trim();
            try { update(a, owner, new JSONObject().put("name", display).put("bio", about)); }
            catch (Exception e) { a.error(Api.message(e)); }
        });
        save.setTag("profile-save");
        c.addView(save, new LinearLayout.LayoutParams(-1, -2));
        a.space(c, 18);
        String status = TemporaryStatus.label(me);
        SettingsHome.row(a, c, "◷", "Временный статус", status.isEmpty() ? "Без статуса" : status, 0xFFA68AC1, () -> TemporaryStatus.choose(a));
        SettingsHome.row(a, c, "▦", "Мой QR-код", "Постоянная ссылка на ваш профиль", 0xFF688FC2, () -> IdentityQr.showSelf(a));
    }

    /** The preset pictures; a tap saves the choice and reopens the editor. */
    static void avatars(MainActivity a) {
        Vault owner = a.vault;
        GridLayout grid = new GridLayout(a);
        grid.setColumnCount(4);
        // Twelve presets, "preset:0" to "preset:11", in four columns, so three rows.
        for (int i = 0; i < 12; i++) {
            String avatar = "preset:" + i;
            Art art = new Art(a, avatar);
            art.setTag("avatar-" + avatar);
            art.setOnClickListener(v -> {
                // The sheet stays open until update() succeeds for the same vault, which then
                // dismisses it.
                try { update(a, owner, new JSONObject().put("avatar", avatar)); }
                catch (Exception e) { a.error(Api.message(e)); }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = a.dp(64);
            params.height = a.dp(64);
            params.setMargins(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
            grid.addView(art, params);
        }
        a.sheet("Аватар", grid);
    }

    /**
     * Sends the changed fields to /profile and merges the returned profile into the vault; the
     * editor is rebuilt only while the same account is open.
     */
    static void update(MainActivity a, Vault owner, JSONObject changes) {
        a.task(() -> {
            // Runs inside a.task, off the UI thread; the server's reply is stored in the captured
            // vault even if the user has switched accounts meanwhile.
            owner.profile(a.api.call("/profile", changes, owner.token()));
            a.runOnUiThread(() -> {
                // After an account switch the page must not be rebuilt for the old vault, so the
                // UI step is skipped.
                if (a.vault != owner) return;
                if (a.activeSheet != null) a.activeSheet.dismiss();
                Toast.makeText(a, I18n.t("Профиль сохранён"), Toast.LENGTH_SHORT).show();
                // Rebuilding the page shows the saved values, including a new avatar.
                show(a);
            });
        });
    }
}
