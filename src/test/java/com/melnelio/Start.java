package com.melnelio;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.db.Settings;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README start: runs the app from its launcher under Robolectric against a dispatch server
 * that already runs (-Dserver=host:port), logs in with -Dphone, taps the main screen's menu items
 * given in -Dtaps (ids, comma separated) and prints what the screens show.
 * With -Dwatch=<seconds> the background service then runs that long, after the -Dadmin events
 * (stand-in admin queries, ';'-separated) went into the stand-in.
 * Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Settings.setSetting("DSW", System.getProperty("server", "127.0.0.1:8765"));
        EnterActivity enter = AppTestBase.enter(System.getProperty("phone", AppTestBase.PHONE)).get();
        System.out.println("EnterActivity: " + text(enter.getWindow().getDecorView()));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    AppTestBase.nextStarted(enter, MainActivity.class)).setup().get();
            System.out.println("toast: " + AppTestBase.lastToast());
            AppTestBase.runFor(3000, () -> false);
            System.out.println("MainActivity: " + text(main.getWindow().getDecorView()));
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) continue;
                ScreenTestBase.menu(main, Integer.parseInt(tap.trim()));
                AppTestBase.runFor(5000, () -> shadowOf(main).peekNextStartedActivity() != null);
                Intent next = shadowOf(main).getNextStartedActivity();
                if (next != null) {
                    Activity screen = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    AppTestBase.runFor(3000, () -> false);
                    System.out.println("screen " + screen.getClass().getSimpleName() + ": " + text(screen.getWindow().getDecorView()));
                }
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
                    System.out.println("dialog: " + text(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
                System.out.println("toast: " + AppTestBase.lastToast());
            }
            watch(main, Integer.getInteger("watch", 0));
        } catch (AssertionError | ClassNotFoundException e) {
            System.out.println("toast: " + AppTestBase.lastToast());
        }
    }

    /** Prints each screen the app opens, each notification and the main screen's status as they come. */
    @SuppressWarnings("unchecked")
    static void watch(MainActivity main, int seconds) throws Exception {
        if (seconds <= 0) return;
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (ServiceBase.class.getName().equals(i.getComponent().getClassName())) Robolectric.buildService(ServiceBase.class, i).create();
        String[] server = System.getProperty("server", "127.0.0.1:8765").split(":");
        for (String event : System.getProperty("admin", "").split(";"))
            if (!event.trim().isEmpty())
                new URL(new URI("http", null, server[0], Integer.parseInt(server[1]), "/admin",
                        "phone=" + Settings.getString("phoneNumber", "") + "&" + event.trim(), null).toASCIIString()).openStream().close();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Notification> seen = new HashSet<>();
        String status = "";
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            AppTestBase.runFor(500, () -> false);
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (seen.add(n)) System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            String now = ((TextView) main.findViewById(R.id.autopilotStatus)).getText().toString();
            if (!now.equals(status)) System.out.println("MainActivity: status " + (status = now));
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                String name = i.getComponent().getClassName();
                try {
                    Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(name), i).setup().get();
                    AppTestBase.runFor(300, () -> false);
                    System.out.println("screen " + screen.getClass().getSimpleName() + ": " + text(screen.getWindow().getDecorView()));
                } catch (Exception e) {
                    System.out.println("screen " + name + ": " + e);
                }
            }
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
