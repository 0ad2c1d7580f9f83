/*
 * Checks, with an English system locale, that choosing a language on the settings language page
 * relabels the settings rows, that I18n.t translates format strings, and that the saved Russian
 * choice wins after a fresh I18n.init. Rows are found by their Russian tags in both languages, and
 * the title shown is read from each row's content description.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The language page of the settings switches the settings titles between Russian and English. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "en")
public class I18nTest {
    /**
     * Opens the language page through SettingsHome.language before clicking the row tagged with
     * the language's own name.
     */
    static void choose(MainActivity activity, String language) {
        SettingsHome.language(activity);
        activity.root.findViewWithTag("settings-row-" + language).performClick();
    }

    static CharSequence soundTitle(MainActivity activity) {
        View row = activity.root.findViewWithTag("settings-row-Звук и уведомления");
        return row.getContentDescription();
    }

    @Test public void languageSwitchTranslatesSettingsAndBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        I18n.init(activity);
        choose(activity, "English");
        assertEquals("Sound and notifications", soundTitle(activity));
        assertEquals("Updates", activity.root.findViewWithTag("settings-row-Обновления").getContentDescription());
        assertEquals("Connected · %d:%02d", I18n.t("На связи · %d:%02d"));
        choose(activity, "Русский");
        assertEquals("Звук и уведомления", soundTitle(activity));
        // The saved choice outlives a restart and wins over the system language (English here).
        I18n.init(activity);
        assertEquals("ru", I18n.language());
        // Text with no entry in the table comes back unchanged.
        assertEquals("Не в таблице", I18n.t("Не в таблице"));
    }
}
