package com.melnelio.ui_activity;

import android.os.Handler;
import android.os.Message;

final class OrderBookActivityLambda1 implements Handler.Callback {
    private final OrderBookActivity activity;

    private OrderBookActivityLambda1(OrderBookActivity orderBookActivity) {
        this.activity = orderBookActivity;
    }

    private static Handler.Callback get$Lambda(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda1(orderBookActivity);
    }

    public static Handler.Callback lambdaFactory$(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda1(orderBookActivity);
    }

    @Override
    public boolean handleMessage(Message message) {
        return this.activity._lambda$new$14(message);
    }
}
