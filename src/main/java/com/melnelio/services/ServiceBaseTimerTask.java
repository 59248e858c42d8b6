package com.melnelio.services;

import android.content.Intent;
import android.location.Location;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.constants.Constants.Statuses.BaseTaxovichkofStatuses;
import com.melnelio.db.Settings;
import com.melnelio.log.Log;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.ui_dialog.ConfirmClientInCarDialog;
import com.melnelio.utils.MTextUtils;
import com.melnelio.utils.MapUtils;

import java.util.TimerTask;

class ServiceBaseTimerTask extends TimerTask {

    final ServiceBase service;

    ServiceBaseTimerTask(ServiceBase service) {
        this.service = service;
    }

    public void run() {
        if (MTextUtils.isEmpty(Settings.getString("phoneNumber", null))) {
            // Если номер телефона не задан, останавливаем сервис
            try {
                service.sendBroadcast(new Intent(ServiceBase.ACTION_STOP_SERVICE));
            } catch (Exception e) {
                // Ignore
            }
        } else {

            // Если это service.WorkedData.isNeedGPS() == false, то не обновляем местоположение телефона
            service.mainThreadHandler.post(() -> {
                if (ServiceBase.WorkedData.isNeedGPS()) {
                    if (!(service.mLocation.isRequredUpdates())) {
                        service.mLocation.requestUpdates();
                    }
                    // показываем пользователю диалог на включение GPS раз в 5 минут
                    if (!service.mLocation.isGPSEnabled() && System.currentTimeMillis() - ServiceBase.LAST_SHOW_DIALOG_ENABLE_GPS > 300000L) {
                        ServiceBase.LAST_SHOW_DIALOG_ENABLE_GPS = System.currentTimeMillis();
                        service.sendBroadcast(new Intent(ServiceBase.ACTION_ENABLE_GPS));
                    }
                } else {
                    if (service.mLocation.isRequredUpdates()) {
                        service.mLocation.removeUpdates();
                    }
                }
                boolean networkLocationsAllowed = Settings.getBoolean("ILS_NETWORK", false);
                service.mLocation.setWithNetLocations(networkLocationsAllowed && ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.SHIFT_CLOSED);
            });

            // Отправка пакетов - точка входа изменения координат
            if (ServiceBase.WorkedData.getCurAttemptRequest() < ServiceBase.WorkedData.getFrequencyRequests() - 1
                    && !ServiceBase.SOSState.isEnabledOrRequred()) {
                // нет надобности отправлять данные на сервер когда не прошло попыток для сдвига положения
                ServiceBase.WorkedData.setCurAttemptRequest(ServiceBase.WorkedData.getCurAttemptRequest() + 1);
            } else {
                // это условие выполняется, когда пора уже отправлять координаты
                // Попытки для отправки данных на сервер, обнуляем
                ServiceBase.WorkedData.setCurAttemptRequest(0);

                ServiceBase.curLocation = service.mLocation.getLocation();
                Location prevLoc = service.mLocation.getPrevLocation();

                // отправка координат на сервер, если координаты изменились
                ++service.numAttemptSendSOS;
                if ((ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.SELECTION_ORDER && !Sender.newInstance().isUseTCP())
                        // Отправка сообщения на сервер, если местоположение изменилось или требуется обновление
                        || (prevLoc != null && ServiceBase.curLocation != null
                        && MapUtils.distanceMap(ServiceBase.curLocation.getLatitude(), ServiceBase.curLocation.getLongitude(),
                        prevLoc.getLatitude(), prevLoc.getLongitude()) > 0.02)
                        || ServiceBase.WorkedData.isNeedUpdateIndeterminately()
                        // Отправка сообщения на сервер, если прошло 25 секунд с момента последнего сообщения
                        || System.currentTimeMillis() - ServiceBase.LEFT_TIME_SEND_LOCATION > 25000L
                        // Отправка сообщения на сервер каждые 5 раз (в случае нажатия SOS)
                        || (ServiceBase.SOSState.isEnabledOrRequred() && service.numAttemptSendSOS >= 5L)) {
                    service.numAttemptSendSOS = 0;
                    ServiceBase.WorkedData.NEED_UPDATE_INDETERMINATELY = false;
                    ServiceBase.LEFT_TIME_SEND_LOCATION = System.currentTimeMillis();
                    String request = Requests.sendCoordinates(service);

                    Log.d("LogServiceBase", "FR=" + ServiceBase.WorkedData.FREQUENCY_REQUESTS + " SEND_COORDS: " + request);
                    service.sendBroadcast(new Intent("servHttp"));
                    Sender.newInstance().send(service, request, Constants.Trans.SERVICE_BASE);
                }
            }

            if (service.intvl >= 15) {
                service.intvl = 0;
                if (ServiceBase.WorkedData.getAddedOrder() != -1 && ServiceBase.WorkedData.secFromAddedNewOrder() < ServiceBase.WorkedData.MAX_SECONDS_FOR_VIEW_ORDER - 10 &&
                        (ServiceBase.WorkedData.getAddedOrder() == Constants.Statuses.ADDED_ORDER_DEFAULT || ServiceBase.WorkedData.getAddedOrder() == Constants.Statuses.ADDED_ORDER_TOMORROW
                                || ServiceBase.WorkedData.getAddedOrder() == Constants.Statuses.ADDED_ORDER_HOT)) {
                    SoundUtil.requestPlay(service, R.raw.order, 100);
                }
            }
            ++service.intvl;

            // При статусе 4 раз в 5 минут показываем диалог подтверждения посадки клиента
            if (ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.ARRIVED) {
                if (service.timeSetStatusArrived == -1) {
                    service.timeSetStatusArrived = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - service.timeSetStatusArrived >= 1000 * 60 * 5) {
                    service.timeSetStatusArrived = System.currentTimeMillis();
                    service.startActivity(new Intent(service, ConfirmClientInCarDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else {
                service.timeSetStatusArrived = -1;
            }
        }
    }

}
