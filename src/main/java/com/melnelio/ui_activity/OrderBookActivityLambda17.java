package com.melnelio.ui_activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class OrderBookActivityLambda17 implements DatePickerDialog.OnDateSetListener {
    private final OrderBookActivity activity;

    private OrderBookActivityLambda17(OrderBookActivity orderBookActivity) {
        this.activity = orderBookActivity;
    }

    private static DatePickerDialog.OnDateSetListener get$Lambda(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda17(orderBookActivity);
    }

    public static DatePickerDialog.OnDateSetListener lambdaFactory$(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda17(orderBookActivity);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        this.activity._lambda$null$7(datePicker, year, month, dayOfMonth);
    }
}
