package com.melnelio.ui_activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class OrderBookActivityLambda16 implements TimePickerDialog.OnTimeSetListener {
    private final OrderBookActivity activity;

    private OrderBookActivityLambda16(OrderBookActivity orderBookActivity) {
        this.activity = orderBookActivity;
    }

    private static TimePickerDialog.OnTimeSetListener get$Lambda(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda16(orderBookActivity);
    }

    public static TimePickerDialog.OnTimeSetListener lambdaFactory$(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda16(orderBookActivity);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        this.activity._lambda$null$9(timePicker, hourOfDay, minute);
    }
}
