package com.melnelio.services;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelio.AppTestBase;
import com.melnelio.R;
import com.melnelio.db.DBUtils;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_dialog.BookingOrderDialog;
import com.melnelio.ui_dialog.ConfirmOrderDialog;
import com.melnelio.ui_dialog.HotOrdersDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dispatch.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background service as the main screen starts it, polling the stand-in; events are put into
 * the stand-in's state through its admin entry and reach the app on the next poll.
 */
public class ServiceBaseTest extends AppTestBase {

    private ServiceController<ServiceBase> service;
    private final List<DataSource> sounds = new CopyOnWriteArrayList<>();

    /** A fresh stand-in per test (orders taken in one test stay free for the next), sounds recorded. */
    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = DispatchServer.start(0, Paths.get("stubs/server/data.json"));
        Settings.setSetting("DSW", "127.0.0.1:" + server.port());
        MServer.SERVER_PORT = 0;   // the app looks the server up again
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        ServiceBase.WorkedData.setAddedOrder(-1);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Logs in; the main screen starts ServiceBase, which is created here from the Intent it started. */
    private MainActivity start() {
        MainActivity main = login().get();
        Intent started;
        do started = shadowOf(app()).getNextStartedService();
        while (!ServiceBase.class.getName().equals(started.getComponent().getClassName()));
        service = Robolectric.buildService(ServiceBase.class, started).create().startCommand(0, 1);
        return main;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts an event into the driver's state and lets the service poll at once. */
    private static void admin(String... kv) {
        Map<String, String> q = new HashMap<>();
        q.put("phone", PHONE);
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        server.admin(q, null);
        ServiceBase.WorkedData.needUpdateIndeterminately();
    }

    /** Waits for the app to start the given screen, skipping the others it started before. */
    private static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
                if (screen.getName().equals(i.getComponent().getClassName())) return (found[0] = i) != null;
            return false;
        });
        return found[0];
    }

    private boolean played(int raw) {
        return sounds.contains(DataSource.toDataSource("android.resource://com.melnelio/" + raw));
    }

    private static boolean notified(String text) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        return false;
    }

    private static void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
    }

    @Test
    public void statusCarClassAndFrequencyFollowTheServer() {
        ServiceBase.WorkedData.setCurrTypeAuto(-1);
        MainActivity main = start();
        admin("do", "status", "value", "0");
        TextView status = main.findViewById(R.id.autopilotStatus);
        waitFor("status shown", () -> "Свободен".equals(status.getText().toString()));
        assertEquals(9, ServiceBase.WorkedData.getCurrTypeAuto());
        assertEquals(10, ServiceBase.WorkedData.getFrequencyRequests());
    }

    @Test
    public void offeredOrderIsStoredNotifiedShownAndAccepted() {
        start();
        admin("do", "offer", "id", "5001");
        Intent offer = started(ConfirmOrderDialog.class);
        assertEquals(1, DBUtils.getOrders(app()).size());
        assertTrue(notified("Новый заказ"));
        assertTrue(played(R.raw.order));

        ConfirmOrderDialog dialog = Robolectric.buildActivity(ConfirmOrderDialog.class, offer).setup().get();
        ListView list = dialog.findViewById(R.id.dialogMessListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        clickDialogButton(R.id.positiveButton);
        started(SMSOrdersActivity.class);
        assertEquals("Вам отправлены детали заказа!", lastToast());
        assertTrue(dialog.isFinishing());
        assertEquals(0, DBUtils.getOrders(app()).size());
        assertEquals(5001, server.driverState(PHONE).get("order").getAsInt());
    }

    @Test
    public void offeredOrderIsDeclined() {
        start();
        admin("do", "offer", "id", "5003");
        ConfirmOrderDialog dialog = Robolectric.buildActivity(ConfirmOrderDialog.class, started(ConfirmOrderDialog.class)).setup().get();
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(0, DBUtils.getOrders(app()).size());
        assertEquals(-1, ServiceBase.WorkedData.getAddedOrder());
    }

    @Test
    public void hotOrderIsTaken() {
        start();
        admin("do", "hot", "id", "5002");
        HotOrdersDialog dialog = Robolectric.buildActivity(HotOrdersDialog.class, started(HotOrdersDialog.class)).setup().get();
        assertTrue(played(R.raw.order));
        ListView list = dialog.findViewById(R.id.dialogMessListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        clickDialogButton(R.id.positiveButton);
        started(SMSOrdersActivity.class);
        assertEquals("Вам отправлены детали заказа!", lastToast());
        assertEquals(5002, server.driverState(PHONE).get("order").getAsInt());
    }

    @Test
    public void hotOrdersArePaused() {
        start();
        admin("do", "hot", "id", "5002");
        HotOrdersDialog dialog = Robolectric.buildActivity(HotOrdersDialog.class, started(HotOrdersDialog.class)).setup().get();
        dialog.findViewById(R.id.cancel).performClick();
        clickDialogButton(R.id.positiveButton);   // the first choice, 30 minutes
        waitFor("dialog closed", dialog::isFinishing);
        long until = server.driverState(PHONE).get("hotPausedUntil").getAsLong();
        assertTrue(until > System.currentTimeMillis() + 29 * 60000L);
    }

    @Test
    public void bookingOfferIsBookedThenConfirmed() {
        start();
        admin("do", "booking", "id", "5004");
        BookingOrderDialog offer = Robolectric.buildActivity(BookingOrderDialog.class, started(BookingOrderDialog.class)).setup().get();
        assertTrue(played(R.raw.booking_sound));
        shadowOf((ListView) offer.findViewById(R.id.dialogMessListView)).performItemClick(0);
        clickDialogButton(R.id.positiveButton);
        waitFor("booked", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title) != null
                && "Заказ забронирован".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
        clickDialogButton(R.id.positiveButton);
        assertTrue(offer.isFinishing());

        admin("do", "confirm", "id", "5004");
        Intent confirm = started(BookingOrderDialog.class);
        assertTrue(confirm.getBooleanExtra(BookingOrderDialog.EXTRA_IS_CONFIRM, false));
        assertTrue(played(R.raw.confirm_booking_sound));
        BookingOrderDialog dialog = Robolectric.buildActivity(BookingOrderDialog.class, confirm).setup().get();
        dialog.findViewById(R.id.ok).performClick();
        started(SMSOrdersActivity.class);   // the server gives it only to the driver who booked it
        assertEquals(5004, server.driverState(PHONE).get("order").getAsInt());
    }
}
