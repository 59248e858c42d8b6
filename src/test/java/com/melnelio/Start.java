package com.melnelio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.db.Settings;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README start: runs the app from its launcher under Robolectric against a dispatch server
 * that already runs (-Dserver=host:port), logs in with -Dphone and prints what the screens show.
 * Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Settings.setSetting("DSW", System.getProperty("server", "127.0.0.1:8765"));
        EnterActivity enter = AppTestBase.enter(System.getProperty("phone", AppTestBase.PHONE)).get();
        System.out.println("EnterActivity: " + text(enter.getWindow().getDecorView()));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    AppTestBase.nextStarted(enter, MainActivity.class)).setup().get();
            System.out.println("toast: " + AppTestBase.lastToast());
            AppTestBase.runFor(3000, () -> false);
            System.out.println("MainActivity: " + text(main.getWindow().getDecorView()));
        } catch (AssertionError e) {
            System.out.println("toast: " + AppTestBase.lastToast());
        }
    }

    /** The texts of the shown text views, in layout order. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().length() > 0 ? "[" + ((TextView) view).getText() + "] " : "";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
