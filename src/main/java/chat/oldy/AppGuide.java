/*
 * Builds an in-app video guide from helpers on the given MainActivity. pinned() adds a tappable
 * card to a parent layout, and tapping it calls show(). show() rebuilds the screen as a scrolling
 * page with a watch-all button, one button per chapter and a support entry. Each play button goes
 * through play(), which starts GuideVideoActivity with a chapter index.
 */
package chat.oldy;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class AppGuide {
    /**
     * Chat identifier passed to openChat when the support entry on the guide page is tapped.
     */
    static final String SUPPORT = "oldy";
    /**
     * Chapter titles shown as numbered buttons; the array index is the chapter number sent to
     * play().
     */
    static final String[] TITLES = {
            "Главная страница", "Переписка и смайлы", "Вложения и стикеры", "Каналы",
            "YouTube без отдельного VPN", "Развлечения", "Телевидение", "Игры: Небесный рубеж",
            "Игры: Последний сигнал", "Новости", "Видеосвязь", "Моё и настройки",
            "Темы, цвет и прозрачность"
    };
    /**
     * Holds one value per entry in TITLES, in the same order, with 13 of each, ascending from 0.
     */
    static final long[] STARTS = {
            0L, 33500L, 74267L, 114500L, 141367L, 180133L, 206667L, 248200L,
            278167L, 318100L, 360400L, 399400L, 431833L
    };

    static void pinned(MainActivity activity, LinearLayout parent) {
        LinearLayout card = activity.row();
        // Tags the card so it can be located among parent's children.
        card.setTag("pinned-app-guide");
        card.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6));
        card.setBackground(activity.shape(activity.CARD, 16));
        DestinationArt art = new DestinationArt(activity, "guide", activity.GREEN);
        card.addView(art, new LinearLayout.LayoutParams(activity.dp(45), activity.dp(45)));
        LinearLayout texts = activity.col();
        texts.setPadding(activity.dp(8), 0, activity.dp(3), 0);
        TextView title = activity.label("Инструкция и поддержка", 14, activity.TEXT);
        title.setTypeface(null, Typeface.BOLD);
        texts.addView(title);
        texts.addView(activity.label("Видеогид по Oldi", 11, activity.MUTED));
        // Zero width with weight 1 lets the text column take the space left between the art and
        // the play icon.
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        UiIcon play = new UiIcon(activity, "play", activity.GREEN);
        card.addView(play, new LinearLayout.LayoutParams(activity.dp(27), activity.dp(30)));
        card.setContentDescription("Инструкция по приложению и поддержка");
        // Tapping anywhere on the card opens the full guide page.
        card.setOnClickListener(v -> show(activity));
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
        activity.space(parent, 6);
    }

    static void show(MainActivity activity) {
        activity.base("guide");
        activity.title("Инструкция по приложению", activity::chats);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout page = activity.col();
        page.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(12));
        scroll.addView(page);
        // Zero height with weight 1 makes the scroll view fill the root's remaining height below
        // the title.
        activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The top button starts playback at chapter 0, the first title.
        page.addView(activity.button("▶  Смотреть видеогид", true, () -> play(activity, 0)));
        activity.paragraph(page, "Все возможности Oldi, шаг за шагом. Женская озвучка создана с помощью ИИ.");
        activity.space(page, 16);
        TextView heading = activity.label("Выберите главу", 18, activity.TEXT);
        heading.setTypeface(null, Typeface.BOLD);
        page.addView(heading);
        activity.space(page, 8);
        for (int i = 0; i < TITLES.length; i++) {
            // A final copy is needed because the lambda cannot capture the changing loop variable
            // i.
            final int chapter = i;
            // Numbers are one-based and zero-padded, e.g. i = 0 gives "01  Главная страница";
            // Locale.ROOT keeps the digits ASCII on any device locale.
            TextView button = activity.button(String.format(Locale.ROOT, "%02d  %s", i + 1, TITLES[i]), false,
                    () -> play(activity, chapter));
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setTag("guide-chapter-" + i);
            page.addView(button, new LinearLayout.LayoutParams(-1, -2));
            activity.space(page, 6);
        }
        activity.space(page, 14);
        Entertainment.add(activity, page, "profile", "Поддержка Oldi",
                "Возникла проблема или вопрос? Напишите нам", () -> activity.openChat(SUPPORT));
        activity.paragraph(page, "Ваш вопрос откроется в личном чате. Напишите и отправьте его, когда будете готовы.");
        SideNavigation.navigation(activity, -1);
    }

    static void play(MainActivity activity, int chapter) {
        // Passes the zero-based chapter index under the extra key "chapter".
        activity.startActivity(new Intent(activity, GuideVideoActivity.class).putExtra("chapter", chapter));
    }
}
