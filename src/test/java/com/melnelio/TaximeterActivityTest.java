package com.melnelio;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melnelio.adapters.DrawerMenuAdapter;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.taximeter.ServiceTaximeter;
import com.melnelio.ui_activity.CloseTaximeterOrderActivity;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.TaximeterActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaximeterActivityTest extends ScreenTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void stopServices() throws Exception {
        while (!services.isEmpty()) end(services.remove(0));
    }

    /** The service ends as with its process: destroyed, and its timer thread gone. */
    private static void end(ServiceController<?> service) throws Exception {
        service.destroy();
        if (service.get() instanceof ServiceTaximeter) {
            Field timer = ServiceTaximeter.class.getDeclaredField("baseTimer");
            timer.setAccessible(true);
            if (timer.get(service.get()) != null) ((Timer) timer.get(service.get())).cancel();
        }
    }

    @Test
    public void menuOpensTheMeterWhichLoadsTheTariffs() {
        TaximeterActivity meter = meter(loginWithOrder(order("city", 50), 22));
        // by the tariffs: 100 + options 50 + 1 min * 5 = 155 -> 160
        waitFor("running meter", () -> "ПАУЗА".equals(text(meter, R.id.playPause)) && "160₽".equals(text(meter, R.id.totalPrice)));
    }

    @Test
    public void driverPausesAndResumesTheTrip() {
        int order = order("city", 0);
        TaximeterActivity meter = meter(loginWithOrder(order, 22));
        waitFor("running meter", () -> "ПАУЗА".equals(text(meter, R.id.playPause)));
        click(meter, R.id.playPause);
        confirm("Включить");
        waitFor("pause", () -> "ПРОДОЛЖИТЬ".equals(text(meter, R.id.playPause)));
        assertTrue(server.orderState(order).get("pausedAt").getAsLong() > 0);
        waitFor("waiting counted", () -> !"0:00:00".equals(text(meter, R.id.totalWaiting)));
        click(meter, R.id.playPause);
        confirm("Завершить");
        waitFor("resume", () -> "ПАУЗА".equals(text(meter, R.id.playPause)));
        assertEquals(0, server.orderState(order).get("pausedAt").getAsLong());
    }

    @Test
    public void gpsFixesAndTripTimeMakeTheFare() {
        TaximeterActivity meter = runningMeter(order("city", 0));
        drive(meter, 5);
        assertEquals("1.3 км", text(meter, R.id.totalDistance));
        // 100 + 1.33 km * 20 + 1 min * 5 = 131, shown rounded to ten
        waitFor("fare", () -> "130₽".equals(text(meter, R.id.totalPrice)));
        assertEquals("GPS: Активен", text(meter, R.id.gpsStatus));
    }

    @Test
    public void pointsGoToTheServerInPackages() {
        int order = order("city", 0);
        TaximeterActivity meter = runningMeter(order);
        drive(meter, 5);
        // the first package holds the 4 points the car left: 3 moves of 334 m
        waitFor("points package", () -> Math.round(server.orderState(order).get("taxiDist").getAsDouble()) == 1001);
    }

    @Test
    public void floatingPriceShowsOverOtherScreensAndLeadsBackToTheMeter() {
        TaximeterActivity meter = runningMeter(order("city", 0));
        onTop(TaximeterActivity.class);
        waitFor("no window over the meter", () -> overlay() == null);
        onTop(MainActivity.class);
        waitFor("window over the main screen", () -> overlay() != null
                && "110 ₽".equals(((TextView) overlay().findViewById(R.id.totalPrice)).getText().toString()));
        overlay().performClick();
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.options).getVisibility());
        overlay().findViewById(R.id.openTaximeter).performClick();
        Intent enter = nextStarted(meter, EnterActivity.class);
        assertEquals(-10001, enter.getIntExtra("status", 0));
        EnterActivity again = Robolectric.buildActivity(EnterActivity.class, enter).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(again, MainActivity.class)).setup().get();
        nextStarted(main, TaximeterActivity.class);
    }

    @Test
    public void calculateShowsTheBreakdownAndTheDriverClosesTheOrder() {
        int order = order("city", 50);
        TaximeterActivity meter = runningMeter(order);
        drive(meter, 3);
        click(meter, R.id.checkOrder);
        confirm("Подтвердить");
        CloseTaximeterOrderActivity close = Robolectric.buildActivity(CloseTaximeterOrderActivity.class,
                nextStarted(meter, CloseTaximeterOrderActivity.class)).setup().get();
        // 100 + 0.67 km * 20 + 1 min * 5 + options 50 = 168
        assertEquals("100₽ 50₽ 13₽ 5₽ 0₽ 170₽ 0.7 км", String.join(" ", text(close, R.id.cost), text(close, R.id.costOpt),
                text(close, R.id.totalDistanceCost), text(close, R.id.totalTimeCost), text(close, R.id.totalWaitingCost),
                text(close, R.id.totalCost), text(close, R.id.totalDistance)));
        click(close, R.id.closeOrder);
        waitFor("order closed", () -> close.isFinishing() && meter.isFinishing());
        assertTrue(toasted("Заказ закрыт!"));
        assertEquals("done", server.orderState(order).get("state").getAsString());
        assertEquals(170, server.orderState(order).get("closedPrice").getAsInt());
    }

    @Test
    public void restartRestoresTheRunningMeterFromTheServer() throws Exception {
        MainActivity main = loginWithOrder(order("city", 0), 22);
        TaximeterActivity meter = meter(main);
        waitFor("running meter", () -> "ПАУЗА".equals(text(meter, R.id.playPause)));
        drive(meter, 5);
        click(meter, R.id.playPause);
        confirm("Включить");
        waitFor("pause", () -> "ПРОДОЛЖИТЬ".equals(text(meter, R.id.playPause)));
        // the meter's service ends; the base service starts it again on its next status 22
        end(services.remove(services.size() - 1));
        waitFor("meter service restarted", () -> serviceStarted(ServiceTaximeter.class));
        TaximeterActivity again = meter(main);
        // paused, with the trip time the server counts and the distance driven
        waitFor("restored", () -> "ПРОДОЛЖИТЬ".equals(text(again, R.id.playPause))
                && "1.3 км".equals(text(again, R.id.totalDistance)) && !"0:00:00".equals(text(again, R.id.timeInTransit)));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void waitingIsFreeForItsMinutesThenChargedAndTheFareIsRoundedToTen() {
        setOnServer("do", "tariff", "name", "wait", "key", "price", "value", "102");
        setOnServer("do", "tariff", "name", "wait", "key", "price_min", "value", "5");
        setOnServer("do", "tariff", "name", "wait", "key", "price_wait_min", "value", "8");
        setOnServer("do", "tariff", "name", "wait", "key", "free_wait_min", "value", "0.05");
        TaximeterActivity meter = runningMeter(order("wait", 0));
        click(meter, R.id.playPause);
        confirm("Включить");
        // 3 s free: 102 + 1 min * 5 = 107 -> 110; then 1 min of waiting at 8: 115 -> 120
        waitFor("free waiting", () -> "0:00:02".equals(text(meter, R.id.totalWaiting))
                && "110₽".equals(text(meter, R.id.totalPrice)) && text(meter, R.id.priceForWaiting).isEmpty());
        waitFor("charged waiting", () -> "8₽".equals(text(meter, R.id.priceForWaiting)) && "120₽".equals(text(meter, R.id.totalPrice)));
    }

    @Test
    public void routeDistanceReplacesTheGpsDistanceWhereTheTariffSaysSo() {
        TaximeterActivity meter = runningMeter(order("route", 0));
        drive(meter, 3);
        click(meter, R.id.checkOrder);
        confirm("Подтвердить");
        CloseTaximeterOrderActivity close = Robolectric.buildActivity(CloseTaximeterOrderActivity.class,
                nextStarted(meter, CloseTaximeterOrderActivity.class)).setup().get();
        // the route from pick-up to destination is 1763 m: 150 + 1.76 km * 25 + 1 min * 4 = 198
        assertEquals("1.8 км 44₽ 200₽", String.join(" ", text(close, R.id.totalDistance),
                text(close, R.id.totalDistanceCost), text(close, R.id.totalCost)));
    }

    @Test
    public void theCheckLocksTheMeterUntilItsTimeRunsOut() {
        setOnServer("do", "block_sec", "value", "5");
        try {
            TaximeterActivity meter = runningMeter(order("city", 0));
            drive(meter, 2);
            click(meter, R.id.checkOrder);
            confirm("Подтвердить");
            CloseTaximeterOrderActivity close = Robolectric.buildActivity(CloseTaximeterOrderActivity.class,
                    nextStarted(meter, CloseTaximeterOrderActivity.class)).setup().get();
            // locked: a fix moves nothing; the close screen goes back to the order when the time is out
            fixUntil(59.936, () -> text(close, R.id.timer).endsWith("0:00:03"));
            assertEquals("0.3 км", text(meter, R.id.totalDistance));
            waitFor("close screen timed out", close::isFinishing);
            fixUntil(59.936, () -> "0.7 км".equals(text(meter, R.id.totalDistance)));
        } finally {
            setOnServer("do", "block_sec", "value", "60");
        }
    }

    @Test
    public void menuRefusesTheMeterOutsideTheTripStatuses() {
        MainActivity main = loginWithOrder(order("city", 0), 3);
        menuItem7(main).performClick();
        assertEquals("Таксометр не доступен при текущем статусе!", dialogText(R.id.message));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anOrderNotByTaximeterStopsTheMeter() {
        server.admin(Map.of("do", "order"), "{\"id\": " + ++lastOrder + ", \"taximeter\": false}");
        meter(loginWithOrder(lastOrder, 22));
        waitFor("refusal", () -> dialog() != null && "Текущий заказ не по таксометру!".equals(dialogText(R.id.message)));
        assertTrue(shadowOf(services.get(1).get()).isStoppedBySelf());
    }

    // ------------------------------------------------------------------ helpers

    /** The screen the system reports on top of the task. */
    private void onTop(Class<?> screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** The taximeter's floating window, if it is shown. */
    private View overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (v.findViewById(R.id.openTaximeter) != null) return v;
        return null;
    }

    private static int fixes = 0;

    /** Feeds n GPS fixes 0.003° of latitude (334 m) apart, each taken up by the meter's next tick. */
    private void drive(TaximeterActivity meter, int n) {
        for (int i = 0; i < n; i++) {
            String km = String.format("%.01f км", 0.3337 * i);
            fixUntil(59.93 + 0.003 * i, () -> km.equals(text(meter, R.id.totalDistance)) && "GPS: Активен".equals(text(meter, R.id.gpsStatus)));
        }
    }

    /** The GPS keeps reporting the place until the condition holds (the base service may renew its listener meanwhile). */
    private void fixUntil(double lat, BooleanSupplier condition) {
        waitFor("fix " + lat, () -> {
            fix(lat);
            return condition.getAsBoolean();
        });
    }

    private void fix(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(30.30);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(++fixes * 10_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Logs in with the order, status 22, opens the meter and waits for it to run. */
    private TaximeterActivity runningMeter(int order) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TaximeterActivity meter = meter(loginWithOrder(order, 22));
        waitFor("running meter", () -> "ПАУЗА".equals(text(meter, R.id.playPause)));
        return meter;
    }

    /** Presses the dialog button with the given text. */
    private static void confirm(String button) {
        assertEquals(button, dialogText(R.id.positiveButton));
        dialogClick(R.id.positiveButton);
    }

    /** An admin change at the stand-in, without the poll that ScreenTestBase.admin asks for. */
    private static void setOnServer(String... kv) {
        Map<String, String> q = new HashMap<>();
        q.put("phone", PHONE);
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        server.admin(q, null);
    }

    private static int lastOrder = 6000;

    /** A new taximeter order on the stand-in, by the given tariff. */
    private static int order(String tariff, int options) {
        server.admin(Map.of("do", "order"), "{\"id\": " + ++lastOrder + ", \"taximeter\": true, \"tariff\": \"" + tariff
                + "\", \"options\": " + options + ", \"from\": \"Невский проспект, 10\", \"x\": 59.9358, \"y\": 30.3170,"
                + " \"toX\": 59.9390, \"toY\": 30.3480}");
        return lastOrder;
    }

    /** The driver has the order and the given status; logs in and runs the base service as the system would. */
    private MainActivity loginWithOrder(int order, int status) {
        setOnServer("do", "take", "id", "" + order);
        setOnServer("do", "status", "value", "" + status);
        MainActivity main = login().get();
        assertTrue(serviceStarted(ServiceBase.class));
        startService(ServiceBase.class);
        waitFor("status " + status, () -> ServiceBase.WorkedData.getAutopilotStatus() == status);
        return main;
    }

    /**
     * Robolectric creates no service on startService: the test plays the system's part, creating the
     * started service and handing its binder to those that bind to it.
     */
    private <T extends Service> T startService(Class<T> cls) {
        ServiceController<T> c = Robolectric.buildService(cls).create().startCommand(0, 1);
        services.add(c);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), c.get().onBind(null));
        return c.get();
    }

    /** Opens the meter from the menu; the screen starts the service (made here, see startService) and binds to it. */
    private TaximeterActivity meter(MainActivity main) {
        menuItem7(main).performClick();
        Intent intent = nextStarted(main, TaximeterActivity.class);
        startService(ServiceTaximeter.class);
        TaximeterActivity meter = Robolectric.buildActivity(TaximeterActivity.class, intent).setup().get();
        assertTrue(serviceStarted(ServiceTaximeter.class));
        return meter;
    }

    private static View menuItem7(MainActivity main) {
        RecyclerView drawer = main.findViewById(R.id.leftDrawer).findViewById(R.id.recyclerView);
        int i = 0;
        while (((DrawerMenuAdapter) drawer.getAdapter()).getIdItem(i) != 7) i++;
        return row(drawer, i);
    }

    /** Whether the app started the service since the last look. */
    private boolean serviceStarted(Class<?> service) {
        Intent next;
        do next = shadowOf(app).getNextStartedService();
        while (next != null && !next.getComponent().getClassName().equals(service.getName()));
        return next != null;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
