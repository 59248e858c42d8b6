package com.melnelio.ui_activity;

final class OrderBookActivityLambda13 implements Runnable {
    private final OrderBookActivity activity;

    private OrderBookActivityLambda13(OrderBookActivity orderBookActivity) {
        this.activity = orderBookActivity;
    }

    private static Runnable get$Lambda(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda13(orderBookActivity);
    }

    public static Runnable lambdaFactory$(OrderBookActivity orderBookActivity) {
        return new OrderBookActivityLambda13(orderBookActivity);
    }

    @Override
    public void run() {
        this.activity._lambda$onCheckedChanged$16();
    }
}
