package com.melnelio.ui_activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class OrderBookActivityLambda18 implements TimePickerDialog.OnTimeSetListener {
    private final OrderBookActivity activity;

    private OrderBookActivityLambda18(OrderBookActivity orderBookActivity) {
        this.activity = orderBookActivity;
    }

    private static TimePickerDialog.OnTimeSetListener get$Lambda(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda18(orderBookActivity);
    }

    public static TimePickerDialog.OnTimeSetListener lambdaFactory$(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda18(orderBookActivity);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        this.activity._lambda$null$5(timePicker, hourOfDay, minute);
    }
}
