/*
 * Builds the TV channel browser: it loads a bundled JSON channel list once and caches it, filters
 * it by region, genre, favorites and a search text, and opens the chosen channel in a player or
 * web activity. `load` fills the shared `cached` list, which later `Page` instances reuse without
 * reading the asset again. `Page.show` builds the screen and loads channels off the UI thread when
 * nothing is cached yet. Every filter change calls `fill`, which rebuilds `visible` through
 * `matches` and refreshes the adapter. `stream` rewrites each address before it is handed to
 * another activity.
 */
package chat.oldy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvChannels {
    /**
     * Shared across all pages; null until `load` finishes, then an unmodifiable list sorted by
     * priority and name. It is volatile so the unsynchronized first check in `load` sees a fully
     * built list.
     */
    static volatile List<JSONObject> cached;
    /**
     * The first two entries split on whether the channel's country code is "ru"; the last one
     * turns the region filter off.
     */
    static final String[] REGIONS = {"Российские", "Иностранные", "Все"};
    /**
     * `GENRES[0]` passes every channel, and entries 1 to 8 are the values `genre` can return. The
     * last entry is never returned by `genre`; `matches` treats it as a priority filter instead.
     */
    static final String[] GENRES = {"Все темы", "Общие", "Новости", "Кино и сериалы", "Детские",
            "Музыка", "Спорт", "Познавательные", "Другие", "Федеральные"};
    /**
     * Maps lowercase country codes to Russian display names, used in search text and row
     * subtitles. "gb" and "uk" both map to the same name.
     */
    static final Map<String, String> COUNTRIES = new HashMap<>();
    static {
        for (String line : ("ru,Россия;by,Беларусь;kz,Казахстан;uz,Узбекистан;ua,Украина;md,Молдова;"
                + "us,США;fr,Франция;pt,Португалия;in,Индия;ge,Грузия;ro,Румыния;il,Израиль;"
                + "de,Германия;ee,Эстония;ca,Канада;az,Азербайджан;tm,Туркменистан;cz,Чехия;"
                + "pl,Польша;pk,Пакистан;cl,Чили;sx,Синт-Мартен;sa,Саудовская Аравия;es,Испания;"
                + "ug,Уганда;gb,Великобритания;uk,Великобритания;lb,Ливан;al,Албания;py,Парагвай;"
                + "ar,Аргентина;af,Афганистан;bo,Боливия;gr,Греция;nl,Нидерланды;be,Бельгия;za,ЮАР;"
                + "ve,Венесуэла;co,Колумбия;tr,Турция;iq,Ирак;qa,Катар;rs,Сербия;se,Швеция;"
                + "sv,Сальвадор;br,Бразилия;cn,Китай;do,Доминиканская Республика;mx,Мексика;"
                + "au,Австралия").split(";")) {
            // The split limit of 2 keeps any later comma inside the name.
            String[] parts = line.split(",", 2);
            COUNTRIES.put(parts[0], parts[1]);
        }
    }

    /**
     * Uses the channel's "accent" colour string when it parses. If the key is missing
     * (`JSONException`) or the value is malformed (`IllegalArgumentException`), it falls back to a
     * colour derived from the channel's genre.
     */
    static int accent(JSONObject channel) {
        try {
            return Color.parseColor(channel.getString("accent"));
        } catch (Exception ignored) {
            return DestinationArt.color(DestinationArt.kind(genre(channel)));
        }
    }

    /**
     * A missing "country" gives "", which matches no region code and is treated as non-Russian by
     * `matches`.
     */
    static String country(JSONObject channel) {
        return channel.optString("country", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Maps the raw "group" value onto one of `GENRES[1..8]`. Checks run in order, so any group
     * containing "Music" counts as music. Anything unlisted, including a missing group, lands in
     * the catch-all `GENRES[8]`.
     */
    static String genre(JSONObject channel) {
        String group = channel.optString("group");
        if (group.equals("General")) return GENRES[1];
        if (group.equals("News")) return GENRES[2];
        if (group.equals("Movies") || group.equals("Series") || group.equals("Entertainment")) return GENRES[3];
        if (group.equals("Kids") || group.equals("Family")) return GENRES[4];
        if (group.contains("Music")) return GENRES[5];
        if (group.equals("Sports")) return GENRES[6];
        if (Arrays.asList("Documentary", "Culture", "Travel", "Outdoor", "Cooking", "Lifestyle", "Auto").contains(group)) {
            return GENRES[7];
        }
        return GENRES[8];
    }

    /**
     * Lowercasing runs before the ё-to-е swap, so an uppercase Ё is also folded. This lets "Ёлка"
     * and "елка" match each other.
     */
    static String normalized(String value) {
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
    }

    /**
     * Applies the region, genre and text filters in that order and returns false at the first one
     * that fails. The federal entry keeps only channels with priority below 20; a missing priority
     * counts as 100 and is dropped. An empty query normalizes to "", which every haystack
     * contains.
     */
    static boolean matches(JSONObject channel, String region, String genre, String query) {
        boolean russian = country(channel).equals("ru");
        if (REGIONS[0].equals(region) && !russian) return false;
        if (REGIONS[1].equals(region) && russian) return false;
        if ("Федеральные".equals(genre)) {
            if (channel.optInt("priority", 100) >= 20) return false;
        } else if (!GENRES[0].equals(genre) && !genre(channel).equals(genre)) {
            return false;
        }
        // The search covers the name, the Russian country name and the "aliases" text. Typing a
        // country such as "Казахстан" therefore finds its channels even when their names don't
        // mention it.
        String haystack = normalized(channel.optString("name") + " "
                + COUNTRIES.getOrDefault(country(channel), "") + " "
                + channel.optString("aliases"));
        return haystack.contains(normalized(query));
    }

    /**
     * Double-checked locking: the first check avoids the lock once the list exists. The second
     * stops two threads that both saw null from reading and sorting the asset twice.
     */
    static List<JSONObject> load(Context context) throws Exception {
        if (cached != null) return cached;
        synchronized (TvChannels.class) {
            if (cached != null) return cached;
            JSONArray json;
            try (InputStream input = context.getAssets().open("tv/channels.json")) {
                json = new JSONArray(Api.read(input, 1_500_000));
            }
            ArrayList<JSONObject> loaded = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) loaded.add(json.getJSONObject(i));
            Collator collator = Collator.getInstance(new Locale("ru"));
            // Sorts by ascending priority, with a missing priority counting as 100. Ties are
            // ordered by name with a Russian collator, so Cyrillic names sort alphabetically
            // rather than by code point.
            loaded.sort((a, b) -> {
                int difference = Integer.compare(a.optInt("priority", 100), b.optInt("priority", 100));
                if (difference != 0) return difference;
                return collator.compare(a.optString("name"), b.optString("name"));
            });
            // Publishing only after sorting means readers never see a half-built list, and the
            // wrapper stops pages from reordering the shared cache.
            cached = Collections.unmodifiableList(loaded);
            return cached;
        }
    }

    static void show(MainActivity activity) { new Page(activity).show(); }

    /**
     * Opens the screen on a given genre with the region filter off. These values are not written
     * to preferences until a chip is tapped.
     */
    static void show(MainActivity activity, String genre) {
        Page page = new Page(activity);
        page.region = REGIONS[2];
        page.selectedGenre = genre;
        page.show();
    }

    static boolean available(Context context) {
        return true;
    }

    /**
     * With the "tv_url" setting (an origin such as https://127.0.0.1:8443) every stream and site
     * address keeps its path and query but is fetched from that origin instead of its own host.
     */
    static String stream(Context context, String address) {
        // An empty setting or an address without a host, such as a relative path, leaves the
        // address unchanged.
        String origin = Notices.prefs(context).getString("tv_url", "");
        Uri uri = Uri.parse(address);
        if (origin.isEmpty() || uri.getHost() == null) return address;
        // For example, an address with path "/live/a.m3u8" and query "t=1" becomes the origin
        // followed by "/live/a.m3u8?t=1". The scheme, host and port of the original are dropped,
        // and encoded forms are kept so escapes survive.
        return origin + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
    }

    /**
     * One channel screen bound to the activity's current root. Its fields hold the live filter
     * state that `fill` reads on every refresh.
     */
    static final class Page {
        final MainActivity activity;
        final TvFavorites favorites;
        LinearLayout root;
        EditText search;
        TextView count;
        TextView allTab;
        TextView favoritesTab;
        ListView list;
        ChannelAdapter adapter;
        String region;
        String selectedGenre;
        boolean favoritesOnly;
        /**
         * The filtered rows the adapter and click handlers index into; it is rebuilt in place by
         * `fill`.
         */
        final ArrayList<JSONObject> visible = new ArrayList<>();
        /**
         * Stays empty until the channel list arrives, so any early `fill` shows no rows.
         */
        List<JSONObject> all = Collections.emptyList();
        final ArrayList<TextView> regionButtons = new ArrayList<>();
        final ArrayList<TextView> genreButtons = new ArrayList<>();

        Page(MainActivity activity) {
            this.activity = activity;
            favorites = new TvFavorites(activity, activity.vault);
            // Restores the last region and genre. Stored values that are no longer among the known
            // names fall back to the first entries, so a chip always matches the selection.
            region = Notices.prefs(activity).getString("tv_region", REGIONS[0]);
            selectedGenre = Notices.prefs(activity).getString("tv_genre", GENRES[0]);
            if (!Arrays.asList(REGIONS).contains(region)) region = REGIONS[0];
            if (!Arrays.asList(GENRES).contains(selectedGenre)) selectedGenre = GENRES[0];
        }

        void show() {
            activity.base("tv-channels");
            root = activity.root;
            activity.title("ТВ-каналы", () -> Entertainment.show(activity));
            search = activity.field(root, "Поиск канала или страны", false);
            search.setSingleLine(true);
            search.setTag("tv-search");
            LinearLayout viewTabs = activity.row();
            allTab = activity.button("Все каналы", false, () -> {
                favoritesOnly = false;
                fill();
            });
            allTab.setTag("tv-all");
            // Switching to favorites also clears the region and genre filters, but only in memory;
            // the saved preferences keep the old values.
            favoritesTab = activity.button("★ Избранное", false, () -> {
                favoritesOnly = true;
                region = REGIONS[2];
                selectedGenre = GENRES[0];
                fill();
            });
            favoritesTab.setTag("tv-favorites");
            viewTabs.addView(allTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams favoriteTabParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            favoriteTabParams.leftMargin = activity.dp(8);
            viewTabs.addView(favoritesTab, favoriteTabParams);
            root.addView(viewTabs);
            activity.space(root, 4);
            chips(REGIONS, regionButtons, true);
            chips(GENRES, genreButtons, false);
            count = activity.label("Открываем каналы…", 12, activity.MUTED);
            count.setTag("tv-count");
            count.setPadding(activity.dp(8), activity.dp(5), activity.dp(8), activity.dp(7));
            root.addView(count);
            list = new ListView(activity);
            list.setTag("tv-list");
            list.setDivider(null);
            list.setCacheColorHint(0);
            list.setClipToPadding(false);
            list.setPadding(activity.dp(4), 0, activity.dp(4), activity.dp(4));
            StateListDrawable selector = new StateListDrawable();
            GradientDrawable focus = activity.shape(0, 18);
            focus.setStroke(activity.dp(2), activity.GREEN);
            selector.addState(new int[]{android.R.attr.state_pressed}, focus);
            selector.addState(new int[]{android.R.attr.state_selected}, focus);
            selector.addState(new int[]{android.R.attr.state_focused}, focus);
            selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            list.setSelector(selector);
            list.setDrawSelectorOnTop(true);
            adapter = new ChannelAdapter();
            list.setAdapter(adapter);
            // `position` indexes `visible`, which matches the adapter because `getCount` and
            // `getItem` read the same list.
            list.setOnItemClickListener((parent, itemView, position, id) -> open(visible.get(position)));
            root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
            SideNavigation.navigation(activity, -1);
            // Each keystroke triggers a full refilter and scrolls back to the top.
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) { fill(); }
                public void afterTextChanged(Editable editable) {}
            });
            // A cached list is used right away on the UI thread. Otherwise the asset is parsed on
            // the `Art.fetch` executor so the screen can appear first.
            if (cached != null) {
                all = cached;
                fill();
                return;
            }
            Art.fetch.execute(() -> {
                try {
                    List<JSONObject> loaded = load(activity.getApplicationContext());
                    activity.runOnUiThread(() -> {
                        // If the user has moved to another screen, the activity root no longer
                        // equals this page's root. In that case, or after destruction, the result
                        // is dropped so the views of a stale page are not touched.
                        if (activity.root != root || activity.isDestroyed()) return;
                        all = loaded;
                        fill();
                    });
                } catch (Exception ignored) {
                    activity.runOnUiThread(() -> {
                        if (activity.root == root) {
                            count.setText("Не удалось открыть список каналов. Откройте ТВ ещё раз.");
                        }
                    });
                }
            });
        }

        /**
         * Builds one horizontally scrolling row of chips, one per name. The `region` parameter
         * shadows the field, which is why the field is written through `this.region`. Every tap
         * saves both region and genre, then refilters.
         */
        void chips(String[] names, ArrayList<TextView> buttons, boolean region) {
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout bar = activity.row();
            bar.setPadding(0, activity.dp(5), 0, activity.dp(3));
            scroll.addView(bar);
            root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            for (String name : names) {
                TextView chip = activity.button(name, false, () -> {
                    if (region) this.region = name;
                    else selectedGenre = name;
                    Notices.prefs(activity).edit()
                            .putString("tv_region", this.region)
                            .putString("tv_genre", selectedGenre)
                            .apply();
                    fill();
                });
                chip.setTag("tv-filter-" + name);
                chip.setTextSize(region ? 14 : 12);
                // Only genre chips get a leading glyph, drawn by `GenreGlyph` for that name.
                if (!region) {
                    chip.setCompoundDrawablesWithIntrinsicBounds(new GenreGlyph(activity, name),
                            null, null, null);
                    chip.setCompoundDrawablePadding(activity.dp(6));
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                params.setMargins(activity.dp(3), 0, activity.dp(3), 0);
                bar.addView(chip, params);
                buttons.add(chip);
            }
        }

        /**
         * Chips are matched by their visible text, so a chip's label must equal the filter value
         * exactly.
         */
        void style(ArrayList<TextView> chips, String selected) {
            for (TextView chip : chips) {
                boolean active = chip.getText().toString().equals(selected);
                chip.setSelected(active);
                chip.setTextColor(active ? activity.INK : activity.TEXT);
                chip.setBackground(activity.shape(active ? activity.GREEN : activity.CARD, 18));
            }
        }

        void fill() { fill(true); }

        /**
         * The scroll position is read before `visible` is cleared so it can be restored after a
         * favorite toggle. The favorites filter runs before `matches` and compares the channel's
         * "id" with the stored set.
         */
        void fill(boolean scrollToTop) {
            int firstVisible = list.getFirstVisiblePosition();
            int firstOffset = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
            Set<String> saved = favorites.ids();
            visible.clear();
            for (JSONObject channel : all) {
                if (favoritesOnly && !saved.contains(channel.optString("id"))) continue;
                if (matches(channel, region, selectedGenre, search.getText().toString())) {
                    visible.add(channel);
                }
            }
            style(regionButtons, region);
            style(genreButtons, selectedGenre);
            favoritesTab.setText("★ Избранное · " + saved.size());
            for (TextView tab : new TextView[]{allTab, favoritesTab}) {
                boolean active = tab == favoritesTab ? favoritesOnly : !favoritesOnly;
                tab.setSelected(active);
                tab.setTextColor(active ? activity.INK : activity.TEXT);
                tab.setBackground(activity.shape(active ? activity.GREEN : activity.CARD, 18));
            }
            // An empty favorites view with nothing saved shows a hint about the star. Any other
            // empty result suggests changing filters.
            count.setText(visible.isEmpty()
                    ? (favoritesOnly && saved.isEmpty()
                    ? "Нажмите ☆ рядом с каналом — он появится здесь"
                    : "Каналы не найдены · попробуйте другие фильтры")
                    : "Каналов: " + visible.size());
            adapter.notifyDataSetChanged();
            // Restoring clamps the old position to the new last row. For example, if row 12 was on
            // top and only 5 rows remain, row 4 is shown; an empty list falls back to 0.
            if (scrollToTop) list.setSelection(0);
            else list.setSelectionFromTop(
                    Math.min(firstVisible, Math.max(0, visible.size() - 1)), firstOffset);
        }

        /**
         * Web-only channels open their "website" in the browser activity. All others go to the
         * player with their "url", "resolver", live offset (0 when absent) and any "fallbacks"
         * list. Every address, fallbacks included, is passed through `stream`.
         */
        void open(JSONObject channel) {
            if (channel.optBoolean("web_only")) {
                activity.startActivity(new Intent(activity, BroadcastWebActivity.class)
                        .putExtra("url", stream(activity, channel.optString("website")))
                        .putExtra("name", channel.optString("name")));
                return;
            }
            Intent intent = new Intent(activity, TvPlayerActivity.class)
                    .putExtra("url", stream(activity, channel.optString("url")))
                    .putExtra("name", channel.optString("name"))
                    .putExtra("resolver", channel.optString("resolver"))
                    .putExtra("liveOffsetMs", channel.optLong("live_offset_ms", 0));
            JSONArray fallbackArray = channel.optJSONArray("fallbacks");
            if (fallbackArray != null) {
                ArrayList<String> fallbacks = new ArrayList<>();
                for (int index = 0; index < fallbackArray.length(); index++) {
                    fallbacks.add(stream(activity, fallbackArray.optString(index)));
                }
                intent.putStringArrayListExtra("fallbacks", fallbacks);
            }
            activity.startActivity(intent);
        }

        final class ChannelAdapter extends BaseAdapter {
            public int getCount() { return visible.size(); }
            public JSONObject getItem(int position) { return visible.get(position); }
            /**
             * Row ids are positions, which change on every refilter, so they don't identify a
             * channel.
             */
            public long getItemId(int position) { return position; }

            /**
             * Recycled views keep their `Holder` in the tag, so each row's child views are built
             * only once. Every field and listener is rebound on each call because a recycled row
             * may have shown another channel.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
                Holder holder;
                if (convertView == null) {
                    holder = new Holder();
                    convertView = holder.outer;
                    convertView.setTag(holder);
                } else holder = (Holder) convertView.getTag();

                JSONObject channel = getItem(position);
                String name = channel.optString("name");
                String code = country(channel);
                holder.title.setText(name);
                holder.icon.bind(channel);
                // An unknown country code is shown uppercased, e.g. "xx" becomes "XX". The rest of
                // the subtitle is a web-only note, the "edition" text when the key is present, or
                // the genre with a live label.
                holder.detail.setText(COUNTRIES.getOrDefault(code, code.toUpperCase(Locale.ROOT))
                        + " · " + (channel.optBoolean("web_only")
                        ? "Эфир на сайте канала"
                        : channel.has("edition")
                        ? channel.optString("edition")
                        : genre(channel) + " · Прямой эфир"));
                holder.outer.setContentDescription(name + ", " + holder.detail.getText());

                String id = channel.optString("id");
                boolean saved = favorites.has(id);
                holder.star.setText(saved ? "★" : "☆");
                holder.star.setTextColor(saved ? activity.GREEN : activity.TEXT);
                holder.star.setSelected(saved);
                holder.star.setTag("tv-star-" + id);
                holder.star.setContentDescription((saved
                        ? "Убрать из избранного: "
                        : "Добавить в избранное: ") + name);
                // Toggling keeps the scroll position via `fill(false)`, which also updates the
                // favorites count and, in favorites mode, removes the row.
                holder.star.setOnClickListener(v -> {
                    favorites.toggle(id);
                    fill(false);
                });
                holder.row.setOnClickListener(v -> open(channel));
                return convertView;
            }

        }

        /**
         * Holds one row's views. `outer` is the recycled view and carries the bottom gap; `row` is
         * the rounded card with logo, text column and star. The text column takes the remaining
         * width between the fixed 60dp logo and the 48dp star.
         */
        final class Holder {
            final TvLogo icon = new TvLogo(activity);
            final LinearLayout outer = activity.col();
            final LinearLayout row = activity.row();
            final TextView title = activity.label("", 16, activity.TEXT);
            final TextView detail = activity.label("", 12, activity.MUTED);
            final TextView star = activity.label("☆", 30, activity.TEXT);

            Holder() {
                outer.setPadding(activity.dp(3), 0, activity.dp(3), activity.dp(8));
                outer.addView(row, new LinearLayout.LayoutParams(-1, -2));
                row.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
                row.setMinimumHeight(activity.dp(74));
                row.setBackground(activity.shape(activity.CARD, 18));

                row.addView(icon, new LinearLayout.LayoutParams(activity.dp(60), activity.dp(60)));
                LinearLayout text = activity.col();
                text.setPadding(activity.dp(12), 0, activity.dp(8), 0);
                title.setTypeface(null, Typeface.BOLD);
                title.setMaxLines(2);
                text.addView(title);
                activity.space(text, 4);
                detail.setMaxLines(2);
                text.addView(detail);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

                star.setGravity(Gravity.CENTER);
                star.setBackground(activity.shape(activity.BG, 16));
                // The star is focusable so it can be reached separately from the row with focus
                // navigation.
                star.setFocusable(true);
                row.addView(star, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
            }
        }
    }
}
