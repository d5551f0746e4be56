/*
 * Runs as a program or as a JUnit test: main hands the class to JUnitCore, and start walks from
 * the launcher intent to the first screen that stays open, then reports it. Within start, the
 * policy service is registered before any activity is built. Next the activity chain is followed,
 * the main looper is drained and the visible view tree and latest toast are printed. The optional
 * picture is drawn last from the same decor view.
 */
package me.galnetra.android.freezer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host here. Boots the app from its manifest, registers the Knox
 * device stand-in as the host's "enterprise_policy" service, opens the launcher activity through
 * its launcher intent, follows the screens it hands on to and prints what the last one shows.
 * With -Dstart.png=FILE it also saves a picture of that window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Each failure's full trace goes to stderr, and the exit status is 0 only when every test in
     * the class passed, so scripts can check it.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Done before the first activity is built, so the service is already registered when that
        // activity is set up.
        TestDevice.knox(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(intent);
        // At most five hops are taken, and only while the current activity has finished itself, as
        // DummyActivity and FreezeAllActivity do in onCreate. A missing next intent, or one with
        // no explicit component, ends the walk. Example: the launcher activity finishes and starts
        // B by component, so B is opened; if B stays open the loop stops there.
        for (int hop = 0; hop < 5 && activity.isFinishing(); hop++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = open(next);
        }
        // Drains work posted to the main looper so late view updates and toasts are in place
        // before anything is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + activity.getClass().getName()
                + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        print(root);
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("Toast: " + toast);
        String png = System.getProperty("start.png", "");
        if (!png.isEmpty()) {
            // Each side is clamped to at least 1 because createBitmap rejects a zero size, which a
            // root that was never laid out would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                    Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }
    }

    /**
     * Works only for explicit intents: the class is loaded by name in this JVM, and asSubclass
     * throws if it is not an Activity. setup() drives the activity through creation to a resumed,
     * visible state.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth-first walk. A view that is not shown is skipped along with all its children. A
     * TextView prints its text, or its hint when the text is empty, and buttons are printed too
     * since they are TextViews.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
