/*
 * Turns server replies for a running taximeter into changes on the shared ServiceTaximeter object,
 * which this subscriber reads and writes directly (tariffs, state, time, distance, price, lock
 * flags and pending point packages). onNext first splits successful replies from failed ones.
 * Successful routing replies convert a route length into kilometres and price and then recheck the
 * order. Other successful replies are dispatched on their "sts" code, and some of them send new
 * requests whose replies come back through the same path. The usual sequence is: the order's
 * addresses are sent to the router, the router's distance sets distanceByRouter, and a later order
 * check then opens the close-order screen.
 */
package com.melnelio.services.taximeter;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;
import com.melnelio.model.TaximeterCloseOrderModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.ui_activity.CloseTaximeterOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

/**
 * Subscriber for ResponseModel replies; each reply's TAG and "sts" code decide which taximeter
 * fields change.
 */
class ServiceTaximeterReplySubscriber extends Subscriber<ResponseModel> {

    /**
     * Service whose state every branch below mutates and whose methods it calls back into; it is
     * also the context used for toasts and requests.
     */
    final ServiceTaximeter taximeter;

    ServiceTaximeterReplySubscriber(ServiceTaximeter taximeter) {
        this.taximeter = taximeter;
    }

    @Override
    public void onCompleted() {

    }

    /**
     * Failures raised through the stream are only printed; the error handling in onNext applies to
     * replies whose status is not OK.
     */
    @Override
    public void onError(Throwable throwable) {
        throwable.printStackTrace();
    }

