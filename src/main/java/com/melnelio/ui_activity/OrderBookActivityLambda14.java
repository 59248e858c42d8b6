package com.melnelio.ui_activity;

import android.content.DialogInterface;

final class OrderBookActivityLambda14 implements DialogInterface.OnClickListener {
    private final OrderBookActivity activity;
    private final boolean flag;

    private OrderBookActivityLambda14(OrderBookActivity orderBookActivity, boolean flag) {
        this.activity = orderBookActivity;
        this.flag = flag;
    }

    private static DialogInterface.OnClickListener get$Lambda(OrderBookActivity orderBookActivity, boolean flag) {
        return new OrderBookActivityLambda14(orderBookActivity, flag);
    }

    public static DialogInterface.OnClickListener lambdaFactory$(OrderBookActivity orderBookActivity, boolean flag) {
        return new OrderBookActivityLambda14(orderBookActivity, flag);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity._lambda$orderBook$17(this.flag, dialogInterface, which);
    }
}
