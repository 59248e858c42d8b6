package com.melnelio;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.melnelio.ui_activity.OrderBookActivity;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order book (menu 6, reply 80): street and house from the map look-ups, date and time, book and cancel. */
public class OrderBookActivityTest extends ScreenTestBase {

    /** Types into a look-up field and picks the n-th suggestion once the look-up has answered. */
    private static String pick(AutoCompleteTextView field, String typed, int n) {
        field.setText(typed);
        waitFor("suggestions for " + typed, () -> field.getAdapter().getCount() > n);
        field.getOnItemClickListener().onItemClick(null, null, n, 0);
        return field.getText().toString();
    }

    private static void pickTime(OrderBookActivity screen, int button, int hour, int minute) {
        click(screen, button);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(OrderBookActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void bookAndCancel() {
        OrderBookActivity screen = open(login().get(), 6, OrderBookActivity.class);
        assertEquals("Записей в книге заказов нет", text(screen, R.id.currentBook));
        assertFalse(screen.findViewById(R.id.cancelBook).isEnabled());

        assertEquals("Литейный проспект", pick(screen.findViewById(R.id.street), "лит", 0));
        assertEquals("50", pick(screen.findViewById(R.id.house), "5", 1));
        click(screen, R.id.date);
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(2030, 5, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        click(screen, R.id.interval);
        pickTime(screen, R.id.timeFrom, 9, 0);
        pickTime(screen, R.id.timeTo, 10, 30);
        assertEquals("20.06.2030", text(screen, R.id.date));

        click(screen, R.id.book);
        dialogClick(R.id.positiveButton);
        waitFor("booked", () -> "Заказ записан в книгу заказов".equals(dialogText(R.id.message)));
        assertEquals("Записан заказ: 20.06.2030 09:00-10:30\nЛитейный проспект, 50", text(screen, R.id.currentBook));
        assertTrue(screen.findViewById(R.id.cancelBook).isEnabled());

        click(screen, R.id.cancelBook);
        dialogClick(R.id.positiveButton);
        waitFor("cancelled", () -> "Запись отменена".equals(dialogText(R.id.message)));
        assertEquals("Записей в книге заказов нет", text(screen, R.id.currentBook));
    }

    /** Booking needs a street and house from the look-ups, then a date and a time. */
    @Test
    public void bookNeedsAddressDateAndTime() {
        OrderBookActivity screen = open(login().get(), 6, OrderBookActivity.class);
        click(screen, R.id.book);
        assertEquals("Выберите улицу и дом из списка", lastToast());

        pick(screen.findViewById(R.id.street), "нев", 0);
        pick(screen.findViewById(R.id.house), "10", 0);
        click(screen, R.id.book);
        assertEquals("Укажите дату и время", lastToast());

        ((AutoCompleteTextView) screen.findViewById(R.id.street)).setText("Несуществующая");
        waitFor("nothing found", () -> toasted("Ничего не найдено"));
    }
}
