/*
 * Starts a local ChatServer and runs MainActivity visibly under a fixed Russian configuration at
 * 400x800dp and xhdpi. For each stage, show prints the screen's visible texts and saves a PNG
 * under target. Without the start.handle system property the run stops after the first-run screen.
 * With it, the run goes through sign-up until the chat list shows. The server is stopped in
 * finally, even on the early return or a failure.
 */
package chat.oldy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import chat.oldy.stubs.ChatServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README: starts the chat server stand-in on 127.0.0.1, points the app at
 * it, runs MainActivity, prints the visible screen and saves it as target/start-*.png.
 *   mvn -q -B -o test -Dtest=StartApp                       (first-run screen)
 *   mvn -q -B -o test -Dtest=StartApp -Dstart.handle=anna   (then signs up as @anna: the chat list)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w400dp-h800dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        ChatServer server = ChatServer.start().configure(Notices.prefs(RuntimeEnvironment.getApplication()));
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            show(a, "first-run");
            String handle = System.getProperty("start.handle", "");
            // Returning here still runs the finally block, so the server is stopped.
            if (handle.isEmpty()) return;
            a.root.findViewWithTag("theme-welcome-continue").performClick();
            ((EditText) a.root.findViewWithTag("signup-handle")).setText(handle);
            CheckBox consent = MainActivityTest.consent(a.root);
            // The consent box becomes enabled only after a delay, so the test waits before ticking
            // it.
            MainActivityTest.await(consent::isEnabled);
            consent.setChecked(true);
            show(a, "sign-up");
            a.root.findViewWithTag("signup-submit").performClick();
            MainActivityTest.await(() -> a.screen.equals("chats"));
            show(a, "chats");
        } finally {
            server.stop();
        }
    }

    static void show(MainActivity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        // The sizes come from the display metrics. At xhdpi one dp is two pixels, so 400x800dp
        // gives an 800x1600 bitmap.
        int width = a.getResources().getDisplayMetrics().widthPixels, height = a.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out explicitly gives every view its final size before texts are
        // read and pixels drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        System.out.println("== screen \"" + a.screen + "\" (" + name + ")");
        print(decor);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The path is relative to the working directory, and a rerun overwrites the file with the
        // same stage name.
        File file = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== saved " + file.getAbsolutePath());
    }

    /** Texts as they read, buttons in [brackets], fields as <hint: text>. */
    static void print(View view) {
        // Returning before the child loop skips a hidden view together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is tested first because it is also a TextView and should be shown as a field.
        if (view instanceof EditText) System.out.println("<" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + ">");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            // Buttons, checkboxes and any text with a click listener are bracketed. An empty
            // TextView falls through to the next branch.
            System.out.println(view instanceof Button || view instanceof CheckBox || view.hasOnClickListeners() ? "[" + text + "]" : text);
        } else if (!(view instanceof ViewGroup) && view.hasOnClickListeners() && view.getContentDescription() != null)
            System.out.println("[" + view.getContentDescription() + "]");
        // Children are printed after their parent, depth-first in layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
