/*
 * Builds the app's settings screens as Android views created in code inside the main activity.
 * Each screen starts with page, which resets the activity's root, records the current section,
 * sets a title with a back action, and returns a scrolling column to fill. Tappable cards come
 * from row, whose click runs a Runnable that opens another screen, either here or in another
 * class. The home screen keeps a searchable catalog of top-level entries and rebuilds its list on
 * every keystroke. Some screens read and write shared preferences through Notices.prefs, and one
 * changes the Android notification volume directly.
 */
package chat.oldy;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

/**
 * Holds only static methods and keeps no state of its own; all shared state lives on the passed
 * activity and in preferences.
 */
final class SettingsHome {
    /**
     * Back navigation depends on the section: "own" and the empty section (the settings home)
     * return to the chat list, and every other section returns to the settings home. The scroll
     * view gets height 0 with weight 1, so it fills whatever root space is left after the title.
     * The navigation tab is 3 for "own" and 2 otherwise. Callers add their content to the returned
     * column, not to the scroll view.
     */
    static LinearLayout page(MainActivity activity, String title, String section) {
        activity.base(section.equals("own") ? "own" : "settings");
        activity.settingsSection = section;
        activity.title(I18n.t(title), section.isEmpty() || section.equals("own") ? activity::chats : activity::settings);
        ScrollView scroll = new RefreshScrollView(activity);
        LinearLayout column = activity.col();
        scroll.addView(column);
        activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        navigation(activity, section.equals("own") ? 3 : 2);
        return column;
    }

