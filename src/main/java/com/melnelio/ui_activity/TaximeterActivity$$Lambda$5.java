package com.melnelio.ui_activity;

import java.lang.invoke.LambdaForm$Hidden;

final class TaximeterActivity$$Lambda$5 implements Runnable {
    private final TaximeterActivity arg$1;
    private final long arg$2;
    private final double arg$3;
    private final long arg$4;
    private final int arg$5;
    private final int arg$6;

    private TaximeterActivity$$Lambda$5(TaximeterActivity taximeterActivity, long first, double d, long second, int i, int i2) {
        this.arg$1 = taximeterActivity;
        this.arg$2 = first;
        this.arg$3 = d;
        this.arg$4 = second;
        this.arg$5 = i;
        this.arg$6 = i2;
    }

    private static Runnable get$Lambda(TaximeterActivity taximeterActivity, long first, double d, long second, int i, int i2) {
        return new TaximeterActivity$$Lambda$5(taximeterActivity, first, d, second, i, i2);
    }

    public static Runnable lambdaFactory$(TaximeterActivity taximeterActivity, long first, double d, long second, int i, int i2) {
        return new TaximeterActivity$$Lambda$5(taximeterActivity, first, d, second, i, i2);
    }

    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$onDataChanged$5(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6);
    }
}
