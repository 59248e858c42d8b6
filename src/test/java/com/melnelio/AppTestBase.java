package com.melnelio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melnelio.bt.BT;
import com.melnelio.crypter.Keyger;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.location.MLocation;
import com.melnelio.notify.Notify;
import com.melnelio.send_query.Sender;
import com.melnelio.send_query.TransactionControl;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the dispatch-server stand-in in-process and points the app at it through its own
 * server list setting ("DSW"), as the login reply's dsw would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PHONE = "79990000001";
    protected static DispatchServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DispatchServer.start(0, Paths.get("stubs/server/data.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test is a new start of the app, so the singletons that the last one left in this JVM
     * (holding its context, database and key) are dropped first.
     */
    @Before
    public void pointAtServer() throws Exception {
        for (Class<?> c : new Class<?>[]{Keyger.class, Sender.class, MServer.class, TransactionControl.class,
                Notify.class, BT.class, MLocation.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (String[] field : new String[][]{{"com.melnelio.db.Settings", "ctx"}, {"com.melnelio.db.DBUtils", "DB"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Settings.setSetting("DSW", "127.0.0.1:" + server.port());
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds, for at
     * most 20 seconds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, runFor(20000, condition));
    }

    /** Runs the main looper for the given real time or until the condition holds. */
    protected static boolean runFor(long millis, BooleanSupplier condition) {
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (now - start > millis) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) return null;
        return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** Starts the app from its launcher, types the number and waits for the next screen. */
    protected static ActivityController<EnterActivity> enter(String login) {
        Settings.setSetting("phoneNumber", login);
        return Robolectric.buildActivity(EnterActivity.class).setup();
    }

    protected static Intent nextStarted(Activity activity, Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && screen.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs in and opens the main screen as EnterActivity does. */
    protected static ActivityController<MainActivity> login() {
        EnterActivity enter = enter(PHONE).get();
        Intent main = nextStarted(enter, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
