package com.melnelio.ui_activity;

import com.melnelio.model.ResponseModel;

import rx.functions.Func1;

final class OrderBookActivityLambda12 implements Func1 {
    private static final OrderBookActivityLambda12 instance = new OrderBookActivityLambda12();

    private OrderBookActivityLambda12() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return OrderBookActivity._lambda$onCreate$13((ResponseModel) obj);
    }
}
