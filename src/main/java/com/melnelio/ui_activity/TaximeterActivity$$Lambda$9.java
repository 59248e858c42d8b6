package com.melnelio.ui_activity;

import com.melnelio.interfaces.SimpleDialogBtnClickListener;

import java.lang.invoke.LambdaForm$Hidden;

final class TaximeterActivity$$Lambda$9 implements Runnable {
    private final TaximeterActivity arg$1;
    private final SimpleDialogBtnClickListener arg$2;

    private TaximeterActivity$$Lambda$9(TaximeterActivity taximeterActivity, SimpleDialogBtnClickListener simpleDialogBtnClickListener) {
        this.arg$1 = taximeterActivity;
        this.arg$2 = simpleDialogBtnClickListener;
    }

    private static Runnable get$Lambda(TaximeterActivity taximeterActivity, SimpleDialogBtnClickListener simpleDialogBtnClickListener) {
        return new TaximeterActivity$$Lambda$9(taximeterActivity, simpleDialogBtnClickListener);
    }

    public static Runnable lambdaFactory$(TaximeterActivity taximeterActivity, SimpleDialogBtnClickListener simpleDialogBtnClickListener) {
        return new TaximeterActivity$$Lambda$9(taximeterActivity, simpleDialogBtnClickListener);
    }

    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$showRepeatConnectDialog$10(this.arg$2);
    }
}
