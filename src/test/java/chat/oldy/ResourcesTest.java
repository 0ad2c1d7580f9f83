/*
 * Checks, under Robolectric with a plain Application, that packed resources resolve through the
 * generated R ids. It covers the app's widget string, its two widget layouts and their child view
 * ids, a raw tone and a drawable, plus a string from the RuStore push client's own R class. A
 * wrong or absent id would make a lookup throw or return null.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packed resources resolve under the ids of the first commit's R classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test public void resourcesResolveUnderFirstCommitIds() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Oldy", c.getString(R.string.oldi_widget_name));
        assertEquals("OK", c.getString(ru.rustore.sdk.pushclient.R.string.push_client_common_ok));
        // A null parent is fine here because the test only asks whether each child id is present.
        View widget = LayoutInflater.from(c).inflate(R.layout.oldi_widget, null);
        for (int id : new int[]{R.id.widget_title, R.id.widget_subtitle, R.id.widget_empty,
                R.id.widget_status, R.id.widget_badge, R.id.widget_header, R.id.widget_list,
                R.id.widget_refresh}) assertNotNull(widget.findViewById(id));
        View row = LayoutInflater.from(c).inflate(R.layout.oldi_widget_row, null);
        assertNotNull(row.findViewById(R.id.widget_row));
        assertNotNull(c.getResources().openRawResource(R.raw.tone_icq_classic));
        assertNotNull(c.getDrawable(R.drawable.ic_notice));
    }
}
