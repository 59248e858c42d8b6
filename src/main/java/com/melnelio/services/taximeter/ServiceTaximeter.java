/*
 * Runs a taximeter as an Android service for a single order. It fetches tariffs from the server,
 * counts trip time and waiting time on a one-second Timer, adds up GPS distance from location
 * fixes and uploads the points in batches. Requests go out through Sender, and every reply returns
 * on the main thread to one Subscriber, which switches on the reply's TAG and sts, updates
 * state and re-issues checkOrder or getTarifs as needed. Bound clients register TaximeterInterface
 * callbacks through the binder to receive progress, data, state, GPS and dialog events. Running
 * state and distance are persisted in Settings so that a recreated service can restore an order in
 * progress; stopServiceAndClearData resets them and ends the service.
 */
package com.melnelio.services.taximeter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.constants.Constants.Statuses.BaseTaxovichkofStatuses;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.interfaces.SimpleDialogBtnClickListener;
import com.melnelio.interfaces.TaximeterInterface;
import com.melnelio.location.MLocation;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;
import com.melnelio.model.TaximeterCloseOrderModel;
import com.melnelio.model.TaximeterTarifsModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.SoundUtil;
import com.melnelio.utils.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Lifecycle runs onCreate, then replies and location fixes drive the meter, then
 * stopServiceAndClearData or onDestroy; all shared fields are changed on the main thread except
 * those the one-second Timer thread advances: trip and waiting time, price, the lock countdown and
 * the fixes it feeds to onLocationChanged.
 */
public class ServiceTaximeter extends Service {
    /**
     * Set true in onCreate and false in onDestroy, so other code can tell whether an instance
     * exists without binding to it.
     */
    public static boolean isRunning = false;

    /**
     * Broadcast action sent by notifyOrderClosed whenever the order ends: an sts 50 reply or an
     * autopilot status outside the allowed set.
     */
    public static final String FILTER_TAXIMETER_ORDER_IS_COMPLETED = "FILTER_TAXIMETER_ORDER_IS_COMPLETED";

    /**
     * 120000 ms, two minutes, with three uses: the minimum gap between points uploads after the
     * first, how recent a fix must be for GPS to count as ENABLED, and, in seconds, the default
     * block_sec when the close-order reply has none.
     */
    private static final int LEFT_TIME_FOR_SEND_PACK_OF_LOCATION = 120000;

    /**
     * Builds the single reply handler and attaches it to Sender's publish subject; onCreate calls
     * this before restoreTaximeterStateAndGetTarifs sends its first request, so that the reply
     * cannot be missed.
     */
    private void subscribe() {
        subscriber = new ServiceTaximeterReplySubscriber(this);
        // observeOn moves every reply to the main thread, so the handler and everything it calls
        // run there; the filter lets only these four TAGs through.
        Sender.newInstance()
                .getPublishSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(responseModel -> {
                    return responseModel.TAG == Constants.Trans.TAXIMETER_SERVICE
                            || responseModel.TAG == Constants.Trans.TAXIMETER_SERVICE_SEND_POINTS_PACKAGE
                            || responseModel.TAG == Constants.Trans.TAXIMETER_SERVICE_GET_TARIFS
                            || responseModel.TAG == Constants.Trans.ROUTER;
                })
                .subscribe(subscriber);
    }

    /**
     * Kept so that onDestroy can unsubscribe and replies stop reaching a destroyed service.
     */
    private Subscriber<ResponseModel> subscriber;

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder instance, so all bound clients share one
        // interfaceList and one meter.
        return mBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Forwards client calls to the service in the same process, and lets clients add or remove
     * their TaximeterInterface callbacks.
     */
    public class TaximeterServiceBinder extends Binder {

        public void onStartTrip() {
            ServiceTaximeter.this.onStartTrip();
        }

        public void onPauseTrip() {
            ServiceTaximeter.this.onPauseTrip();
        }


        public TaximeterState getCurrentState() {
            return ServiceTaximeter.this.currentState;
        }

        public GPSState getCurrentGPSState() {
            return ServiceTaximeter.this.getCurrentGPSState();
        }

