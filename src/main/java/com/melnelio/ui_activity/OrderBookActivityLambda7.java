package com.melnelio.ui_activity;

import android.view.View;

final class OrderBookActivityLambda7 implements View.OnClickListener {
    private final OrderBookActivity activity;

    private OrderBookActivityLambda7(OrderBookActivity orderBookActivity) {
        this.activity = orderBookActivity;
    }

    private static View.OnClickListener get$Lambda(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda7(orderBookActivity);
    }

    public static View.OnClickListener lambdaFactory$(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda7(orderBookActivity);
    }

    @Override
    public void onClick(View view) {
        this.activity._lambda$onCreate$4(view);
    }
}
