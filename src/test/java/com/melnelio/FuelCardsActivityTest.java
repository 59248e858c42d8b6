package com.melnelio;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.FuelCardsActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static com.melnelio.BalanceActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FuelCardsActivityTest extends ScreenTestBase {

    @Before
    public void fresh() throws Exception {
        freshServer();
    }

    @Test
    public void menuListsTheCardsAndACardShowsItsBalance() {
        FuelCardsActivity cards = openCards(login().get());
        RecyclerView list = cards.findViewById(R.id.recyclerView);
        assertEquals("Топливная компания", text(row(list, 0, R.id.companyName)));
        assertEquals("Карта №7005 0000 0000 2222", text(row(list, 1, R.id.name)));
        assertEquals(View.GONE, row(list, 0, R.id.cardBalance).getVisibility());

        row(list, 0, R.id.getBalance).performClick();
        waitFor("card balance", () -> row(list, 0, R.id.cardBalance).getVisibility() == View.VISIBLE);
        assertEquals("Баланс: 800 руб.", text(row(list, 0, R.id.cardBalance)));
    }

    @Test
    public void refillMovesTheSumFromTheBalanceToTheCard() {
        FuelCardsActivity cards = openCards(login().get());
        RecyclerView list = cards.findViewById(R.id.recyclerView);
        refill(list, 0, "500");
        waitFor("refilled", () -> toasted("Баланс успешно пополнен!"));
        assertEquals(1000, server.driverState(PHONE).get("balance").getAsInt());

        row(list, 0, R.id.getBalance).performClick();
        waitFor("new card balance", () -> "Баланс: 1300 руб.".equals(text(row(list, 0, R.id.cardBalance))));
    }

    /** Below the card's minimum balance (105), over its day limit (107), and a sum that is not a number. */
    @Test
    public void refillsTheServerOrTheAppRefuse() {
        FuelCardsActivity cards = openCards(login().get());
        RecyclerView list = cards.findViewById(R.id.recyclerView);
        refill(list, 0, "1300");
        waitFor("minimum balance refusal", () -> "Недостаточно средств для пополнения!".equals(dialogText(R.id.title)));
        assertEquals("Ваш текущий баланс 1500 руб.\nДоступно для пополнения 1200 руб.", dialogText(R.id.message));

        refill(list, 1, "600");
        waitFor("day limit refusal", () -> "Превышен дневной лимит пополнения!".equals(dialogText(R.id.title)));
        assertEquals("Дневной лимит 500 руб.", dialogText(R.id.message));

        refill(list, 1, "5+5");
        assertEquals("Ошибка. Не правильно введена сумма!", lastToast());
        assertEquals(1500, server.driverState(PHONE).get("balance").getAsInt());
    }

    /** A driver without cards (102) is told so and the screen closes. */
    @Test
    public void noCardsClosesTheScreen() {
        EnterActivity enter = enter("79990000002").get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(enter, MainActivity.class)).setup().get();
        FuelCardsActivity cards = open(main, 13, FuelCardsActivity.class);
        waitFor("refusal", cards::isFinishing);
        assertTrue(toasted("Ошибка. Карты временно не доступны"));
    }

    /** Menu item 13 opens the fuel cards, which load the driver's cards (103). */
    private static FuelCardsActivity openCards(MainActivity main) {
        FuelCardsActivity cards = open(main, 13, FuelCardsActivity.class);
        RecyclerView list = cards.findViewById(R.id.recyclerView);
        waitFor("cards", () -> list.getAdapter().getItemCount() == 2);
        return cards;
    }

    /** Taps the card's refill button, types the sum into the dialog and confirms it. */
    private static void refill(RecyclerView list, int pos, String sum) {
        row(list, pos, R.id.refillBalance).performClick();
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(sum);
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(!dialog.isShowing());
    }

    private static View row(RecyclerView list, int pos, int id) {
        return row(list, pos).findViewById(id);
    }
}