        /**
         * The list is created on the first registration; an interface added twice receives every
         * event twice.
         */
        public void addTaximeterInterface(TaximeterInterface taximeterInterface) {
            if (ServiceTaximeter.this.interfaceList == null) {
                ServiceTaximeter.this.interfaceList = new ArrayList<>();
            }
            ServiceTaximeter.this.interfaceList.add(taximeterInterface);
        }

        /**
         * Removing an interface that was never added has no effect.
         */
        public void removeInterface(TaximeterInterface taximeterInterface) {
            if (ServiceTaximeter.this.interfaceList != null
                    && ServiceTaximeter.this.interfaceList.size() > 0) {
                ServiceTaximeter.this.interfaceList.remove(taximeterInterface);
            }
        }

        /**
         * Always sends the plain check, with router or GPS distance as last chosen, and never the
         * router address request.
         */
        public void calculateOrder() {
            ServiceTaximeter.this.checkOrder(false);
        }

        public void closeOrder() {
            ServiceTaximeter.this.closeOrder();
        }

        public void unlockOrder() {
            ServiceTaximeter.this.unlockOrder();
        }
    }

    /**
     * Computed by getCurrentGPSState: DISABLED when the GPS provider is off, UPDATING when it is
     * on but no accepted fix arrived within two minutes, and ENABLED otherwise.
     */
    public enum GPSState {
        DISABLED,
        ENABLED,
        UPDATING
    }

    private TaximeterServiceBinder mBinder = new TaximeterServiceBinder();
    /**
     * Null until the first client registers; every notify method checks for null and empty before
     * looping.
     */
    List<TaximeterInterface> interfaceList;

    /**
     * Changed only by 76 and 77 replies and by the 117 tariff reply, and persisted through
     * notifyStatusChanged on each of these changes.
     */
    TaximeterState currentState = TaximeterState.NOT_RUNNING;

    /**
     * Uploaded packages still awaiting their ack, keyed by the millisecond timestamp that was sent
     * as the package id.
     */
    Map<String, List<Location>> pointsPakages = new HashMap<>();
    /**
     * Points gathered since the last upload. Each entry is the fix the car moved away from, and
     * the list is also sent with every check.
     */
    private List<Location> pointsPackage = new ArrayList<>();


    /**
     * Last accepted fix. Distance is measured from here, and it only moves once the car goes past
     * the jitter threshold.
     */
    private Location currentLocation = null;
    /**
     * Stays -1 until the first package is sent, which switches the upload rule from a point count
     * to a two-minute interval.
     */
    private long lastTimeSendCoordinates = -1;

    double totalDistanceKm = 0;
    double totalDistanceByRouterKm = 0;
    /**
     * Advanced by the timer in seconds and overwritten by the restore data of a 117 reply.
     */
    long totalTime = 0;
    long totalWaitSec = 0;

    int totalPrice = 0;

    /**
     * Last computed charge for waiting beyond the free time; reported to clients together with the
     * totals.
     */
    private int priceForWaiting = 0;

    long lastTimeShowNoGPSMessage = -1;
    private long lastTimeReceiveLocation = -1;

    TaximeterTarifsModel taxiTarifs;

    /**
     * Created in onCreate and therefore bound to the main thread; the timer uses it to hand work
     * back from the Timer thread.
     */
    Handler thisThreadHandler;

    Timer baseTimer;
    TaximeterView taximeterView;

    boolean distanceByRouter = false;

    /**
     * While true, every location fix is dropped; unlockOrder clears it together with
     * distanceByRouter.
     */
    boolean lockOrder = false;
    long lockOrderTime = 0;

    MLocation mLocation;

