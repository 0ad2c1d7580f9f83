/*
 * Holds the built-in chat themes as parallel tables indexed by theme number. NAMES, MODES and
 * COLORS share one index, STYLES turns that index into the number saved under the "wallpaper"
 * preference, and VISIBLE sets the order in which themes are offered. The static block rewrites
 * the top colours of the first 18 rows once, when the class loads. apply writes a choice to the
 * preferences from Notices.prefs, and current reads it back through migrate. The colour helpers
 * derive drawing colours from a theme index, which must lie within the tables.
 */
package chat.oldy;

import android.content.Context;

final class ThemePresets {
    /**
     * Offset between a theme index and the value stored under "wallpaper"; current does not treat
     * stored values below it, or past the last theme, as preset themes.
     */
    static final int FIRST = 28;
    /**
     * Their length fixes how many themes exist; MODES, COLORS and STYLES are read with the same
     * index.
     */
    static final String[] NAMES = {"Замок", "Блоки", "Кубики", "Неон", "Кофе", "Аметист", "Пески", "Озеро", "Сирень", "Олива", "Мягкий неон", "Сталь", "Золото", "Облака", "Сакура", "Лёд", "Футбол", "Аська", "Тёмная", "Серая", "MTV", "16 бит", "Марио", "ICQ · тёмная", "Киберпанк · неон", "Кофейная · уют", "Солнечная · закат", "Космос · орбита", "Пустыня · караван", "Озеро · бирюза", "Природа · джунгли", "Скуф · тропики", "Ретро · облака", "ICQ · светлая", "Киберпанк · проспект", "Кофейная · эспрессо", "Солнечная · утро", "Космос · путешествие", "Пустыня · оазис", "Озеро · альпийское", "Природа · солнечный лес", "Скуф · с другом", "Ретро · платформы", "ICQ · пиксели", "Киберпанк · мегаполис", "Кофейная · вечер", "Солнечная · лагуна", "Космос · Скуф", "Пустыня · экспедиция", "Озеро · причал", "Природа · роса", "Скуф · приключение", "Ретро · ночной уровень", "Тёмная · графит", "Туманный лес", "Белая · чистый лист", "Серая · спокойствие", "Светлая · жемчуг", "Серая · перламутр", "Чёрная · OLED", "Тёмная · сланец"};
    /**
     * Whether each theme is light or dark; apply stores this as the "theme" preference, and text,
     * muted and ink pick their colours from it.
     */
    static final String[] MODES = {"dark", "dark", "dark", "dark", "dark", "dark", "light", "light", "light", "light", "dark", "light", "dark", "dark", "dark", "dark", "dark", "dark", "dark", "light", "dark", "dark", "dark", "dark", "dark", "dark", "light", "dark", "light", "light", "dark", "light", "dark", "light", "dark", "dark", "light", "dark", "light", "light", "light", "light", "dark", "dark", "dark", "dark", "light", "dark", "light", "light", "dark", "light", "dark", "dark", "light", "light", "light", "light", "light", "dark", "dark"};
    static final int PLAIN_FIRST = 55;
    static final int WHITE = 55;
    static final int GRAY = 56;
    static final int PEARL = 57;
    static final int GRAY_PEARL = 58;
    static final int OLED = 59;
    static final int SLATE = 60;
    static final int MIST = 54;
    static final int DARK_PLAIN = 53;
    static final int RETRO = 45;
    /**
     * The indices left out here are exactly the ones migrate rewrites, and both fallbacks in
     * current (7 and 27) are listed, so current never returns a theme missing from this list.
     */
    static final int[] VISIBLE = {55, 56, 57, 58, 59, 60, 54, 53, 0, 1, 2, 6, 7, 8, 11, 20, 21, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, RETRO, 46, 47, 48, 49, 50, 51, 52};
    /**
     * Filled by the static block with FIRST + index, the value apply saves; index 7 becomes 35.
     */
    static final int[] STYLES = new int[NAMES.length];
    /**
     * One row per theme, each colour an ARGB int (opaque colours are negative because the alpha
     * byte sets the sign bit). Slots 0 and 1 are the top colours, slot 2 is the base that glass
     * takes its RGB from, and slot 3 is the accent.
     */
    static final int[][] COLORS = {{-12578010, -14808029, -11067851, -27467}, {-15515849, -16307933, -14393012, -6165077}, {-15317130, -15586217, -14656637, -8856321}, {-14607527, -15718322, -12900229, -8983553}, {-11062495, -13755626, -9419730, -13417}, {-13033379, -14673860, -11192967, -2511361}, {-991809, -2112865, -529963, -8366543}, {-2954502, -5517337, -1772549, -14394493}, {-1779978, -3426070, -989190, -10206844}, {-2365762, -4601191, -1380136, -12033242}, {-14136989, -12499602, -13346444, -5444360}, {-2628115, -5126443, -1379851, -13344898}, {-13490663, -14802901, -11781851, -10882}, {-15582116, -15718856, -14921099, -6887425}, {-12116421, -14216147, -10278576, -22823}, {-15845048, -15521730, -14658970, -7211794}, {-15581907, -16176346, -14657477, -6297225}, {-13615338, -15193316, -12167638, -4067975}, {-15000029, -15000029, -14078669, -4011308}, {-1775895, -1775895, -855051, -12364954}, {-13038572, -14612207, -11067350, -34948}, {-14867626, -15721659, -13618333, -13698}, {-15715475, -15719342, -14334083, -34959}, {-16372198, -16507373, -15444427, -7212438}, {-15396041, -16184030, -13884841, -2321921}, {-13164524, -14609394, -10403798, -11878}, {-7007, -1129351, -3897, -7126521}, {-16179908, -16380122, -15189149, -7611137}, {-665949, -2248076, -5691, -8829155}, {-3675667, -6304813, -1968137, -15246217}, {-15713246, -16242919, -14460367, -4131444}, {-2560513, -4793867, -1050625, -15442774}, {-16177327, -16311496, -14992285, -12456}, {-1706548, -3741268, -917529, -14459360}, {-15396041, -16184030, -13884841, -2321921}, {-13164524, -14609394, -10403798, -11878}, {-7007, -1129351, -3897, -7126521}, {-16179908, -16380122, -15189149, -7611137}, {-665949, -2248076, -5691, -8829155}, {-3675667, -6304813, -1968137, -15246217}, {-2824264, -5058668, -1641512, -13476829}, {-2560513, -4793867, -1050625, -15442774}, {-16177327, -16311496, -14992285, -12456}, {-16372198, -16507373, -15444427, -7212438}, {-15396041, -16184030, -13884841, -2321921}, {-13164524, -14609394, -10403798, -11878}, {-7007, -1129351, -3897, -7126521}, {-16179908, -16380122, -15189149, -7611137}, {-665949, -2248076, -5691, -8829155}, {-3675667, -6304813, -1968137, -15246217}, {-15713246, -16242919, -14460367, -4131444}, {-2560513, -4793867, -1050625, -15442774}, {-16177327, -16311496, -14992285, -12456}, {-16777216, -16777216, -14408149, -5854284}, {-1183251, -2497828, -920336, -12423328}, {-1, -1, -657672, -13280379}, {-1907481, -1907481, -986637, -12297870}, {-922119, -1444365, -328708, -11708798}, {-2171160, -2694429, -1117708, -12362376}, {-16777216, -16777216, -15263458, -4273187}, {-15262425, -14342347, -13618110, -4863772}};

