/*
 * Builds the entertainment hub screen and a games list screen out of tappable destination cards.
 * show and games each reset the activity with base, fill a scrolling column through add, and end
 * by adding the side navigation. Each card's action opens another screen: a TV channel listing,
 * news, the games list or a game activity. Game cards are retagged from "destination-" to "game-"
 * once added, and the games screen's title action leads back to show.
 */
package chat.oldy;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Entertainment {
    static void show(MainActivity activity) {
        activity.base("entertainment");
        // The header, a spacer and the conversations panel go into activity.root before the scroll
        // view, so the scroll sits beneath them.
        HomeChrome.header(activity); activity.space(activity.root, 2); SideNavigation.conversations(activity);
        ScrollView scroll = new ScrollView(activity); LinearLayout root = activity.col();
        root.setPadding(activity.dp(3), activity.dp(4), activity.dp(3), activity.dp(6)); scroll.addView(root);
        // Width -1 fills the parent; height 0 with weight 1 lets the scroll take the space left
        // under the header.
        activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        HomeHeaderMotion.attach(activity, scroll);
        // The first three cards open the channel browser, the games list and news; the games
        // lambda calls games, which rebuilds the whole screen.
        add(activity, root, "tv", "Телевидение",
            "Прямой эфир · страны и жанры", () -> TvChannels.show(activity));
        add(activity, root, "games", "Игры",
            "Приключения и словесные головоломки", () -> games(activity));
        add(activity, root, "news", "Новости",
            "События, статьи и интересные темы",
            () -> NewsUi.open(activity));
        activity.space(root, 6);
        // A bold, tagged heading separates the general cards above from the category cards below.
        TextView sectionTitle = activity.label("Что будем смотреть?", 18, 0xfff5fbff);
        sectionTitle.setTypeface(null, Typeface.BOLD); sectionTitle.setTag("entertainment-section-title");
        ReadableSurface.chip(sectionTitle); sectionTitle.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        root.addView(sectionTitle, new LinearLayout.LayoutParams(-1, -2)); activity.space(root, 10);
        // Each category card passes its own title string to TvChannels.show as the category
        // argument.
        add(activity, root, "cinema", "Кино и сериалы",
            "Истории на русском языке",
            () -> TvChannels.show(activity, "Кино и сериалы"));
        add(activity, root, "sport", "Спорт",
            "Арены и соревнования разных стран",
            () -> TvChannels.show(activity, "Спорт"));
        add(activity, root, "music", "Музыка",
            "Клипы и любимые ритмы со всего мира",
            () -> TvChannels.show(activity, "Музыка"));
        // Side navigation is added after the content column is filled.
        SideNavigation.navigation(activity, -1);
    }
    /**
     * Builds a card with DestinationArt.card and tags it "destination-" plus key so callers can
     * look it up. It is appended at full width and wrapped height, with a spacer of 10 below.
     */
    static void add(MainActivity activity, LinearLayout root, String key, String title,
                    String subtitle, Runnable action) {
        View card = DestinationArt.card(activity, key, title, subtitle, action);
        card.setTag("destination-" + key); root.addView(card, new LinearLayout.LayoutParams(-1, -2));
        activity.space(root, 10);
    }
    static void games(MainActivity activity) {
        // The title's action rebuilds the hub, which serves as the way back from this list.
        activity.base("games"); activity.title("Игры", () -> show(activity));
        ScrollView s = new ScrollView(activity); LinearLayout root = activity.col();
        s.addView(root); activity.root.addView(s, new LinearLayout.LayoutParams(-1, 0, 1));
        // Each entry is added and then looked up by its "destination-" tag to be retagged "game-"
        // plus key. The lookup must follow add because add sets the tag, and keys must stay
        // distinct or findViewWithTag returns the first match.
        add(activity, root, "quiz", "Умный ход", "1464 задания · викторина и марафон · пять ступеней",
            () -> activity.startActivity(new Intent(activity, QuizGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-quiz").setTag("game-quiz");
        add(activity, root, "skuf", "Скуф: Небесный рубеж", "100 участков · 10 минут полёта и финальный босс",
            () -> activity.startActivity(new Intent(activity, SkufGameActivity.class).putExtra("account", activity.vault.nick())));
        // Searches from activity.root, which contains root, so the same card is found.
        activity.root.findViewWithTag("destination-skuf").setTag("game-skuf");
        add(activity, root, "adventure", "Скуф: Последний сигнал", "Бродилка · 100 участков · 15+ минут",
            () -> activity.startActivity(new Intent(activity, SkufAdventureActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-adventure").setTag("game-adventure");
        add(activity, root, "words", "Атлас слов", "120 страниц · три сложности · сохранение пути",
            () -> activity.startActivity(new Intent(activity, WordGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-words").setTag("game-words");
        add(activity, root, "escape", "Скуф: Последний рейс", "Побег из психбольницы · 3D-история и загадки",
            () -> activity.startActivity(new Intent(activity, EscapeGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-escape").setTag("game-escape");
        add(activity, root, "protocol", "Скуф: Фиолетовый протокол", "Новое 3D-приключение · странное шоу и побег",
            () -> activity.startActivity(new Intent(activity, ProtocolGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-protocol").setTag("game-protocol");
        add(activity, root, "impulse", "OldЫ: Лабиринт импульса", "50 уровней · 5 миров · 3D-головоломка с шарами",
            () -> activity.startActivity(new Intent(activity, ImpulseGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-impulse").setTag("game-impulse");
        add(activity, root, "retro", "Скуф: Петля 1986", "50 объёмных комнат · огонь по направлению бега",
            () -> activity.startActivity(new Intent(activity, RetroGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-retro").setTag("game-retro");
        add(activity, root, "prism", "Призма: Путь света", "70 уровней · кристаллы, затворы и 3D-загадки",
            () -> activity.startActivity(new Intent(activity, PrismGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-prism").setTag("game-prism");
        add(activity, root, "svyazi", "СвязЫ", "100 уровней · 1000 загадок · от трёх связей к пяти",
            () -> activity.startActivity(new Intent(activity, SvyaziGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-svyazi").setTag("game-svyazi");
        add(activity, root, "tennis", "Скуф: Матч-пойнт", "Большой теннис · 8 соперников · 3 корта · турнир",
            () -> activity.startActivity(new Intent(activity, TennisGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-tennis").setTag("game-tennis");
        add(activity, root, "lazurny", "Скуф: Лазурный рубеж", "100 участков · подводные сражения · рекорды",
            () -> activity.startActivity(new Intent(activity, LazurnyGameActivity.class).putExtra("account", activity.vault.nick())));
        root.findViewWithTag("destination-lazurny").setTag("game-lazurny");
        // GameAccess.entry receives a callback that adds two more game cards to the same column,
        // tagged the same way; whether and when it runs is up to GameAccess.
        GameAccess.entry(activity, root, () -> {
            add(activity, root, "orbit", "Орбита", "Мир гравитации и пространственных загадок",
                () -> activity.startActivity(new Intent(activity, OrbitGameActivity.class).putExtra("account", activity.vault.nick())));
            root.findViewWithTag("destination-orbit").setTag("game-orbit");
            add(activity, root, "shards", "Осколки: Ночь без имени", "Закрытая премьера · герой из пазлов · 6 мрачных районов",
                () -> activity.startActivity(new Intent(activity, ShardsGameActivity.class).putExtra("account", activity.vault.nick())));
            root.findViewWithTag("destination-shards").setTag("game-shards");
        });
        // Navigation is added after the games column, as in show.
        SideNavigation.navigation(activity, -1);
    }
}