    static void show(MainActivity activity) {
        LinearLayout parent = page(activity, "Настройки", "");
        EditText search = activity.field(parent, "Поиск настроек", false);
        search.setTag("settings-search");
        search.setSingleLine(true);
        LinearLayout results = activity.col();
        parent.addView(results);

        // Order matters: when the search is empty, the entries at index 0 and index 10 get a
        // section header above them.
        Setting[] catalog = new Setting[]{
                new Setting("♫", "Звук и уведомления", "Мелодии, громкость, вибрация и тихий режим",
                        "аська icq ringtone volume пуш push", () -> notifications(activity)),
                new Setting("♧", "Аккаунт и безопасность", "Вход, восстановление, устройства и сессии",
                        "почта email пароль телефон", () -> security(activity)),
                new Setting("♧", "Конфиденциальность", "Кто может связаться с вами",
                        "контакты удалить аккаунт выйти", () -> privacy(activity)),
                new Setting("◐", "Темы", "Выберите своё настроение",
                        "обои светлая темная фон", () -> appearance(activity)),
                new Setting("Aa", "Текст и анимации", "Размер сообщений и движение",
                        "шрифт текст анимации размер", () -> textAndMotion(activity)),
                new Setting("文", "Язык / Language", "Русский / English", "language язык", () -> language(activity)),
                new Setting("▧", "Данные и хранилище", "Память и резервная копия",
                        "файлы кэш место backup", () -> storage(activity)),
                new Setting("⇄", "Диагностика", "Доставка, фоновые процессы и подключение",
                        "интернет youtube сеть автозапуск батарея звонки", () -> diagnostics(activity)),
                new Setting("⊘", "Заблокированные пользователи", "Управление блокировками",
                        "черный список бан", activity::blacklist),
                new Setting("↻", "Обновления", Updates.versionName(activity), "версия apk",
                        () -> Updates.check(activity, true)),
                new Setting("♧", "Правила и поддержка", "Конфиденциальность, жалобы и условия",
                        "принять согласие условия помощь", () -> LegalCenter.show(activity)),
                new Setting("i", "О приложении", "Oldi Chat", "версия лицензия", () -> about(activity))
        };

        // A one-slot holder gives the text listener below and the direct first call the same
        // filter routine, so the full list appears before any typing.
        final Runnable[] update = new Runnable[1];
        update[0] = () -> {
            results.removeAllViews();
            // The query is trimmed, lowercased in the root locale, and has ё folded to е, so
            // either spelling matches.
            String query = search.getText().toString().trim().toLowerCase(java.util.Locale.ROOT).replace('ё', 'е');
            int shown = 0;
            for (int index = 0; index < catalog.length; index++) {
                Setting setting = catalog[index];
                // The searched text joins the raw title, detail, hidden keywords and the
                // translated title, so a query in either interface language can find an entry.
                String haystack = (setting.title + " " + setting.detail + " " + setting.keywords + " " + I18n.t(setting.title)).toLowerCase(java.util.Locale.ROOT).replace('ё', 'е');
                boolean matches = true;
                // Every whitespace-separated term must appear somewhere in the searched text. For
                // "push звук", the first entry matches because its keywords contain "push" and its
                // lowercased title contains "звук". An empty query splits into one empty term,
                // which every string contains, so all entries show.
                for (String term : query.split("\\s+")) if (!haystack.contains(term)) matches = false;
                if (!matches) continue;
                // Headers appear only when there is no query, so search results form a flat list.
                if (query.isEmpty() && (index == 0 || index == 10))
                    section(activity, results, index == 0 ? "ПРИЛОЖЕНИЕ" : "О ПРИЛОЖЕНИИ");
                row(activity, results, setting.icon, setting.title, setting.detail, 0xFF6989BB, setting.action);
                shown++;
            }
            // Because results was cleared at the start of the routine, this message replaces the
            // whole list whenever no entry matched.
            if (shown == 0) activity.paragraph(results, "Настройки не найдены. Попробуйте другое слово.");
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            // Rebuilds on every change, including deletions, so clearing the field brings back the
            // full catalog with its headers.
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                update[0].run();
            }

            public void afterTextChanged(Editable e) {
            }
        });
        update[0].run();
        // This container is separate from results, so the clearing done on each keystroke never
        // removes what OwnerStats adds.
        LinearLayout ownHost = activity.col();
        parent.addView(ownHost);
        OwnerStats.entry(activity, ownHost);
    }

    static void sounds(MainActivity activity) {
        LinearLayout c = page(activity, "Звук", "sound");
        activity.toggle(c, "Звук уведомлений", "sound", true);
        // The detail line prefers a stored custom tone name and otherwise falls back to the
        // built-in name at the index returned by Notices.tone.
        row(activity, c, "♫", "Мелодия уведомлений", Notices.prefs(activity).getString("custom_tone_name", Notices.TONE_NAMES[Notices.tone(activity)]), 0xFFC78399, activity::soundPicker);
        activity.paragraph(c, "В списке есть оба ваших сигнала ICQ и другие мелодии. Нажмите на мелодию, чтобы прослушать и выбрать её.");
        AudioManager audio = activity.getSystemService(AudioManager.class);
        TextView level = activity.label("", 16, activity.TEXT);
        c.addView(level);
        SeekBar bar = new SeekBar(activity);
        bar.setTag("notification-volume");
        // The bar spans the system notification stream from 0 to its maximum and starts at the
        // current level.
        bar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        bar.setProgress(audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // When the device reports a fixed volume, the bar is shown but cannot be moved.
        bar.setEnabled(!audio.isVolumeFixed());
        // The percent uses the bar's own range: progress 3 of max 7 gives 300/7 ≈ 42.86, rounded
        // to 43%. Math.max keeps a max of 0 from dividing by zero, so the label then reads 0%.
        Runnable label = () -> level.setText("Громкость уведомлений: " + Math.round(bar.getProgress() * 100f / Math.max(1, bar.getMax())) + "%");
        label.run();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int v, boolean u) {
                label.run();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            // The volume is written only on release, not while dragging. Do Not Disturb can make
            // the write throw SecurityException, which is reported instead of crashing.
            public void onStopTrackingTouch(SeekBar s) {
                try {
                    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, s.getProgress(), 0);
                } catch (SecurityException ignored) {
                    activity.error("Изменение громкости ограничено режимом «Не беспокоить». Откройте настройки звука Android.");
                }
                // Re-reads the real stream level after the write, so the bar and label show what
                // the system actually accepted, even after a refusal.
                s.setProgress(audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                label.run();
            }
        });
        c.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        activity.paragraph(c, "Это системная громкость уведомлений Android: она влияет и на другие приложения. На некоторых телефонах она связана с громкостью звонка.");
        row(activity, c, "⚙", "Настройки звука Android", "Системная громкость и режим «Не беспокоить»", 0xFF7898B8, () -> activity.startActivity(new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS)));
        activity.toggle(c, "Вибрация", "vibration", true);
    }

    static void security(MainActivity activity) {
        LinearLayout c = page(activity, "Аккаунт и безопасность", "security");
        row(activity, c, "@", "Почта и вход", "Подтверждение e-mail", 0xFF6989DB, activity::emailSettings);
        row(activity, c, "♧", "Ключ восстановления", "Защита доступа к аккаунту", 0xFF55A781, activity::cloudSettings);
        row(activity, c, "▣", "Устройства и сессии", "Входы в ваш аккаунт", activity.GREEN, () -> AccountDevices.show(activity));
    }

    /**
     * The header text goes through I18n, and its colour depends on whether the light theme is
     * active.
     */
    static void section(MainActivity activity, LinearLayout c, String title) {
        activity.space(c, 18);
        TextView label = activity.label(I18n.t(title), 12, activity.light ? 0xFF487698 : activity.GREEN);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(activity.dp(12), 0, 0, activity.dp(8));
        c.addView(label);
    }

    /**
     * Creates a glass-backed column and clips children to the background's outline, so content
     * inside follows its rounded shape. The group is already attached to parent when it is
     * returned.
     */
    static LinearLayout group(MainActivity activity, LinearLayout parent) {
        LinearLayout g = activity.col();
        g.setBackground(activity.glass(19));
        g.setClipToOutline(true);
        parent.addView(g);
        return g;
    }

    static void row(MainActivity activity, LinearLayout c, String icon, String title, String detail, int accent, Runnable action) {
        LinearLayout row = activity.row();
        // The tag uses the untranslated title, so a row can be found the same way in either
        // language.
        row.setTag("settings-row-" + title);
        row.setPadding(activity.dp(11), activity.dp(9), activity.dp(11), activity.dp(9));
        row.setMinimumHeight(activity.dp(64));
        // Icon key and tint are picked from words in the title.
        String key = title.contains("Избран") ? "sparkles" : (title.contains("устройств") || title.contains("Устройств")) ? "devices" : title.contains("Язык") ? "language" : title.contains("Сеть") ? "network" : title.contains("Текст") ? "text" : title.contains("приложении") ? "info" : title.contains("стикер") ? "sticker" : title.contains("профиль") ? "profile" : title.contains("вук") ? "music" : title.contains("ведом") ? "bell" : (title.contains("файл") || title.contains("память") || title.contains("хранилище")) ? "file" : title.contains("Тем") ? "sparkles" : (title.contains("ссыл")) ? "share" : (title.contains("зопас") || title.contains("фиден")) ? "shield" : title.contains("контакт") ? "contacts" : title.contains("Напомин") ? "clock" : title.contains("Замет") ? "file" : "settings";
        // The tint follows the same kind of title test: "стикер" or "Напомин" give purple,
        // "Избран" or "Замет" give amber, and everything else not caught by "ссыл" gets the
        // default blue.
        int tint = (title.contains("Избран") || title.contains("Замет")) ? 0xFFFFB72D : (title.contains("стикер") || title.contains("Напомин")) ? 0xFF9851FF : title.contains("ссыл") ? 0xFF13C6C9 : 0xFF129DFF;
        row.setBackground(MenuArt.row(activity, key, tint));
        // The badge icon is drawn from the derived key, in white on a badge filled with the tint.
        UiIcon iconView = new UiIcon(activity, key, 0xFFFFFFFF);
        iconView.setFocusable(false);
        iconView.scale = .67f;
        iconView.setBackground(MenuArt.badge(tint));
        row.addView(iconView, new LinearLayout.LayoutParams(activity.dp(43), activity.dp(43)));
        LinearLayout text = activity.col();
        text.setPadding(activity.dp(12), 0, activity.dp(7), 0);
        TextView primary = activity.label(I18n.t(title), 14, activity.TEXT);
        primary.setTypeface(null, Typeface.BOLD);
        text.addView(primary);
        // The language rows pass an empty detail, which skips the second line and its spacer. A
        // non-empty detail is translated and capped at two lines.
        if (detail != null && !detail.isEmpty()) {
            activity.space(text, 4);
            TextView secondary = activity.label(I18n.t(detail), 12, activity.MUTED);
            secondary.setMaxLines(2);
            text.addView(secondary);
        }
        // Zero width with weight 1 lets the text take all remaining width, which pushes the
        // chevron to the right edge.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        UiIcon ghost = new UiIcon(activity, key, tint);
        ghost.scale = .85f;
        ghost.setAlpha(.35f);
        ghost.setFocusable(false);
        ghost.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(activity.label("›", 23, activity.MUTED));
        row.setContentDescription(I18n.t(title));
        // The whole row is the click target, and it runs the action passed in by the caller.
        row.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(activity.dp(7), 0, activity.dp(7), 0);
        c.addView(row, rowParams);
        // The child count is read after this row is added, so each row in a column gets a
        // different last argument. The third child gets 3.6, for example.
        FloatingUi.attach(row, .02f, .008f, c.getChildCount() * 1.2f);
        // Each row is followed by an 8 dp spacer, which also counts toward the next row's child
        // count.
        activity.space(c, 8);
    }

    static void navigation(MainActivity activity, int active) {
        SideNavigation.navigation(activity, active);
    }

    static void appearance(MainActivity activity) {
        ThemeStudio.show(activity);
    }

    static void textAndMotion(MainActivity activity) {
        LinearLayout c = page(activity, "Текст и анимации", "text-motion");
        // The stored message size defaults to 16 when unset, and the preview starts at that size.
        TextView preview = activity.label("Сообщения выглядят так", Notices.prefs(activity).getInt("message_text_size", 16), activity.TEXT);
        c.addView(preview);
        SeekBar bar = new SeekBar(activity);
        // Bar progress 0 to 8 maps to text sizes 14 to 22; a stored 16 becomes progress 2.
        bar.setMax(8);
        bar.setProgress(Notices.prefs(activity).getInt("message_text_size", 16) - 14);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int v, boolean u) {
                // The preview resizes live while dragging, but the preference is written only on
                // release, in onStopTrackingTouch.
                preview.setTextSize(v + 14);
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
                Notices.prefs(activity).edit().putInt("message_text_size", s.getProgress() + 14).apply();
            }
        });
        c.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        activity.toggle(c, "Анимации", "animations", true);
        // Opens the system document picker for an image. The chosen file returns to the activity's
        // result handling under request code 47.
        row(activity, c, "photo", "Своё фото на фоне", "Хранится только на этом телефоне", activity.GREEN, () -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 47));
    }

    static void notifications(MainActivity activity) {
        LinearLayout c = page(activity, "Звук и уведомления", "notifications");
        activity.toggle(c, I18n.t("Новые сообщения"), "notifications", true);
        // The text-preview toggle defaults to off, while new-message notifications default to on.
        activity.toggle(c, I18n.t("Показывать текст"), "preview", false);
        row(activity, c, "♫", "Звуки", Notices.toneName(activity), 0xFFC78399, () -> sounds(activity));
        row(activity, c, "◷", "Режим без звука", "Настроить время тишины", 0xFFA68AC1, activity::focusMode);
        // Opens Android's notification settings for this package only.
        row(activity, c, "⚙", "Разрешения уведомлений", "Настройки Android", 0xFF7898B8, () -> activity.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName())));
    }

    static void diagnostics(MainActivity activity) {
        LinearLayout c = page(activity, "Диагностика", "diagnostics");
        row(activity, c, "bell", "Доставка сообщений", "Баннеры поверх игр и выключенный экран", activity.GREEN, () -> MessageDeliverySettings.show(activity));
        row(activity, c, "⇄", "Подключение", "Проверка сети и доставки", activity.GREEN, () -> network(activity));
        row(activity, c, "⚡", "Фоновая работа", "Автозапуск и ограничения батареи", activity.GREEN, activity::background);
        row(activity, c, "call", "Входящие звонки", "Доставка при погашенном экране", activity.GREEN, () -> CallDeliverySettings.show(activity));
    }

    static void privacy(MainActivity activity) {
        LinearLayout c = page(activity, "Конфиденциальность", "privacy");
        row(activity, c, "♙", "Поиск по контактам", "Только с согласия участников", 0xFF6BA0C7, () -> ContactDiscovery.show(activity));
        activity.space(c, 16);
        activity.paragraph(c, I18n.t("Данные передаются по защищённому соединению. Личные сообщения дополнительно шифруются ключами участников, а история на телефоне хранится в зашифрованном виде. Доступ к аккаунту защищён проверкой входа. Публикации каналов обрабатываются сервером для доставки подписчикам."));
        activity.space(c, 16);
        c.addView(activity.button(LegalCenter.tr("Удалить аккаунт", "Delete account"), false, () -> LegalCenter.deleteAccount(activity)));
        activity.space(c, 12);
        // Logout needs a confirmation; the cancel button has no listener, so it only dismisses the
        // dialog.
        c.addView(activity.button(I18n.t("Выйти из аккаунта"), false, () -> activity.dialog().setTitle(I18n.t("Выйти?")).setMessage(I18n.t("История останется на этом телефоне.")).setNegativeButton(I18n.t("Отмена"), null).setPositiveButton(I18n.t("Выйти"), (d, w) -> activity.logoutAccount()).show()));
    }

    static void network(MainActivity activity) {
        LinearLayout c = page(activity, "Сеть", "network");
        row(activity, c, "▶", "Соединение медиа", "Маршрут и диагностика", 0xFFC63748, () -> YouTubeSettings.show(activity));
        // The detail shows ChatService.state as it was when the screen was built; it does not
        // update live. The check runs inside activity.task, and the success message is posted back
        // with runOnUiThread because views must be touched on the UI thread.
        row(activity, c, "⇄", "Проверить подключение", ChatService.state, 0xFF789AC5, () -> activity.task(() -> {
            activity.api.check();
            activity.runOnUiThread(() -> activity.error(I18n.t("Подключено")));
        }));
        activity.space(c, 16);
        activity.paragraph(c, I18n.t("YouTube использует отдельное соединение Oldi. Переписка работает через прежний сервер."));
    }

    static void language(MainActivity activity) {
        LinearLayout c = page(activity, "Язык / Language", "language");
        String[] codes = {"ru", "en"};
        // The current language gets a check mark. Each lambda captures its own code, saves it
        // through I18n, then rebuilds the settings home so all titles are shown in the new
        // language.
        for (String code : codes) row(activity, c, code.equals(I18n.language()) ? "✓" : "○", code.equals("ru") ? "Русский" : "English", "", 0xFF977CB5, () -> {
            I18n.setLanguage(activity, code);
            show(activity);
        });
    }

    static void storage(MainActivity activity) {
        LinearLayout c = page(activity, "Данные и память", "storage");
        // Both sizes are computed synchronously while the screen is built, by walking the whole
        // directory tree.
        long files = bytes(activity.getFilesDir());
        long cache = bytes(activity.getCacheDir());
        activity.paragraph(c, I18n.t("Данные на телефоне: ") + activity.size(files) + "\n" + I18n.t("Временные файлы: ") + activity.size(cache));
        activity.space(c, 14);
        row(activity, c, "☁", "Резервная копия", "Защита доступа и восстановление", 0xFF6A9DB8, activity::cloudSettings);
        activity.space(c, 12);
        activity.paragraph(c, "Голосовые отправляются без расшифровки. Нажмите «Перевести в текст» под записью, когда текст нужен.");
        activity.space(c, 14);
        activity.paragraph(c, I18n.t("Вложения и переписка не удаляются автоматически из этого раздела. Управляйте ими через меню конкретного чата."));
    }

    /**
     * Sums file sizes recursively. A plain file returns its length, and a directory adds up its
     * children. A directory with files of 100 and 200 bytes and a subfolder holding 50 bytes gives
     * 350. When listFiles returns null, for example for a path that does not exist, that branch
     * adds 0.
     */
    static long bytes(java.io.File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += bytes(child);
        return total;
    }

    static void own(MainActivity activity) {
        LinearLayout c = page(activity, "Моё", "own");
        // Set after page, so this value overrides whatever screen name page's setup left on the
        // activity.
        activity.screen = "own";
        // Takes the first child of the root, which was added before page's scroll view. It must be
        // a ViewGroup, and the mascot is appended to it.
        ViewGroup root = (ViewGroup) activity.root.getChildAt(0);
        View pet = MenuArt.mascot(activity);
        root.addView(pet, new LinearLayout.LayoutParams(activity.dp(124), activity.dp(54)));
        FloatingUi.attach(pet, .025f, .02f, .5f);
        TextView back = activity.button("⌂  Главная", false, activity::chats);
        back.setBackground(activity.glass(18));
        c.addView(back, new LinearLayout.LayoutParams(-1, activity.dp(40)));
        activity.space(c, 8);
        // Every row on this screen opens a personal area: widgets, profile, saved items, stickers,
        // or files and media.
        row(activity, c, "▣", "Виджеты", "Чаты, каналы и новости на рабочем столе", activity.GREEN, () -> WidgetConfigActivity.manage(activity));
        row(activity, c, "☺", "Мой профиль", "Аватар, идентификатор и статус", 0xFF688FC2, activity::editProfile);
        row(activity, c, "★", "Сохранённое", "Сообщения, ссылки, заметки и напоминания", 0xFFD0A050, () -> PersonalHub.browse(activity, "all", true));
        row(activity, c, "▣", "Мои стикеры", "Ваша личная коллекция", 0xFF9B72B5, () -> PersonalStickers.show(activity));
        row(activity, c, "▧", "Мои файлы и медиа", "Вложения из ваших чатов", 0xFF7690BD, () -> PersonalHub.browse(activity, "media", false));
    }

    static void about(MainActivity activity) {
        // Shows the app name, its version from Updates, and a translated description through the
        // activity's message dialog.
        activity.error("Oldi Chat · " + Updates.versionName(activity) + "\n\n" + I18n.t("Общайтесь, создавайте свои стикеры и смотрите YouTube внутри чата. Соединение YouTube использует отдельный сервер Oldi. Сетевой модуль использует hev-socks5-tunnel (MIT) и системное шифрование HTTPS. Лицензии сторонних библиотек включены в приложение."));
    }

    /**
     * An immutable catalog entry. Its keywords are only searched, never displayed, and its action
     * runs when the row is tapped.
     */
    static final class Setting {
        final String icon, title, detail, keywords;
        final Runnable action;

        Setting(String icon, String title, String detail, String keywords, Runnable action) {
            this.icon = icon;
            this.title = title;
            this.detail = detail;
            this.keywords = keywords;
            this.action = action;
        }
    }

}
