package com.melnelio.ui_activity;

import android.os.Handler;
import android.os.Message;

final class OrderBookActivityLambda2 implements Handler.Callback {
    private final OrderBookActivity activity;

    private OrderBookActivityLambda2(OrderBookActivity orderBookActivity) {
        this.activity = orderBookActivity;
    }

    private static Handler.Callback get$Lambda(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda2(orderBookActivity);
    }

    public static Handler.Callback lambdaFactory$(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda2(orderBookActivity);
    }

    @Override
    public boolean handleMessage(Message message) {
        return this.activity._lambda$new$15(message);
    }
}
