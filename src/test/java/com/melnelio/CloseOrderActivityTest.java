package com.melnelio;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.CloseOrderActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Closing an order: with the client in the car the status "free" brings reply 48, which opens the screen. */
public class CloseOrderActivityTest extends ScreenTestBase {

    private static CloseOrderActivity closeFromStatus(MainActivity main, int order) {
        admin("do", "take", "id", "" + order);
        admin("do", "status", "value", "22");
        waitFor("client in the car", () -> ServiceBase.WorkedData.getAutopilotStatus() == 22);
        menu(main, -3);
        choose(0);   // "Свободен"
        return Robolectric.buildActivity(CloseOrderActivity.class, started(CloseOrderActivity.class)).setup().get();
    }

    private static String text(CloseOrderActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void closeOrder() throws Exception {
        CloseOrderActivity screen = closeFromStatus(loginWithService(), 5002);
        assertEquals("Тип оплаты: Банковская карта", text(screen, R.id.closeOrderPayment1));
        assertEquals("300 руб", text(screen, R.id.closeOrderPrice1));
        assertEquals(View.GONE, screen.findViewById(R.id.closeOrderPayment2).getVisibility());
        assertEquals("300 руб", text(screen, R.id.closeOrderPriceTotal));

        click(screen, R.id.closeOrder);
        assertTrue(screen.isFinishing());
        waitFor("closed", () -> toasted("Заказ успешно закрыт. Установка статуса свободен..."));
        JsonObject driver = server.driverState(PHONE);
        assertFalse(driver.has("order"));
        assertEquals(1500 + 300 - 30, driver.get("balance").getAsInt());
    }

    /** Two payments show two rows and their sum. */
    @Test
    public void twoPaymentsAddUp() throws Exception {
        MainActivity main = loginWithService();
        server.admin(Map.of("do", "order"), "{\"id\":5009,\"price\":200,\"payType\":0,\"price2\":150,\"payType2\":5,\"from\":\"Невский проспект, 1\"}");
        CloseOrderActivity screen = closeFromStatus(main, 5009);
        assertEquals("Тип оплаты: Наличные", text(screen, R.id.closeOrderPayment1));
        assertEquals("Тип оплаты 2: Банковская карта", text(screen, R.id.closeOrderPayment2));
        assertEquals("150 руб", text(screen, R.id.closeOrderPrice2));
        assertEquals("350 руб", text(screen, R.id.closeOrderPriceTotal));
    }
}
