package com.melnelio.ui_activity;

import android.view.View;

final class OrderBookActivityLambda8 implements View.OnClickListener {
    private final OrderBookActivity activity;
    private final int index;

    private OrderBookActivityLambda8(OrderBookActivity orderBookActivity, int index) {
        this.activity = orderBookActivity;
        this.index = index;
    }

    private static View.OnClickListener get$Lambda(OrderBookActivity orderBookActivity, int index) {
        return new OrderBookActivityLambda8(orderBookActivity, index);
    }

    public static View.OnClickListener lambdaFactory$(OrderBookActivity orderBookActivity, int index) {
        return new OrderBookActivityLambda8(orderBookActivity, index);
    }

    @Override
    public void onClick(View view) {
        this.activity._lambda$onCreate$6(this.index, view);
    }
}