    /**
     * Finds a theme's slot in VISIBLE by linear search; an index not listed gets slot 0, the same
     * slot as WHITE.
     */
    static int position(int style) {
        for (int i = 0; i < VISIBLE.length; i++) if (VISIBLE[i] == style) return i;
        return 0;
    }

    static {
        // The first 18 themes take their top colours from these tones, tinted towards the glass colour when dark.
        int[] sky = {-14153704, -16768992, -16242600, -16246720, -14151672, -14675904, -462624, -2037512, -1515272, -2037552, -12558192, -2563856, -15724528, -16771024, -14677992, -16771032, -16769008, -15722480};
        // Static initialisers run in textual order, so NAMES, MODES and COLORS are already set
        // here; STYLES is sized from NAMES, so the loop covers every theme.
        for (int i = 0; i < STYLES.length; i++) {
            STYLES[i] = FIRST + i;
            if (i < 18) {
                // Dark themes get the sky tone mixed with their slot-2 colour at factor 0.1, while
                // light themes take the tone unchanged; the same value fills both top slots.
                int top = MODES[i].equals("dark") ? ThemeBackdrop.mix(sky[i], COLORS[i][2], 0.1f) : sky[i];
                COLORS[i][0] = top;
                COLORS[i][1] = top;
            }
        }
    }

