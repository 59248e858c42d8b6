package com.melnelio.services;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelio.AppTestBase;
import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.db.DBUtils;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.send_query.Sender;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.SMSListActivity;
import com.melnelio.ui_activity.URLViewerActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_dialog.BookingOrderDialog;
import com.melnelio.ui_dialog.ConfirmClientInCarDialog;
import com.melnelio.ui_dialog.ConfirmOrderDialog;
import com.melnelio.ui_dialog.HotOrdersDialog;
import com.melnelio.ui_dialog.NewSMSDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dispatch.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background service as the main screen starts it, polling the stand-in; events are put into
 * the stand-in's state through its admin entry and reach the app on the next poll.
 */
public class ServiceBaseTest extends AppTestBase {

    private ServiceController<ServiceBase> service;
    private final List<DataSource> sounds = new CopyOnWriteArrayList<>();
    private final List<Intent> startedScreens = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** A fresh stand-in per test (orders taken in one test stay free for the next), sounds recorded. */
    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = DispatchServer.start(0, Paths.get("stubs/server/data.json"));
        pointAt(server);
        MServer.SERVER_PORT = 0;   // the app looks the server up again
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        ServiceBase.WorkedData.setAddedOrder(-1);
        ServiceBase.SOSState.setStatus(ServiceBase.SOSState.SOS_DISABLED);
    }

    @After
    public void stopServiceAndScreens() {
        if (service != null) service.destroy();
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        MServer.SERVER_PORT = 0;   // the next test class has its own stand-in
    }

    /** Logs in; the main screen starts ServiceBase, which is created here from the Intent it started. */
    private MainActivity start() {
        ActivityController<MainActivity> main = login();
        screens.add(main);
        Intent started;
        do started = shadowOf(app()).getNextStartedService();
        while (!ServiceBase.class.getName().equals(started.getComponent().getClassName()));
        service = Robolectric.buildService(ServiceBase.class, started).create().startCommand(0, 1);
        return main.get();
    }

    /** Opens a screen the app started; it is closed after the test (its timers stop). */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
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

    /** Waits for the app to start the given screen (in whatever order it started others). */
    private Intent started(Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) startedScreens.add(i);
            return startedScreens.stream().anyMatch(i -> screen.getName().equals(i.getComponent().getClassName()));
        });
        Intent found = startedScreens.stream().filter(i -> screen.getName().equals(i.getComponent().getClassName())).findFirst().get();
        startedScreens.remove(found);
        return found;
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

        ConfirmOrderDialog dialog = open(ConfirmOrderDialog.class, offer).get();
        ListView list = dialog.findViewById(R.id.dialogMessListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        clickDialogButton(R.id.positiveButton);
        started(SMSOrdersActivity.class);
        assertTrue(toasted("Вам отправлены детали заказа!"));
        assertTrue(dialog.isFinishing());
        assertEquals(0, DBUtils.getOrders(app()).size());
        assertEquals(5001, server.driverState(PHONE).get("order").getAsInt());
    }

    @Test
    public void offeredOrderIsDeclined() {
        start();
        admin("do", "offer", "id", "5003");
        ConfirmOrderDialog dialog = open(ConfirmOrderDialog.class, started(ConfirmOrderDialog.class)).get();
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(0, DBUtils.getOrders(app()).size());
        assertEquals(-1, ServiceBase.WorkedData.getAddedOrder());
    }

    @Test
    public void hotOrderIsTaken() {
        start();
        admin("do", "hot", "id", "5002");
        HotOrdersDialog dialog = open(HotOrdersDialog.class, started(HotOrdersDialog.class)).get();
        assertTrue(played(R.raw.order));
        ListView list = dialog.findViewById(R.id.dialogMessListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        clickDialogButton(R.id.positiveButton);
        started(SMSOrdersActivity.class);
        assertTrue(toasted("Вам отправлены детали заказа!"));
        assertEquals(5002, server.driverState(PHONE).get("order").getAsInt());
    }

    @Test
    public void hotOrdersArePaused() {
        start();
        admin("do", "hot", "id", "5002");
        HotOrdersDialog dialog = open(HotOrdersDialog.class, started(HotOrdersDialog.class)).get();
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
        BookingOrderDialog offer = open(BookingOrderDialog.class, started(BookingOrderDialog.class)).get();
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
        BookingOrderDialog dialog = open(BookingOrderDialog.class, confirm).get();
        dialog.findViewById(R.id.ok).performClick();
        started(SMSOrdersActivity.class);   // the server gives it only to the driver who booked it
        assertEquals(5004, server.driverState(PHONE).get("order").getAsInt());
    }

    @Test
    public void messageIsStoredNotifiedAndShown() {
        Settings.setSetting("NEW_MESS_DIALOG_ENABLED", true);
        start();
        admin("do", "message", "text", "Проверка связи");
        NewSMSDialog dialog = open(NewSMSDialog.class, started(NewSMSDialog.class)).get();
        assertEquals("Проверка связи", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Проверка связи", DBUtils.getNotReadedSMS(app(), false).get(0).getMess());
        assertTrue(app().getDatabasePath("base.db").exists());   // in the app's own storage
        assertTrue(notified("Проверка связи"));
        assertTrue(played(R.raw.sms_0));
        started(SMSListActivity.class);   // the main screen opens the message list
    }

    @Test
    public void orderDetailsGoToTheOrdersAndSupportRepliesToFeedback() {
        MainActivity main = start();
        admin("do", "message", "tp", "3", "text", "Заказ №7: Невский -> Литейный");
        waitFor("order details", () -> notified("Получены детали заказа"));
        assertEquals("Заказ №7: Невский -> Литейный", DBUtils.getNotReadedSMS(app(), true).get(0).getSmsData().getText());

        admin("do", "message", "tp", "5", "text", "Ответ поддержки");
        waitFor("support reply", () -> notified("Ответ поддержки"));
        assertEquals("Ответ поддержки", DBUtils.getFeedbackMessages(app()).get(0).getText());
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            assertFalse("a tap on each opens the app", shadowOf(n.contentIntent).isCanceled());
        waitFor("main screen told", () -> toasted("У вас имеются непрочитанные сообщения."));
    }

    @Test
    public void cmdAndOptMessagesDoWhatTheySay() {
        start();
        admin("do", "message", "text", "OPT[v:50,r:0]Ждите звонка");
        waitFor("message", () -> notified("Ждите звонка"));
        assertEquals("Ждите звонка", DBUtils.getNotReadedSMS(app(), false).get(0).getMess());
        assertTrue(played(R.raw.r_0));

        admin("do", "message", "text", "CMD[ERASE_DSW]");
        waitFor("server list erased", () -> Settings.getString("DSW", "").isEmpty());
        assertEquals(1, DBUtils.getSMS(app(), false).size());
    }

    @Test
    public void whileArrivedTheDriverIsAskedEveryFiveMinutesIfTheClientIsInTheCar() {
        start();
        admin("do", "status", "value", "4");
        waitFor("arrived", () -> service.get().timeSetStatusArrived != -1);
        service.get().timeSetStatusArrived -= 5 * 60000;   // five minutes on
        ConfirmClientInCarDialog dialog = open(ConfirmClientInCarDialog.class, started(ConfirmClientInCarDialog.class)).get();
        assertTrue(played(R.raw.r_0));
        dialog.findViewById(R.id.yes).performClick();
        waitFor("answered", dialog::isFinishing);
        assertEquals(22, server.driverState(PHONE).get("status").getAsInt());
    }

    @Test
    public void goHomeAnswerOffersOrdersTowardsHome() {
        start();
        admin("do", "go_home", "sts", "19");
        waitFor("answer shown", () -> ShadowDialog.getLatestDialog() != null
                && "Подобрать заказ в сторону дома?".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        assertTrue(notified("Ответ на запрос Хочу Домой"));
        assertTrue(played(R.raw.alert));
        clickDialogButton(R.id.positiveButton);
        ActivityController<ConfirmOrderDialog> search = open(ConfirmOrderDialog.class, started(ConfirmOrderDialog.class));
        assertEquals("Поиск заказа...", ((TextView) search.get().findViewById(R.id.title)).getText().toString());
        search.newIntent(started(ConfirmOrderDialog.class));   // the offer the poll with pool 13 brought
        assertEquals("Новый заказ", ((TextView) search.get().findViewById(R.id.title)).getText().toString());
        assertEquals(3, ((ListView) search.get().findViewById(R.id.dialogMessListView)).getAdapter().getCount());
    }

    @Test
    public void sosIsConfirmedAndEndedByTheServer() {
        MainActivity main = start();
        main.onClick(-9);   // the drawer's SOS item
        clickDialogButton(R.id.positiveButton);
        waitFor("SOS confirmed", () -> ServiceBase.SOSState.getStatus() == ServiceBase.SOSState.SOS_ENABLED);
        assertTrue(server.driverState(PHONE).get("sosOn").getAsBoolean());
        admin("do", "sos_off");   // the server ends it
        waitFor("SOS reset", () -> ServiceBase.SOSState.getStatus() == ServiceBase.SOSState.SOS_DISABLED);
    }

    @Test
    public void instructionPageOpens() {
        MainActivity main = start();
        main.sendBroadcast(new Intent(ServiceBase.ACTION_OPEN_INSTRUCTION).putExtra(ServiceBase.EXTRA_INSTRUCTION_PAGE_NAME, "page_28_taximeter"));
        URLViewerActivity page = open(URLViewerActivity.class, started(URLViewerActivity.class)).get();
        WebView web = page.findViewById(R.id.webView1);
        assertEquals("http://127.0.0.1:" + server.port() + "/info/39_1.html?phone=" + PHONE + "&p_name=page_28_taximeter",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void afterTheServerSaysTcpThePollGoesOverTcp() {
        MainActivity main = start();
        admin("do", "tcp", "value", "1");
        // the HTTP sends that the app makes before it turns to TCP, each poll forced
        assertTrue("TCP in use", runFor(60000, () -> {
            if (!ServiceBase.WorkedData.isNeedUpdateIndeterminately()) ServiceBase.WorkedData.needUpdateIndeterminately();
            return Sender.newInstance().isUseTCP();
        }));
        admin("do", "offer", "id", "5001");
        started(ConfirmOrderDialog.class);
        assertEquals(1, DBUtils.getOrders(app()).size());
        assertTrue(Sender.newInstance().isUseTCP());
        ColorDrawable tcpInUse = (ColorDrawable) main.findViewById(R.id.status_bar_line_2).getBackground();
        assertEquals(Color.GREEN, tcpInUse.getColor());
    }

    @Test
    public void pollFrequencyFollowsTheServerWithinItsBounds() {
        start();
        admin("do", "frequency", "value", "61");
        waitFor("610 s is too long: 30 s", () -> ServiceBase.WorkedData.getFrequencyRequests() == 30);
        admin("do", "frequency", "value", "0");
        waitFor("5 s", () -> ServiceBase.WorkedData.getFrequencyRequests() == 5);
        admin("do", "frequency", "value", "-1");
        waitFor("no frequency key: 30 s", () -> ServiceBase.WorkedData.getFrequencyRequests() == 30);
    }

    @Test
    public void repeatNowIsAnsweredByAnImmediatePollAndNothingElse() {
        MainActivity main = start();
        TextView status = main.findViewById(R.id.autopilotStatus);
        waitFor("first poll", () -> "Смена закрыта".equals(status.getText().toString()));
        List<Integer> replies = new CopyOnWriteArrayList<>();
        Sender.newInstance().getPublishSubject().filter(r -> r.TAG == Constants.Trans.SERVICE_BASE && r.response != null)
                .subscribe(r -> replies.add(r.response.optInt("sts")));
        admin("do", "status", "value", "0");
        admin("do", "repeat");
        waitFor("repeat-now", () -> replies.contains(64));
        assertEquals(-2, ServiceBase.WorkedData.getAutopilotStatus());   // its "sa" is not taken
        assertTrue(ServiceBase.WorkedData.isNeedUpdateIndeterminately());
        waitFor("the repeated poll", () -> ServiceBase.WorkedData.getAutopilotStatus() == 0);
    }

    @Test
    public void anUnknownDriverIsLoggedOutAfterTwentyRefusals() throws Exception {
        start();
        ServiceBase.WorkedData.NUM_REQUEST_WITH_INCORRECT_UIID = 20;   // as after twenty refused polls
        admin("do", "remove");
        waitFor("logged out", () -> Settings.getString("phoneNumber", "").isEmpty());
        assertTrue(played(R.raw.alarm));
        assertTrue(new String(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory() + RoboErrorReporter.path, "log.txt")))
                .contains("Service stopped because of NUM_REQUEST_WITH_INCORRECT_UIID"));
        waitFor("service stopped", () -> shadowOf(service.get()).isStoppedBySelf());
    }
}
