package com.melnelio.ui_activity;

import java.lang.invoke.LambdaForm$Hidden;

final class TaximeterActivity$$Lambda$7 implements Runnable {
    private final TaximeterActivity arg$1;

    private TaximeterActivity$$Lambda$7(TaximeterActivity taximeterActivity) {
        this.arg$1 = taximeterActivity;
    }

    private static Runnable get$Lambda(TaximeterActivity taximeterActivity) {
        return new TaximeterActivity$$Lambda$7(taximeterActivity);
    }

    public static Runnable lambdaFactory$(TaximeterActivity taximeterActivity) {
        return new TaximeterActivity$$Lambda$7(taximeterActivity);
    }

    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$showProgress$7();
    }
}