    /**
     * Themes 0-5 take a fixed tab colour passed through ThemeTone.color; every later theme reuses
     * its accent from COLORS.
     */
    static int selectedTab(int style) {
        int[] tab = {-11855576, -15441097, -16225882, -13816455, -10275804, -11853947};
        if (style < tab.length) return ThemeTone.color(style, tab[style]);
        return COLORS[style][3];
    }

    /**
     * Same scheme as selectedTab, but here the fixed colours cover themes 0-17.
     */
    static int frameEdge(int style) {
        int[] frame = {-40806, -11995675, -12988417, -10005249, -18060, -5418241, -4092331, -9190673, -4486165, -6505373, -7902721, -9325091, -13758, -16335105, -47948, -13441036, -10748093, -1773757};
        if (style < frame.length) return ThemeTone.color(style, frame[style]);
        return COLORS[style][3];
    }

    /**
     * Turns the saved wallpaper number back into a theme index and passes it through migrate; a
     * stored 31 gives index 3, which migrate turns into 24. With no preset saved (the default 0 or
     * any out-of-range number), it falls back on the "theme" mode: light gives 7, anything else
     * gives 27.
     */
    static int current(Context context) {
        int style = Notices.prefs(context).getInt("wallpaper", 0);
        if (style >= FIRST && style < FIRST + NAMES.length) return migrate(style - FIRST);
        return Notices.prefs(context).getString("theme", "dark").equals("light") ? 7 : 27;
    }

    /**
     * A saved photo wallpaper overrides presets, so while it is set no preset counts as selected.
     */
    static boolean selected(Context context, int style) {
        return !Notices.prefs(context).getBoolean("wallpaper_photo", false) && current(context) == style;
    }

    /**
     * Rejects indices outside the tables before writing anything. All four keys go through one
     * editor so they change together. The index is not migrated here, so apply(3) followed by
     * current yields 24.
     */
    static void apply(Context context, int style) {
        if (style < 0 || style >= NAMES.length) throw new IllegalArgumentException("Theme");
        Notices.prefs(context).edit()
                .putString("theme", MODES[style])
                .putInt("wallpaper", STYLES[style])
                .putBoolean("wallpaper_photo", false)
                .putBoolean("theme_choice_complete", true)
                .apply();
    }

    /**
     * DARK_PLAIN gets its own text colour; every other theme chooses by its mode.
     */
    static int text(int style) { return style == DARK_PLAIN ? -1841688 : MODES[style].equals("light") ? -14670280 : -657926; }

    /**
     * Secondary text colour, chosen the same way as text.
     */
    static int muted(int style) { return style == DARK_PLAIN ? -6183248 : MODES[style].equals("light") ? -12233882 : -3812897; }

    /**
     * Keeps the RGB of the slot-2 colour and replaces its alpha with ThemeTone.opacity(style, 247)
     * shifted into the top byte.
     */
    static int glass(int style) {
        return (COLORS[style][2] & 0x00FFFFFF) | (ThemeTone.opacity(style, 247) << 24);
    }

    /** Colour drawn on top of the theme's accent. */
    static int ink(int style) { return MODES[style].equals("light") ? 0xFFFFFFFF : -15260363; }

    /**
     * Uses whatever current resolves, so a theme saved before migration yields the accent of its
     * replacement.
     */
    static int accent(Context context) { return COLORS[current(context)][3]; }

    /**
     * Maps retired indices to replacements: 3, 5 and 10 to 24; 4 to 25; 9 to 30; 12 to 28; 13 to
     * 26; 14 to 31; 15 and 19 to 29; 16 and 18 to 27; 17 to 23; 22 to 32. Every other index is
     * returned unchanged.
     */
    static int migrate(int old) { return old == 3 || old == 5 ? 24 : old == 4 ? 25 : old == 9 ? 30 : old == 10 ? 24 : old == 22 ? 32 : old == 12 ? 28 : old == 13 ? 26 : old == 14 ? 31 : old == 15 || old == 19 ? 29 : old == 16 || old == 18 ? 27 : old == 17 ? 23 : old; }

    /** True for the plain themes. */
    static boolean minimal(int style) {
        // Matches 18, 19, DARK_PLAIN (53) and every index from WHITE (55) up, which within the
        // tables means 55-60.
        return style == 18 || style == 19 || style == DARK_PLAIN || style >= WHITE;
    }

}
