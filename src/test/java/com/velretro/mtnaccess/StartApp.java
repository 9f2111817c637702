/*
 * Launches the app as the launcher would, from the package's launch intent. It then follows the
 * chain of activities the app starts, up to ten hops, building each next screen from the intent
 * the current one started. When no further screen starts, it walks the reached screen's view tree
 * and prints the class name and every visible non-empty text.
 */
package com.velretro.mtnaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start (scripts/start.sh), not part of the test run: the app on the simulated device
 * (TestDevice), launched from the manifest's launcher activity as a new user would; it follows the
 * screens the app opens and prints the one it reaches and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = TestDevice.getInstance().getPackageManager().getLaunchIntentForPackage(TestDevice.getInstance().getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Ten hops bound a loop between screens; after the last hop the current screen is reported
        // anyway.
        for (int hops = 0; hops < 10; hops++) {
            // Three seconds of looper time let delayed starts fire. Then up to 100 waits of 50 ms
            // real time (about 5 s) let background work post a start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            for (int waits = 0; waits < 100 && shadowOf(screen).peekNextStartedActivity() == null; waits++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // A missing intent, or one with no component, ends the walk on the current screen.
            if (next == null || next.getComponent() == null) break;
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        StringBuilder shown = new StringBuilder();
        texts(screen.getWindow().getDecorView(), shown);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        System.out.println("It shows:" + shown);
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so the walk returns before its children; texts
        // are appended in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