    @Override
    public void onNext(ResponseModel responseModel) {
        if (responseModel.status == ResponseModel.STATUS.OK) {
            Log.i("LOG_TAXIMETER", "onNext " + responseModel.response.toString());
            // Router replies are identified by TAG rather than by an "sts" code, so they bypass
            // the status switch.
            if (responseModel.TAG == Constants.Trans.ROUTER) {
                if (responseModel.response.has("route_summary")) {
                    try {
                        JSONObject obj = responseModel.response.getJSONObject("route_summary");
                        // The reply gives metres. The cast to double happens before the division,
                        // so 12345 becomes 12.345 km rather than being cut to 12.
                        taximeter.totalDistanceByRouterKm = (double) obj.optInt("total_distance") / 1000;
                        taximeter.totalPrice = taximeter.calculateTotalPrice(taximeter.totalDistanceByRouterKm);
                        taximeter.distanceByRouter = true;
                        taximeter.checkOrder(false);
                        // Returning here skips the progress hide at the end of onNext, as does the
                        // return after the route request below.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The long toast is used only when "status" is present and equals -1. A missing
                // "route_summary" with any other status shows the connection toast instead.
                if (responseModel.response.has("status") && responseModel.response.optInt("status", -1) == -1) {
                    Toast.show(taximeter, "Ошибка просчета маршрута! Обратитесь к логисту", Toast.ERROR, Toast.LENG_LONG);
                } else {
                    Toast.show(taximeter, "Ошибка подключения к интернету!", Toast.ERROR);
                }
            } else {
                // A missing "sts" reads as -1. Codes not listed here leave state unchanged, and
                // the progress indicator is still hidden.
                switch (responseModel.response.optInt("sts", -1)) {
                    case Constants.Statuses.TAXIMETER_ORDER_CLOSED:
                    case Constants.Statuses.TAXIMETER_REQURED_ORDER_NOT_FOUND:
                    // The literal 33 shares the stop-and-clear path with the named codes but gets
                    // its own dialog text below.
                    case 33:
                    case Constants.Statuses.TAXIMETER_ORDER_NOT_FOUND:
                    case Constants.Statuses.CLIENT_IS_NOT_IN_CAR:

                        if (responseModel.response.optInt("sts", -1) == Constants.Statuses.CLIENT_IS_NOT_IN_CAR) {
                            taximeter.showErrorDialog("Для использования таксометра требуется статус \"Клиент в машине\"!");
                        } else if (responseModel.response.optInt("sts", -1) == Constants.Statuses.TAXIMETER_ORDER_CLOSED) {
                            taximeter.notifyOrderClosed();
                        } else if (responseModel.response.optInt("sts", -1) == 33) {
                            taximeter.showErrorDialog("Текущий заказ не по таксометру!");
                        } else {
                            taximeter.showErrorDialog("Заказ не найден!");
                        }
                        // Runs for all five codes in this group, after whichever dialog or
                        // notification was chosen.
                        taximeter.stopServiceAndClearData();
                        break;
                    case Constants.Statuses.ORDER_ROUTE: {
                        try {
                            if (responseModel.response.has("orders")) {
                                List<String> locs = new ArrayList<>();
                                JSONArray addresses = responseModel.response.getJSONArray("orders");
                                for (int i = 0; i < addresses.length(); i++) {
                                    JSONObject address = addresses.getJSONObject(i);
                                    // -1 marks a missing coordinate. An address is kept only if
                                    // both X and Y are present, e.g. X 55.75 and Y 37.61 give
                                    // "55.75,37.61".
                                    double lat = address.optDouble("X", -1);
                                    double lng = address.optDouble("Y", -1);
                                    if (lat != -1 && lng != -1) {
                                        locs.add(lat + "," + lng);
                                    }
                                }
                                if (locs.size() > 0) {
                                    // The route request is sent with TAG ROUTER, so its reply
                                    // comes back through the router branch above. If no address
                                    // has both coordinates, no request is sent and the retry toast
                                    // is shown.
                                    Sender.newInstance().send(taximeter, MServer.newInstance().getUrlApiGeneralRoute(), Requests.getRouteDistance(locs), Constants.Trans.ROUTER, true);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.show(taximeter, "Ошибка! Попробуйте еще раз", Toast.ERROR);
                        break;
                    }
                    case Constants.Statuses.TAXIMETER_PAUSE_ENABLED:
                    case Constants.Statuses.TAXIMETER_PAUSE_DISABLED: {
                        // A single flag selects the state: the pause-enabled code gives PAUSE and
                        // any other code in this pair gives RUNNING.
                        taximeter.currentState = (responseModel.response.optInt("sts", -1) == Constants.Statuses.TAXIMETER_PAUSE_ENABLED) ? ServiceTaximeter.TaximeterState.PAUSE : ServiceTaximeter.TaximeterState.RUNNING;
                        taximeter.notifyStatusChanged();
                        break;
                    }
                    case Constants.Statuses.TAXIMETER_FOUND_SEVERAL_ORDERS: {
                        taximeter.showErrorDialog("Обнаружено несколько заказов. Обратитесь к логисту!");
                        break;
                    }
                    case Constants.Statuses.TAXIMETER_STATE_AND_TARIFS: {
                        taximeter.taxiTarifs = JSONParser.parseTaximeterTarifs(responseModel.response);
                        // A null parse offers a retry dialog that calls getTarifs again.
                        if (taximeter.taxiTarifs == null) {
                            taximeter.showErrorConnectDialog(() -> taximeter.getTarifs());
                        } else {
                            Settings.setSetting("TAXIMETER_PREV_ORDER_ID", taximeter.taxiTarifs.getOrderId());
                            if (taximeter.taxiTarifs.getRestoreTaximeterModel() != null) {
                                // Waiting time is the wait counted at start plus all paused time.
                                taximeter.totalWaitSec = taximeter.taxiTarifs.getRestoreTaximeterModel().getWaitSecondsAtStart() + taximeter.taxiTarifs.getRestoreTaximeterModel().getTotalPaused();
                                if (taximeter.taxiTarifs.getRestoreTaximeterModel().getTotalTime() != -1) {
                                    taximeter.totalTime = taximeter.taxiTarifs.getRestoreTaximeterModel().getTotalTime();
                                } else {
                                    // If no total time was stored (-1), it is rebuilt from order
                                    // time minus pauses, e.g. 900 − 120 = 780.
                                    taximeter.totalTime = taximeter.taxiTarifs.getRestoreTaximeterModel().getOrderTimeWithPauses() - taximeter.taxiTarifs.getRestoreTaximeterModel().getTotalPaused();
                                }

                                taximeter.currentState = taximeter.taxiTarifs.getRestoreTaximeterModel().isPaused() ? ServiceTaximeter.TaximeterState.PAUSE : ServiceTaximeter.TaximeterState.RUNNING;

                                ServiceTaximeter.TaximeterState savedState = ServiceTaximeter.TaximeterState.from(Settings.getInt("TAXIMETER_PREV_STATUS", 0));
                                // A locally saved distance counts only when the previously saved
                                // state was RUNNING or PAUSE. The stored value is then reset to 0,
                                // so later restores cannot reuse it.
                                double savedDistanceKm = (savedState == ServiceTaximeter.TaximeterState.RUNNING || savedState == ServiceTaximeter.TaximeterState.PAUSE) ? Settings.getDouble("TAXIMETER_TOTAL_DISTANCE", 0) : 0;
                                Settings.setSetting("TAXIMETER_TOTAL_DISTANCE", 0);
                                double restoredDistance = (double) taximeter.taxiTarifs.getRestoreTaximeterModel().getDistance() / 1000;
                                // The larger of the two distances is kept, e.g. a saved 5.2 km
                                // against 4800 m restored (4.8 km) keeps 5.2.
                                taximeter.totalDistanceKm = Math.max(savedDistanceKm, restoredDistance);
                            } else {
                                taximeter.currentState = ServiceTaximeter.TaximeterState.RUNNING;
                            }
                            taximeter.notifyStatusChanged();
                            // The timer is started only when none exists, so repeated tariff
                            // replies do not create a second timer.
                            if (taximeter.baseTimer == null) {
                                taximeter.startTimer();
                            }
                        }
                        break;
                    }
                    case Constants.Statuses.COLLECTIONS_OF_LOC_POINTS_SENDED: {
                        if (responseModel.response != null) {
                            long tVersion = responseModel.response.optLong("txv", -1);
                            // If the server's tariff version differs from the loaded one, the
                            // tariffs are reloaded for the same order.
                            if (tVersion != -1 && taximeter.taxiTarifs.getVersion() != tVersion) {
                                taximeter.restore(taximeter.taxiTarifs.getOrderId());
                            }
                        }
                        String id = responseModel.response.optString("crds_id", "");
                        // The acknowledged package is removed by its "crds_id".
                        taximeter.pointsPakages.remove(id);
                        Log.i("LOG_TAXIMETER", "Location package sended id=" + id);
                        // Only one remaining package is resent per acknowledgment, so the backlog
                        // drains one request at a time as each reply arrives.
                        if (taximeter.pointsPakages.size() > 0) {
                            String firstKey = (String) taximeter.pointsPakages.keySet().toArray()[0];
                            Log.i("LOG_TAXIMETER", "Resend location package id=" + firstKey);
                            List<Location> poins = taximeter.pointsPakages.get(firstKey);
                            Sender.newInstance().send(taximeter, Requests.sendTaximeterPoints(taximeter, poins, firstKey, taximeter.taxiTarifs.getOrderId()),
                                    Constants.Trans.TAXIMETER_SERVICE_SEND_POINTS_PACKAGE, true);
                        }
                        break;
                    }
                    case Constants.Statuses.TAXIMETER_ORDER_IS_CHECKED: {
                        // Closing proceeds when the distance has already come from the router, or
                        // when the server does not ask for route calculation ("calc_by_route" is
                        // not 1). Otherwise checkOrder(true) is called instead. After the router
                        // reply sets distanceByRouter, a later reply of this kind closes the
                        // order.
                        if (taximeter.distanceByRouter || responseModel.response.optInt("calc_by_route", 0) != 1) {
                            TaximeterCloseOrderModel closeOrderModel = taximeter.getDataForCloseOrder(responseModel.response);
                            // The lock flag and duration come from the close-order model before
                            // the close screen opens.
                            taximeter.lockOrder = true;
                            taximeter.lockOrderTime = closeOrderModel.getBlockSec();
                            Log.i("LOG_TAXIMETER", "LOCK ORDER. sec=" + taximeter.lockOrderTime);
                            // The activity is started from the service's context rather than an
                            // Activity. Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                            taximeter.startActivity(new Intent(taximeter.getApplicationContext(), CloseTaximeterOrderActivity.class)
                                    .putExtra("EXTRA_DATA_MODEL", closeOrderModel).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            taximeter.checkOrder(true);
                        }
                        break;
                    }
                    case Constants.Statuses.TAXIMETER_NEED_RECALCULATE: {
                        taximeter.checkOrder(false);
                        break;
                    }
                }
            }
        } else {
            // Failed point-package sends are neither logged nor retried here. Their package is
            // removed only in the success branch above.
            if (responseModel.TAG != Constants.Trans.TAXIMETER_SERVICE_SEND_POINTS_PACKAGE) {
                Log.i("LOG_TAXIMETER", "Error " + responseModel.errorType + " TAG=" + responseModel.TAG);
                if (responseModel.TAG == Constants.Trans.TAXIMETER_SERVICE_GET_TARIFS) {
                    // If listeners are registered, the user gets a retry dialog. If none are,
                    // tariffs are re-requested automatically after 10000 ms on the main looper.
                    if (taximeter.interfaceList != null && taximeter.interfaceList.size() > 0) {
                        taximeter.showErrorConnectDialog(() -> taximeter.getTarifs());
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> taximeter.getTarifs(), 10000);
                    }
                } else if (responseModel.TAG == Constants.Trans.ROUTER) {
                    Toast.show(taximeter, "Ошибка подключения к интернету!", Toast.ERROR);
                }
            }
        }
        // Hides the progress indicator for replies of both kinds, unless one of the earlier
        // returns was taken.
        taximeter.setVisibleProgress(false);
    }
}
