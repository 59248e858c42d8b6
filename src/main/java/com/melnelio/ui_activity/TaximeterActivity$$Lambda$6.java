package com.melnelio.ui_activity;

import com.melnelio.services.taximeter.ServiceTaximeter;

import java.lang.invoke.LambdaForm$Hidden;

final class TaximeterActivity$$Lambda$6 implements Runnable {
    private final TaximeterActivity arg$1;
    private final ServiceTaximeter.GPSState arg$2;

    private TaximeterActivity$$Lambda$6(TaximeterActivity taximeterActivity, ServiceTaximeter.GPSState state) {
        this.arg$1 = taximeterActivity;
        this.arg$2 = state;
    }

    private static Runnable get$Lambda(TaximeterActivity taximeterActivity, ServiceTaximeter.GPSState state) {
        return new TaximeterActivity$$Lambda$6(taximeterActivity, state);
    }

    public static Runnable lambdaFactory$(TaximeterActivity taximeterActivity, ServiceTaximeter.GPSState state) {
        return new TaximeterActivity$$Lambda$6(taximeterActivity, state);
    }

    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$onGPSStateChanged$6(this.arg$2);
    }
}