    GPSState currentGPSState, prevGPSSTate;


    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        thisThreadHandler = new Handler();
        mLocation = MLocation.getInstance(this);
        // Subscribing before restoreTaximeterStateAndGetTarifs sends its request means the tariff
        // reply cannot arrive unobserved.
        subscribe();
        // The view must exist before the one-second timer shows it and sets its price.
        taximeterView = new TaximeterView(this);
        prevGPSSTate = getCurrentGPSState();
        currentGPSState = getCurrentGPSState();
        try {
            // Only the autopilotStatus action is registered, for the app's own broadcasts alone; a
            // registration failure is ignored and the meter runs without that shutdown trigger.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(actionsReceiver, new IntentFilter(ServiceBase.ACTION_AUTOPILOT_STATUS_CHANGED), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(actionsReceiver, new IntentFilter(ServiceBase.ACTION_AUTOPILOT_STATUS_CHANGED), ServiceBase.PERMISSION_OWN_BROADCASTS, null);
            }
        } catch (Exception e) {
        }
        Log.i("LOG_TAXIMETER", "onCreate()");
        restoreTaximeterStateAndGetTarifs();
    }

    @Override
    public void onDestroy() {

        Log.i("LOG_TAXIMETER", "onDestroy()");
        isRunning = false;
        // Dismissed here even if stopServiceAndClearData already dismissed it.
        taximeterView.dismiss();
        if (subscriber != null) {
            subscriber.unsubscribe();
        }
        if (baseTimer != null) {
            baseTimer.cancel();
        }
        try {
            unregisterReceiver(actionsReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Listens for the base service's autopilotStatus broadcasts and shuts the meter down on any
     * status outside the allowed set.
     */
    private BroadcastReceiver actionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ServiceBase.ACTION_AUTOPILOT_STATUS_CHANGED:
                    Log.i("LOG_TAXIMETER",
                            "Base status changed "
                                    + ServiceBase.WorkedData.getAutopilotStatus());

                    // Any status outside the taximeter-related ones ends the order
                    if (ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.CLIENT_IN_CAR
                            && ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.BY_ROUTE
                            && ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.BY_ROUTE2
                            && ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.SLEEP
                            && ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.DEFAULT
                            && ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.ENABLED_MOCK_LOCATION
                            && ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.NO_CONNECTION
                            && ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.NO_COORDINATES
                            && ServiceBase.WorkedData.getAutopilotStatus() != BaseTaxovichkofStatuses.SHIFT_CHANGE) {
                        stopServiceAndClearData();
                        notifyOrderClosed();
                    }
                    break;
            }
        }
    };


    /**
     * Resets the persisted distance and status so that a later onCreate fetches tariffs instead of
     * restoring. It asks clients to unbind before stopSelf, because a bound service keeps running.
     * Nulling taxiTarifs turns trip controls and location handling into no-ops in the meantime.
     */
    final void stopServiceAndClearData() {
        Log.i("LOG_TAXIMETER", "stopServiceAndClearData()");
        Settings.setSetting("TAXIMETER_TOTAL_DISTANCE", 0);
        Settings.setSetting("TAXIMETER_PREV_STATUS", TaximeterState.NOT_RUNNING.getVal());
        if (baseTimer != null) {
            baseTimer.cancel();
            baseTimer = null;
        }
        taximeterView.dismiss();
        unbindAll();
        taxiTarifs = null;
        stopSelf();
    }

    /**
     * Called on every counted move so that a recreated service can read the distance back.
     */
    private void saveTotalDistance() {
        Settings.setSetting("TAXIMETER_TOTAL_DISTANCE", totalDistanceKm);
    }

    /**
     * Sends the resume request only from PAUSE; RUNNING itself arrives with the 77 reply. From
     * any other state only the progress indicator is shown, and without tariffs nothing happens at
     * all.
     */
    public void onStartTrip() {
        if (taxiTarifs != null) {
            Log.i("LOG_TAXIMETER", "onStartTrip()");
            if (currentState == TaximeterState.PAUSE) {
                setPauseTaximeter(false);
            }
            setVisibleProgress(true);
        }
    }

    /**
     * Mirror of onStartTrip: the pause request goes out only from RUNNING, and the PAUSE state
     * arrives with the 76 reply.
     */
    public void onPauseTrip() {
        if (taxiTarifs != null) {
            Log.i("LOG_TAXIMETER", "onPauseTrip()");
            if (currentState == TaximeterState.RUNNING) {
                setPauseTaximeter(true);
            }
            setVisibleProgress(true);
        }
    }

    /**
     * The reply comes back tagged TAXIMETER_SERVICE and is handled by the sts switch in the
     * subscriber.
     */
    public void closeOrder() {
        Log.i("LOG_TAXIMETER", "closeOrder()");
        if (taxiTarifs != null) {
            setVisibleProgress(true);
            Sender.newInstance()
                    .send(ServiceTaximeter.this,
                            Requests.closeOrder(ServiceTaximeter.this,
                                    taxiTarifs.getOrderId()),
                            Constants.Trans.TAXIMETER_SERVICE);
        }
    }

    /**
     * Examples with GPS on: a last fix 90 s ago gives ENABLED, and 150 s ago gives UPDATING.
     * Before the first accepted fix, currentLocation is null, so the result is UPDATING.
     */
    public GPSState getCurrentGPSState() {
        GPSState state = GPSState.DISABLED;
        if (mLocation.isGPSEnabled()) {
            if (currentLocation != null
                    && System.currentTimeMillis() - lastTimeReceiveLocation < LEFT_TIME_FOR_SEND_PACK_OF_LOCATION) {
                state = GPSState.ENABLED;
            } else {
                state = GPSState.UPDATING;
            }
        } else {
            state = GPSState.DISABLED;
        }
        return state;
    }

    /**
     * Ticks every 1000 ms after a 1 ms delay on the Timer's own thread. Each tick adds one second
     * to the trip time while RUNNING, or to the waiting time in PAUSE.
     */
    final void startTimer() {
        Log.i("LOG_TAXIMETER", "startTimer()");
        this.baseTimer = new Timer();
        this.baseTimer.schedule(new MeterTimerTask(this), 1L, 1000L);
    }

    private static class MeterTimerTask extends TimerTask {

        final ServiceTaximeter taximeter;

        MeterTimerTask(ServiceTaximeter taximeter) {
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
                            Toast.ERROR,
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


    /**
     * Afterwards, location fixes are accepted again and distances fall back to the GPS total.
     */
    final void unlockOrder() {
        Log.i("LOG_TAXIMETER", "UNLOCK ORDER");
        lockOrder = false;
        distanceByRouter = false;
    }

    /**
     * Without tariffs it starts a tariff request and returns -1. Otherwise it sums excess waiting,
     * distance, time, base price and options, and each += on the int result truncates the fraction
     * of that step.
     */
    final int calculateTotalPrice(double distanceKm) {
        if (taxiTarifs == null) {
            getTarifs();
            return -1;
        }

        int result = 0;

        if (totalWaitSec > taxiTarifs.getFreeWaitSec()) {
            priceForWaiting = (int) (TaximterUtils.secToMin(
                    totalWaitSec - taxiTarifs.getFreeWaitSec())
                    * taxiTarifs.getPriceWaitMin());
            result += priceForWaiting;
        }
        result += distanceKm * taxiTarifs.getPriceKm();

        result += TaximterUtils.secToMin(totalTime) * taxiTarifs.getPriceMin();
        result += taxiTarifs.getPrice();
        result += taxiTarifs.getPriceOptions();
        // Round to the nearest ten
        float temp = (float) result / 10f;
        result = Math.round(temp) * 10;
        return result;
    }

    /**
     * Accepts only gps-provider fixes with non-zero coordinates, and only while tariffs are loaded
     * and lockOrder is false; everything else is logged and dropped.
     */
    public void onLocationChanged(Location locationParam) {
        Log.i("LOG_TAXIMETER", "***");
        {
            Log.i("LOG_TAXIMETER", "onLocationChanged() location "
                    + (locationParam == null
                    ? "NULL"
                    : locationParam.toString()));
        }
        if (locationParam == null || !locationParam.getProvider().equals("gps")
                || locationParam.getLongitude() == 0 || locationParam.getLatitude() == 0
                || taxiTarifs == null || lockOrder) {
            try {
                Log.i("LOG_TAXIMETER", "onLocationChanged() return; t=" + (taxiTarifs != null ? "yes" : "no") + " lock=" + lockOrder +
                        (locationParam != null ?
                                " provider=" + locationParam.getProvider() + " lat=" + locationParam.getLatitude() + " lng=" + locationParam.getLongitude()
                                : "loc is null"));
            } catch (Exception e) {

            }
            return;
        }

        // Stamped only for accepted fixes, so getCurrentGPSState turns to UPDATING once two
        // minutes pass without one.
        lastTimeReceiveLocation = System.currentTimeMillis();

        double distance = 0;

        if (currentLocation != null) {
            distance = MapUtils.distanceMap(currentLocation, locationParam);
        }

        // The first accepted fix only sets the starting point; no distance is counted for it.
        if (currentLocation == null) {
            {
                currentLocation = new Location(locationParam);

                currentLocation.setTime(locationParam.getTime());
            }
            Log.i("LOG_TAXIMETER", "Set fist Point");
        } else {
            Log.i("LOG_TAXIMETER", "dist=" + distance);
            // Moved
            if (currentLocation != null && (currentLocation.getLatitude() != locationParam.getLatitude()
                    || currentLocation.getLongitude() != locationParam.getLongitude())) {
                // Moves of 0.05 or less leave currentLocation in place, so small steps build up
                // against the same start point until one exceeds the threshold.
                if (distance <= 0.05) {// Cut jitter
                } else {
                    // Distance is added only while RUNNING. In PAUSE the position still advances,
                    // so moves made while paused are not added when the trip resumes.
                    if (currentState == TaximeterState.RUNNING) {
                        Log.i("LOG_TAXIMETER", "Add to package");
                        totalDistanceKm += distance;
                        saveTotalDistance();
                        // The point the car left is queued, not the new fix.
                        pointsPackage.add(currentLocation);

                    }
                    Log.i("LOG_TAXIMETER", "Save point");
                    currentLocation = new Location(locationParam);
                    currentLocation.setTime(locationParam.getTime());
                }
            }

            if (currentState == TaximeterState.RUNNING) {
                // First package once more than 3 points are queued; later ones once at least one
                // point is queued and over two minutes have passed since the last upload; and at
                // any time when 90 points are queued. For example, 4 points before any upload are
                // sent, 2 points 130 s after the last upload are sent, and 2 points after 60 s
                // wait.
                if ((pointsPackage.size() >= 1)
                        && ((lastTimeSendCoordinates == -1 && pointsPackage.size() > 3)
                        || (lastTimeSendCoordinates != -1 && (System.currentTimeMillis() - lastTimeSendCoordinates) > LEFT_TIME_FOR_SEND_PACK_OF_LOCATION))
                        || (pointsPackage.size() >= 90)) {
                    lastTimeSendCoordinates = System.currentTimeMillis();
                    // The current time in milliseconds serves as both the package id and the map
                    // key that the ack is matched against.
                    String pointPackageId = String.valueOf(System.currentTimeMillis());
                    // A copy is kept because pointsPackage is cleared right after sending.
                    List<Location> temp = new ArrayList<>();
                    temp.addAll(pointsPackage);
                    pointsPakages.put(pointPackageId, temp);
                    Log.i("LOG_TAXIMETER", "Send location package! points size=" + pointsPackage.size() + " packageId=" + pointPackageId);
                    Sender.newInstance()
                            .send(ServiceTaximeter.this,
                                    Requests.sendTaximeterPoints(ServiceTaximeter.this, pointsPackage, pointPackageId,
                                            taxiTarifs.getOrderId()),
                                    Constants.Trans.TAXIMETER_SERVICE_SEND_POINTS_PACKAGE, true);
                    // Cleared so that the next package and the next check carry only new points.
                    pointsPackage.clear();
                    Log.i("LOG_TAXIMETER", "Total packages=" + pointsPakages.size() + " " + pointsPakages.keySet().toString());
                }
            }
        }

    }


    /**
     * The success reply, 77 for resume or 76 for pause, sets the new state.
     */
    private void setPauseTaximeter(boolean isEnable) {
        Sender.newInstance()
                .send(ServiceTaximeter.this,
                        Requests.setPauseTaximeter(ServiceTaximeter.this, isEnable,
                                taxiTarifs.getOrderId()),
                        Constants.Trans.TAXIMETER_SERVICE);
    }

    /**
     * With byRouterParam true it asks for the order addresses with command 26. Otherwise it sends
     * the check: totalPrice, distance in meters truncated by the long cast (2.3456 km becomes
     * 2345), whether that distance came from the router, and the queued points.
     */
    final void checkOrder(boolean byRouterParam) {
        if (this.taxiTarifs != null) {
            this.setVisibleProgress(true);

            Log.i("LOG_TAXIMETER", "checkOrder() price=" + this.totalPrice
                    + " totalWaitSec=" + this.totalWaitSec + " waitSec=" + TaximterUtils.secToMin(this.totalWaitSec - taxiTarifs.getFreeWaitSec()) +
                    " мин priceWait=" + this.priceForWaiting + " priceMin="
                    + (TaximterUtils.secToMin(this.totalTime) * this.taxiTarifs.getPriceMin())
                    + " basePrice=" + this.taxiTarifs.getPrice()
                    + " totalDist=" + this.totalDistanceKm + " priceKM=" + (this.totalDistanceKm *
                    this.taxiTarifs.getPriceKm()));

            if (byRouterParam) {
                Log.i("LOG_TAXIMETER", "Check by Router. Get order addresses");
                Sender.newInstance()
                        .send(this, Requests.command(
                                this, "26", "0", this.taxiTarifs.getOrderId(), "",
                                Constants.Trans.TAXIMETER_SERVICE),
                                Constants.Trans.TAXIMETER_SERVICE);
            } else {
                Sender.newInstance()
                        .send(this, Requests.checkTaximeterOrder(this, taxiTarifs.getOrderId(), this.totalPrice,
                                (long) ((distanceByRouter ? totalDistanceByRouterKm : totalDistanceKm) * 1000),
                                this.distanceByRouter, this.pointsPackage),
                                Constants.Trans.TAXIMETER_SERVICE);
            }


        }
    }

    /**
     * Total and block time come from the reply; time, waiting and distance come from the local
     * counters. The server breakdown is used when check exists and check_server is 1; otherwise,
     * or if check is not an object, the parts are computed from the tariffs.
     */
    final TaximeterCloseOrderModel getDataForCloseOrder(JSONObject jsonObject) {
        TaximeterCloseOrderModel data = new TaximeterCloseOrderModel();
        data.setTotalCost(jsonObject.optInt("total_sum", 0));
        data.setBlockSec(jsonObject.optLong("block_sec", LEFT_TIME_FOR_SEND_PACK_OF_LOCATION / 1000));

        data.setTotalTime(this.totalTime);
        data.setTotalWaitingTime(this.totalWaitSec);
        data.setTotalDistance(distanceByRouter ? totalDistanceByRouterKm : totalDistanceKm);

        if (jsonObject.has("check") && jsonObject.optInt("check_server", 0) == 1) {
            try {
                JSONObject json = jsonObject.getJSONObject("check");
                data.setPriceForWaiting(json.optInt("price_wait"));
                data.setPriceForTime(json.optInt("price_min"));
                data.setPriceForKm(json.optInt("price_km"));
                data.setPriceForOptions(json.optInt("price_opt"));
                data.setPrice(json.optInt("price"));

                return data;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The local breakdown uses the same formulas as calculateTotalPrice, but truncates each
        // part on its own and does no rounding to tens.
        if (this.totalWaitSec > this.taxiTarifs.getFreeWaitSec()) {
            data.setPriceForWaiting(
                    (int) (TaximterUtils.secToMin(this.totalWaitSec - this.taxiTarifs.getFreeWaitSec())
                            * this.taxiTarifs.getPriceWaitMin())
            );
        } else {
            data.setPriceForWaiting(0);
        }

        data.setPriceForTime((int) (TaximterUtils.secToMin(this.totalTime) * this.taxiTarifs.getPriceMin()));

        data.setPriceForKm(
                (int) ((distanceByRouter ? totalDistanceByRouterKm : totalDistanceKm)
                        * this.taxiTarifs.getPriceKm())
        );

        data.setPriceForOptions((int) this.taxiTarifs.getPriceOptions());

        data.setPrice((int) this.taxiTarifs.getPrice());

        return data;
    }

    /**
     * RUNNING or PAUSE stored by a previous run asks the server to restore the saved order; any
     * other stored value just fetches tariffs. Both replies arrive tagged
     * TAXIMETER_SERVICE_GET_TARIFS.
     */
    private void restoreTaximeterStateAndGetTarifs() {
        TaximeterState taximeterPrevState = TaximeterState.from(Settings.getInt("TAXIMETER_PREV_STATUS",
                TaximeterState.NOT_RUNNING.getVal()));
        String orderId = Settings.getString("TAXIMETER_PREV_ORDER_ID", null);
        Log.i("LOG_TAXIMETER", "restoreTaximeterStateAndGetTarifs orderId=" + orderId
                + " prevState=" + taximeterPrevState);
        if (taximeterPrevState == TaximeterState.RUNNING || taximeterPrevState == TaximeterState.PAUSE) {
            ServiceTaximeter.this.restore(orderId);
        } else {
            getTarifs();
        }
    }

    final void getTarifs() {
        setVisibleProgress(true);
        Sender.newInstance()
                .send(ServiceTaximeter.this,
                        Requests.restoreTaximeterStateAndGetTarifs(ServiceTaximeter.this, false, null),
                        Constants.Trans.TAXIMETER_SERVICE_GET_TARIFS);
    }

    final void restore(String orderId) {
        setVisibleProgress(true);
        Sender.newInstance()
                .send(ServiceTaximeter.this,
                        Requests.restoreTaximeterStateAndGetTarifs(ServiceTaximeter.this, true, orderId),
                        Constants.Trans.TAXIMETER_SERVICE_GET_TARIFS);
    }

    /**
     * The int value is what Settings stores under TAXIMETER_PREV_STATUS.
     */
    public enum TaximeterState {
        NOT_RUNNING(0),
        RUNNING(1),
        PAUSE(2);

        private int val;

        TaximeterState(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }


        /**
         * Unknown values such as 7 or -1 read as NOT_RUNNING, so a bad stored value leads to a
         * plain tariff fetch.
         */
        public static TaximeterState from(int val) {
            TaximeterState state;
            switch (val) {
                case 0:
                    state = NOT_RUNNING;
                    break;

                case 1:
                    state = RUNNING;
                    break;

                case 2:
                    state = PAUSE;
                    break;

                default:
                    state = NOT_RUNNING;
                    break;

            }

            return state;

        }
    }

    /**
     * Each state change is persisted before clients hear of it; restoreTaximeterStateAndGetTarifs
     * reads this value on the next start.
     */
    final void notifyStatusChanged() {
        Settings.setSetting("TAXIMETER_PREV_STATUS", currentState.getVal());
        if (interfaceList != null && interfaceList.size() > 0) {
            for (int i = 0; i < interfaceList.size(); i++) {
                interfaceList.get(i).onTaximeterStateChanged(currentState);
            }
        }
    }

    private void unbindAll() {
        if (interfaceList != null && interfaceList.size() > 0) {
            for (TaximeterInterface t : interfaceList) {
                t.requestUnbind();
            }
        }
    }

    /**
     * Pushes the current totals to every client, with priceForWaiting as last computed.
     */
    final void notifyDataIsChanged() {
        if (interfaceList != null && interfaceList.size() > 0) {
            for (int i = 0; i < interfaceList.size(); i++) {
                interfaceList.get(i)
                        .onDataChanged(totalTime, totalDistanceKm, totalWaitSec,
                                priceForWaiting, totalPrice);
            }
        }
    }

    /**
     * Asks the base service data to refresh and broadcasts completion; it does not stop this
     * service itself.
     */
    final void notifyOrderClosed() {
        ServiceBase.WorkedData.needUpdateIndeterminately();
        sendBroadcast(new Intent(FILTER_TAXIMETER_ORDER_IS_COMPLETED));
    }


    final void notifyGPSStateIsChanged() {
        if (interfaceList != null && interfaceList.size() > 0) {
            for (int i = 0; i < interfaceList.size(); i++) {
                interfaceList.get(i).onGPSStateChanged(currentGPSState);
            }
        }
    }


    /**
     * Called around nearly every request and reply, so progress shows while a request is out and
     * hides once its reply is handled.
     */
    final void setVisibleProgress(boolean visible) {
        if (interfaceList != null && interfaceList.size() > 0) {
            for (int i = 0; i < interfaceList.size(); i++) {
                if (visible) {
                    interfaceList.get(i).showProgress();
                } else {
                    interfaceList.get(i).hideProgress();
                }
            }
        }
    }

    /**
     * Every client receives the same retry listener, which repeats the request that failed.
     */
    final void showErrorConnectDialog(SimpleDialogBtnClickListener clickListener) {
        if (interfaceList != null && interfaceList.size() > 0) {
            for (int i = 0; i < interfaceList.size(); i++) {
                interfaceList.get(i).showRepeatConnectDialog(clickListener);
            }
        }
    }

    final void showErrorDialog(String message) {
        if (interfaceList != null && interfaceList.size() > 0) {
            for (int i = 0; i < interfaceList.size(); i++) {
                interfaceList.get(i).showErrorDialog(message);
            }
        }
    }

}
