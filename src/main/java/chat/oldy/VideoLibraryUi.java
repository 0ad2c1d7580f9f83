/*
 * Builds the video library screen for one profile: three filter tabs, a scrolling list of saved
 * entries read from a VideoLibraryStore opened for the vault nick, and the bottom navigation.
 * Every tab tap, long-press action and history clear calls show again with a filter, which
 * rebuilds the whole screen instead of patching existing views. Store writes run inside
 * activity.task, and the redraw is posted back with runOnUiThread, so the list changes only after
 * the write has finished. Thumbnails load on the Art.fetch executor and are set on the UI thread
 * when they arrive.
 */
package chat.oldy;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

final class VideoLibraryUi {
    /**
     * The tab whose key equals filter is drawn as selected, and the clear-history button is added
     * only when filter is history; any exception while building is shown through activity.error.
     */
    static void show(MainActivity activity, String filter){
        try {
            VideoLibraryStore store = new VideoLibraryStore(activity,
                    activity.vault.nick());
            activity.base("videos");
            activity.title(I18n.t("Мои видео"),activity::chats);
            LinearLayout tabs = activity.row();
            String[] keys = {"history","favorite","later"};
            String[] labels = {"История","Избранное","Смотреть позже"};
            // Keys and labels are paired by index, so adding a tab means extending both arrays and
            // the loop bound together.
            for (int i = 0; i < 3; i++) {
                final String key = keys[i];
                tabs.addView(activity.button(I18n.t(labels[i]),key.equals(filter),
                        () -> show(activity,key)), new LinearLayout.LayoutParams(
                        0, activity.dp(48), 1));
            }
            activity.root.addView(tabs); activity.space(activity.root,12);
            ScrollView scroll = new ScrollView(activity);
            LinearLayout content = activity.col();
            scroll.addView(content);
            // Width -1 fills the row, while height 0 with weight 1 gives the scroll view whatever
            // height is left below the tabs.
            activity.root.addView(scroll,new LinearLayout.LayoutParams(
                    -1,0,1));
            activity.paragraph(content,I18n.t("История и сохранённые видео хранятся только в вашем профиле на этом телефоне."));
            activity.space(content,12);
            List<JSONObject> list = store.list(filter);
            if(list.isEmpty()) activity.paragraph(content,I18n.t("Пока нет видео. Откройте YouTube-ссылку в чате."));
            for (JSONObject item : list){
                String videoId = item.optString("videoId");
                // Entries whose stored id fails the detector are skipped silently, so a list
                // holding only such entries shows neither cards nor the empty message.
                if(!YouTubeLinkDetector.video(videoId)) continue;
                // A missing position counts as 0, and the target gets it truncated to an int, so
                // 83.7 becomes 83.
                double position = item.optDouble("position", 0);
                YouTubeLinkDetector.Target target = new
                        YouTubeLinkDetector.Target(videoId, "",
                        (int) position, item.optBoolean("shorts"));
                LinearLayout card = activity.row();
                activity.pad(card,10); card.setBackground(activity.glass(18));
                ImageView thumb = new ImageView(activity);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                card.addView(thumb,new LinearLayout.LayoutParams(
                        activity.dp(104),activity.dp(68)));
                // Failures are swallowed and a null bitmap leaves the image empty; the card stays
                // usable either way.
                Art.fetch.execute(() -> { try {
                    Bitmap image = YouTubePreviewProvider.thumbnail(activity, videoId);
                    if(image != null) activity.runOnUiThread(() -> thumb.setImageBitmap(image));
                } catch (Exception ignored){}});
                LinearLayout text = activity.col();
                text.setPadding(activity.dp(12),0,0,0);
                // An entry saved before the player had a title shows the one a card fetched.
                String fetched = YouTubePreviewProvider.cachedTitle(videoId);
                TextView name = activity.label(item.optString("title",fetched.isEmpty() ? I18n.t("Видео на YouTube") : fetched),15,activity.TEXT);
                name.setMaxLines(2); text.addView(name); activity.space(text,5);
                // Positions of 5 or more offer a resume point, while anything lower, for example
                // 4.9, is treated as not yet started.
                text.addView(activity.label(position >= 5 ? I18n.t("Продолжить с ") + VideoLibraryStore.time(position) : I18n.t("Смотреть в Oldi"),12,activity.MUTED));
                card.addView(text,new LinearLayout.LayoutParams(0,
                        -2,1));
                card.setOnClickListener(v -> OldiYouTubePlayer.open(activity,target,item.optString("title","YouTube")));
                card.setOnLongClickListener(v -> {
                    activity.dialog().setTitle(item.optString("title","YouTube"))
                            .setItems(new String[]{I18n.t("Избранное"),
                                    I18n.t("Смотреть позже"),
                                    I18n.t("Удалить из моих видео")},
                                    (d,which) -> activity.task(() -> {
                                        // which is the index of the chosen item: 0 toggles
                                        // favorite, 1 toggles later, and 2 removes the video from
                                        // the store entirely.
                                        if(which == 2) store.remove(videoId);
                                        else store.toggle(videoId, which == 0
                                                ? "favorite" : "later");
                                        activity.runOnUiThread(
                                                () -> show(activity,filter));
                                    })).show(); return true; });
                content.addView(card); activity.space(content,8);
            }
            if(filter.equals("history")) content.addView(activity.button(I18n.t("Очистить историю просмотров"),false,
                    () -> activity.dialog().setTitle(I18n.t("Очистить историю?")).setMessage(I18n.t("Избранное и «Смотреть позже» останутся на месте.")).setPositiveButton(I18n.t("Очистить"), (d,w)->activity.task(()->
                    {
                        store.clearHistory(); activity.runOnUiThread(()->
                                show(activity,filter));
                    })).setNegativeButton(I18n.t("Отмена"),null).show()));
            SettingsHome.navigation(activity,3);
        } catch (Exception error){ activity.error(Api.message(error)); }
    }
}
