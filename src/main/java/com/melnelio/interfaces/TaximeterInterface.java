package com.melnelio.interfaces;

import com.melnelio.services.taximeter.ServiceTaximeter;

/**
 * Callbacks ServiceTaximeter sends to every bound screen that registered itself through the binder.
 */
public interface TaximeterInterface {
    void onDataChanged(long totalTimeSec, double totalDistaceKm, long totalWaiting, int waitingPrice, int totalPrice);

    void onGPSStateChanged(ServiceTaximeter.GPSState newState);

    void onTaximeterStateChanged(ServiceTaximeter.TaximeterState newState);

    void showProgress();

    void hideProgress();

    void showRepeatConnectDialog(SimpleDialogBtnClickListener clickListener);

    void showErrorDialog(String message);

    void requestUnbind();
}
