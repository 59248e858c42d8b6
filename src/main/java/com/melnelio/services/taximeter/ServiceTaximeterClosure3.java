package com.melnelio.services.taximeter;

import com.melnelio.R;
import com.melnelio.custom_classes.Toast;
import com.melnelio.services.SoundUtil;

import java.util.TimerTask;

class ServiceTaximeterClosure3 extends TimerTask {

    final ServiceTaximeter taximeter;

    ServiceTaximeterClosure3(ServiceTaximeter taximeter) {
        this.taximeter = taximeter;
    }

    @Override
    public void run() {
        taximeter.taximeterView.checkAndShowOrHide();
        taximeter.taximeterView.setPrice(taximeter.totalPrice);

        if (taximeter.lockOrder) {
            taximeter.lockOrderTime--;
            if (taximeter.lockOrderTime <= 0) {
                taximeter.unlockOrder();
            }
        } else {
            if (!taximeter.mLocation.isRequredUpdates()){
                taximeter.thisThreadHandler.post(() -> taximeter.mLocation.requestUpdates());
            }
            taximeter.onLocationChanged(taximeter.mLocation.getLocation());
            taximeter.currentGPSState = taximeter.getCurrentGPSState();
            if (taximeter.currentGPSState != taximeter.prevGPSSTate) {
                taximeter.notifyGPSStateIsChanged();
            }
            taximeter.prevGPSSTate = taximeter.currentGPSState;

            if (System.currentTimeMillis() - taximeter.lastTimeShowNoGPSMessage > 30000
                    && (taximeter.currentGPSState == ServiceTaximeter.GPSState.UPDATING || taximeter.currentGPSState == ServiceTaximeter.GPSState.DISABLED)) {
                taximeter.lastTimeShowNoGPSMessage = System.currentTimeMillis();
                Toast.showWithSound(taximeter,
                        "Таксометр: нет сигнала GPS!",
                        0,
                        R.raw.taximeter_lost_gps,
                        SoundUtil.TYPE_VIBRO.VIBRO_0);
            }
            if (taximeter.currentState == ServiceTaximeter.TaximeterState.PAUSE) {
                taximeter.totalWaitSec++;
            } else if (taximeter.currentState == ServiceTaximeter.TaximeterState.RUNNING) {
                taximeter.totalTime++;
            }
            if (taximeter.taxiTarifs != null) {
                taximeter.totalPrice = taximeter.calculateTotalPrice(taximeter.totalDistanceKm);
            }
            taximeter.notifyDataIsChanged();
        }
    }
}
