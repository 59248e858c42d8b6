package com.melnelio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnelio.db.DBUtils;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_dialog.ConfirmOrderDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Order messages (menu -1): the driver takes an offered order as the app does (poll, offer dialog),
 * its details arrive as an order message, and the order is worked on from that list.
 */
public class SMSOrdersActivityTest extends ScreenTestBase {

    private MainActivity main;

    /** Logs in, takes the offered order and opens the order messages from the menu. */
    private SMSOrdersActivity takeAndOpen(int order) throws Exception {
        main = loginWithService();
        admin("do", "offer", "id", "" + order);
        ConfirmOrderDialog offer = Robolectric.buildActivity(ConfirmOrderDialog.class, started(ConfirmOrderDialog.class)).setup().get();
        shadowOf((ListView) offer.findViewById(R.id.dialogMessListView)).performItemClick(0);
        dialogClick(R.id.positiveButton);
        started(SMSOrdersActivity.class);
        return open(main, -1, SMSOrdersActivity.class);
    }

    private static void action(SMSOrdersActivity screen, int which) {
        row(screen.findViewById(R.id.recyclerView), 0).performClick();
        choose(which);
    }

    @Test
    public void orderListCallAndRoute() throws Exception {
        SMSOrdersActivity screen = takeAndOpen(5002);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Олег", ((TextView) row(list, 0).findViewById(R.id.sms_name)).getText().toString());
        assertEquals("300 руб", ((TextView) row(list, 0).findViewById(R.id.sms_money)).getText().toString());

        action(screen, 1);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+70000000202", call.getDataString());

        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        ServiceBase.WorkedData.needUpdateIndeterminately();   // the next poll brings the order's status, which turns GPS on
        waitFor("GPS on", () -> !shadowOf(gps).getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.95);
        here.setLongitude(30.34);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(here);
        ServiceBase.WorkedData.needUpdateIndeterminately();
        waitFor("car position", () -> ServiceBase.getLatDouble(true) != 0);

        action(screen, 0);
        assertTrue(screen.isFinishing());
        waitFor("address choice", () -> "Выберите адрес к которому хотите следовать".equals(dialogText(R.id.title)));
        choose(1);
        Intent route = started();
        assertEquals("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP", route.getAction());
        assertEquals("59.932", route.getStringExtra("lat_to"));
    }

    /** A row reused for an order message without an address list shows none of the last one's addresses. */
    @Test
    public void orderWithoutAddressesShowsNone() {
        main = login().get();
        DBUtils.insertSms(main, "1", "{\"tp\":3,\"n\":\"A\",\"items\":[{\"n\":\"Ленина 1\",\"i\":0,\"t\":0}]}", "", "+70000000202");
        SMSOrdersActivity screen = open(main, -1, SMSOrdersActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(1, ((ViewGroup) row(list, 0).findViewById(R.id.smsInsertLayout)).getChildCount());
        DBUtils.insertSms(main, "2", "{\"tp\":3,\"n\":\"B\"}", "", "+70000000202");
        screen.sendBroadcast(new Intent("servNewSms"));
        runFor(300, () -> false);
        assertEquals("B", ((TextView) row(list, 0).findViewById(R.id.sms_name)).getText().toString());
        assertEquals(0, ((ViewGroup) row(list, 0).findViewById(R.id.smsInsertLayout)).getChildCount());
    }

    /** Cancelling asks the server for the reasons; no reason, no cancel; a cancelled order is no longer active. */
    @Test
    public void cancelWithReason() throws Exception {
        SMSOrdersActivity screen = takeAndOpen(5001);
        action(screen, 2);
        waitFor("cancel dialog", () -> dialog().findViewById(R.id.spinner1) != null);
        Spinner reasons = dialog().findViewById(R.id.spinner1);
        assertEquals(4, reasons.getAdapter().getCount());

        dialogClick(R.id.positiveButton);
        assertEquals("Укажите причину снятия", lastToast());
        assertTrue(server.driverState(PHONE).has("order"));

        reasons.setSelection(1);
        runFor(300, () -> false);
        assertEquals("Клиент не вышел", ((EditText) dialog().findViewById(R.id.editText1)).getText().toString());
        dialogClick(R.id.positiveButton);
        waitFor("result", () -> "Заказ 5001 снят. Причина: Клиент не вышел".equals(dialogText(R.id.message)));
        assertTrue(!server.driverState(PHONE).has("order"));

        action(screen, 2);
        waitFor("order finished", () -> dialogText(R.id.message).startsWith("Выбранный заказ завершен."));
    }

    @Test
    public void changePaymentType() throws Exception {
        SMSOrdersActivity screen = takeAndOpen(5001);
        action(screen, 3);
        waitFor("payment dialog", () -> dialog().findViewById(R.id.t_m_2) != null);
        dialogClick(R.id.positiveButton);
        assertEquals("Выберите тип оплаты", lastToast());

        ((Spinner) dialog().findViewById(R.id.spinner1)).setSelection(2);
        runFor(300, () -> false);
        Dialog payment = dialog();
        dialogClick(R.id.positiveButton);
        assertFalse(payment.isShowing());
        waitFor("result", () -> "Тип оплаты заказа 5001 изменен: Банковская карта".equals(dialogText(R.id.message)));
    }
}
