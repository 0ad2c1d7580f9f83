/*
 * Builds the owner-only screens: settings entries that appear only after the server grants owner
 * access, a statistics page with user, website, release and disk figures, and a searchable, paged
 * list of registered users. Each server request runs through a.task off the UI thread, and its
 * result is applied in runOnUiThread only if the signed-in nick is unchanged and the target view
 * is still attached. This keeps a late response from drawing onto a closed page or another
 * account's screen. card and value format the figures, and users and load share a one-element
 * request counter that discards stale search results.
 */
package chat.oldy;

import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class OwnerStats {
    // Adds the owner-only rows to the settings page once the server confirms access.
    static void entry(final MainActivity a, final LinearLayout page) {
        // The nick is captured before the request so the UI callback can detect an account switch;
        // with no token the owner rows are never offered.
        final String me = a.vault.nick(), tk = a.vault.token();
        if (tk.isEmpty()) return;
        a.task(() -> {
            boolean canOwner = false;
            // Any failure of the access call leaves canOwner false, so errors just hide the owner
            // rows.
            try { canOwner = a.api.call("/owner/access", null, tk).optBoolean("allowed"); } catch (Exception ignored) {}
            final boolean allowed = canOwner;
            a.runOnUiThread(() -> {
                if (!allowed || !me.equals(a.vault.nick()) || !page.isAttachedToWindow()) return;
                SettingsHome.row(a, page, "▥", "Статистика приложения и сайта",
                        "Пользователи, посещения messenger.example и сервер", a.GREEN, () -> show(a));
                SettingsHome.row(a, page, "✉", "Массовая рассылка",
                        "Сообщение всем пользователям от @siteowner", 0xFFD94B54, () -> OwnerBroadcast.show(a));
            });
        });
    }

    static void show(final MainActivity a) {
        final LinearLayout page = SettingsHome.page(a, "Статистика приложения и сайта", "owner-stats");
        // This placeholder stays until the response arrives and removeAllViews clears it.
        page.addView(a.label("Загружаем статистику…", 15, a.TEXT));
        final String me=a.vault.nick(), tk=a.vault.token();
        a.task(() -> {
            JSONObject js = a.api.call("/owner/stats", null, tk);
            a.runOnUiThread(() -> {
                if (!me.equals(a.vault.nick()) || !page.isAttachedToWindow()) return;
                page.removeAllViews();
                card(a, page, "Всего пользователей", String.valueOf(js.optInt("users_total")));
                card(a, page, "Зарегистрировались сегодня", String.valueOf(js.optInt("registered_today")));
                card(a, page, "За последние 7 дней", String.valueOf(js.optInt("registered_week")));
                a.paragraph(page, "День: " + js.optString("day") + " · московское время");
                a.space(page, 12);
                page.addView(a.button("Все зарегистрированные · поиск", true, () -> users(a)));

                a.space(page, 16);
                website(a, page, js.optJSONObject("website"));
                JSONObject release = js.optJSONObject("release");
                // A missing release object shows a dash; otherwise the name and code are joined,
                // e.g. version_name 1.4 and version_code 17 give "1.4 · code17".
                card(a, page, "Версия на сервере", release == null ? "—"
                        : release.optString("version_name") + " · code" + release.optInt("version_code"));
                card(a, page, "Свободно на сервере", a.size(js.optLong("disk_free")) + " из "
                        + a.size(js.optLong("disk_total")));
                // The notice appears only when some accounts have no stored registration date, and
                // it states they are still in the total.
                if (js.optInt("registration_date_unknown") > 0)
                    a.paragraph(page, "У " + js.optInt("registration_date_unknown") +
                            " ранних аккаунтов дата регистрации не сохранена. Они включены в общее число.");
            });
        });
    }

    static void website(final MainActivity a, final LinearLayout page, final JSONObject site) {
        SettingsHome.section(a, page, "САЙТ MESSENGER.EXAMPLE");
        // A missing website object or available=false shows a notice instead of cards, but the
        // section header above is still added.
        if (site == null || !site.optBoolean("available")) {
            a.paragraph(page, "Статистика сайта временно недоступна. Откройте этот раздел позже.");
            a.space(page, 16); return;
        }
        JSONObject day = site.optJSONObject("today"), week = site.optJSONObject("week");
        JSONObject month = site.optJSONObject("month"), all = site.optJSONObject("total");
        card(a, page, "Посещения сайта сегодня", value(day, "visits"));
        card(a, page, "Посетители сегодня · браузеры", value(day, "visitors"));
        card(a, page, "Просмотры страниц сегодня", value(day, "views"));
        card(a, page, "Посещения за 7 дней", value(week, "visits"));
        card(a, page, "Посещения за 30 дней", value(month, "visits"));
        card(a, page, "Посещения за всё время учёта", value(all, "visits"));
        // started_at has its ISO 'T' separator replaced with a space before display.
        a.paragraph(page, "Только для владельца @siteowner. День: " + site.optString("day") +
                " · московское время. Новый визит — после 30 минут бездействия. Посетители считаются по браузерам, "
                + "а не по аккаунтам; цифры приблизительные. Учёт начат " + site.optString("started_at").replace('T', ' ') +
                ". Посещения до включения счётчика не учитываются.");
        a.space(page, 16);
    }

    /**
     * A dash marks a missing period object, while a missing key inside a present object shows 0
     * because optLong defaults to zero.
     */
    static String value(JSONObject object, String key){ return object == null ? "—" : String.valueOf(object.optLong(key)); }

    static void card(MainActivity a, LinearLayout page, String title, String value) {
        LinearLayout card = a.col();
        card.setBackground(a.glass(18));
        a.pad(card, 16);
        card.addView(a.label(title, 13, a.MUTED));
        TextView number = a.label(value, 24, a.TEXT);
        number.setTypeface(null, Typeface.BOLD);
        card.addView(number);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each card spans the page.
        page.addView(card, new LinearLayout.LayoutParams(-1, -2));
        a.space(page, 9);
    }

	static void users(final MainActivity a) {
		final LinearLayout page = SettingsHome.page(a,
				"Зарегистрированные пользователи", "owner-users");
		final EditText search = a.field(page, "Поиск по @нику или имени", false);
		search.setSingleLine(true);
		final LinearLayout rows = a.col();
		page.addView(rows);
		// Request counter: only the latest search may fill the list.
		final int[] request = {0};
		final Runnable loadPage = () -> load(a, rows, search.getText().toString(), 0, ++request[0], request);
		page.addView(a.button("Найти", true, loadPage));
		// Returning true consumes the keyboard action, so the Enter key runs the same search as
		// the button.
		search.setOnEditorActionListener((text, action, event) -> { loadPage.run(); return true; });
		loadPage.run();
	}

    static void load(final MainActivity a, final LinearLayout rows, final String q, final int offset,
                     final int ticket, final int[] current) {
        final String tk=a.vault.token(), me=a.vault.nick();
        // Only a fresh search (offset 0) clears the list; later pages are appended below the rows
        // already shown.
        if (offset==0){rows.removeAllViews();rows.addView(a.label("Загрузка…",14,a.MUTED));}
        a.task(()->{
            // The query is URL-encoded as UTF-8 so spaces, @ and non-Latin letters survive in the
            // query string.
            JSONObject js=a.api.call("/owner/users?q="+java.net.URLEncoder.encode(q,"UTF-8")+"&offset="+offset,null,tk);
            a.runOnUiThread(()->{
                // A response is dropped when a newer search has moved the counter past this
                // ticket, the account changed, or the list left the window.
                if(current[0]!=ticket||!me.equals(a.vault.nick())||!rows.isAttachedToWindow())return;
                if(offset==0){rows.removeAllViews();a.paragraph(rows,"Найдено: "+js.optInt("total"));}
                JSONArray users=js.optJSONArray("users");
                SimpleDateFormat format=new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
                if(users!=null)for(int i=0;i<users.length();i++){JSONObject u=users.optJSONObject(i);
                    LinearLayout row=a.col();row.setBackground(a.glass(16));
                    row.setTag("owner-user-"+u.optString("handle"));
                    row.setContentDescription("Открыть профиль @"+u.optString("handle"));
                    // Opens the person menu by nick, falling back to the handle when nick is
                    // absent.
                    row.setOnClickListener(v->a.personMenu(u.optString("nick", u.optString("handle"))));
                    a.pad(row,13);
                    row.addView(a.label("@"+u.optString("handle"),17,a.TEXT));
                    row.addView(a.label(u.optString("name"),13,a.MUTED));
                    // registered_at is in seconds and is multiplied by 1000 for Date, then shown
                    // in Moscow time; a value of 0 or less shows that no date was stored.
                    long registered=u.optLong("registered_at");
                    row.addView(a.label("№ "+u.optLong("number")+" · "+(registered>0?format.format(new Date(registered*1000L)):"Дата не сохранена"),11,a.MUTED));
                    rows.addView(row, new LinearLayout.LayoutParams(-1,-2)); a.space(rows,7);}
                // The button starts with an empty action and gets its real listener afterwards
                // because that listener must refer to the button itself. It removes itself and
                // loads next_offset with the same ticket, so a newer search still discards it. A
                // null or absent next_offset means there are no more pages.
                if(!js.isNull("next_offset")){TextView more=a.button("Показать ещё",false,()->{});
                    more.setOnClickListener(v->{rows.removeView(more);load(a,rows,q,js.optInt("next_offset"),ticket,current);});rows.addView(more);}
            });
        });
    }
}
