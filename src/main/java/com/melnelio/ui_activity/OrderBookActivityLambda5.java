package com.melnelio.ui_activity;

import android.view.View;
import android.widget.AdapterView;

final class OrderBookActivityLambda5 implements AdapterView.OnItemClickListener {
    private final OrderBookActivity activity;

    private OrderBookActivityLambda5(OrderBookActivity orderBookActivity) {
        this.activity = orderBookActivity;
    }

    private static AdapterView.OnItemClickListener get$Lambda(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda5(orderBookActivity);
    }

    public static AdapterView.OnItemClickListener lambdaFactory$(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda5(orderBookActivity);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        this.activity._lambda$onCreate$2(adapterView, view, position, id);
    }
}
