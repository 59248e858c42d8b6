package com.melnelio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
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

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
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
                Notify.class, BT.class, MLocation.class})
            field(c, "instance").set(null, null);
        for (String[] f : new String[][]{{"com.melnelio.db.Settings", "ctx"}, {"com.melnelio.db.DBUtils", "DB"}})
            field(Class.forName(f[0]), f[1]).set(null, null);
        pointAt(server);
    }

    /** Sets the app's server list as the login reply's dsw gives it: host, HTTP port and TCP port. */
    protected static void pointAt(DispatchServer server) {
        Settings.setSetting("DSW", "127.0.0.1:" + server.port() + ":" + server.tcpPort());
    }

    /**
     * Ends what the app still has under way, as the end of its process would: the key exchange
     * thread is let send, then each request still waiting is dropped (a reply that comes is not
     * delivered), the repeat timer stops and a TCP connection closes. So no reply or repeat of this
     * test reaches the next one, which starts with new instances of these.
     */
    @After
    public void endTheAppsWork() throws Exception {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(Keyger.class.getName()))) t.getKey().join();
        Sender sender = (Sender) field(Sender.class, "instance").get(null);
        RequestQueue queue = sender == null ? null : (RequestQueue) field(Sender.class, "queue").get(sender);
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        Object tcp = sender == null ? null : field(Sender.class, "tcpSender").get(sender);
        if (tcp != null) method(tcp.getClass(), "disconnect").invoke(tcp);
        Object control = field(TransactionControl.class, "instance").get(null);
        if (control != null) method(TransactionControl.class, "stopTimer").invoke(control);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Method method(Class<?> c, String name) throws NoSuchMethodException {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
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

    /** Whether the app has shown a toast with that text in this test (a later one may have covered it). */
    protected static boolean toasted(String text) {
        for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            if (t.getView() != null && text.contentEquals(((TextView) t.getView().findViewById(R.id.toastText)).getText())) return true;
        return false;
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
