/*
 * Shows the final cost breakdown of a taximeter order and lets the driver close it through the
 * bound ServiceTaximeter. The breakdown comes from a parcelable model, and onNewIntent can replace
 * it. The activity registers itself as a TaximeterInterface listener when the service connects and
 * on each onStart, and removes itself on onStop. Through that interface, showProgress and
 * hideProgress toggle a spinner and the close button. The screen finishes in several cases: on the
 * completion broadcast, when the countdown reaches zero, on any menu item, and on every onPause.
 */
package com.melnelio.ui_activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.custom_classes.Toast;
import com.melnelio.custom_view.FontableTextView;
import com.melnelio.interfaces.SimpleDialogBtnClickListener;
import com.melnelio.interfaces.TaximeterInterface;
import com.melnelio.model.TaximeterCloseOrderModel;
import com.melnelio.services.taximeter.ServiceTaximeter;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.Formatter;

import java.util.Timer;
import java.util.TimerTask;

public class CloseTaximeterOrderActivity extends BaseActivity implements ServiceConnection, TaximeterInterface {

    public static final String EXTRA_DATA_MODEL = "EXTRA_DATA_MODEL";

    private FontableTextView cost;
    private View costOptLayout;
    private TextView totalTime;
    private FontableTextView costOpt;
    private FontableTextView totalTimeCost;
    private TextView totalWaiting;
    private FontableTextView totalWaitingCost;
    private TextView totalDistance;
    private FontableTextView totalDistanceCost;
    private FontableTextView totalCost;
    private View progressBar;
    TextView timerText;

    private Button closeOrder;
    private Timer timer;

    /**
     * Seconds left before the screen closes itself. The 60 is replaced by the model's value each
     * time setPrices runs.
     */
    volatile long blockSec = 60;

    /**
     * Stays null until onServiceConnected and again after onServiceDisconnected, so every use
     * checks it first.
     */
    private ServiceTaximeter.TaximeterServiceBinder serviceBinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_order_taximeter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        cost = findViewById(R.id.cost);
        costOptLayout = findViewById(R.id.costOptLayout);
        totalTime = findViewById(R.id.totalTime);
        costOpt = findViewById(R.id.costOpt);
        totalTimeCost = findViewById(R.id.totalTimeCost);
        totalWaiting = findViewById(R.id.totalWaiting);
        totalWaitingCost = findViewById(R.id.totalWaitingCost);
        totalDistance = findViewById(R.id.totalDistance);
        totalDistanceCost = findViewById(R.id.totalDistanceCost);
        totalCost = findViewById(R.id.totalCost);
        progressBar = findViewById(R.id.progressBar);
        timerText = findViewById(R.id.timer);
        closeOrder = findViewById(R.id.closeOrder);

        TaximeterCloseOrderModel data = getIntent().getParcelableExtra(EXTRA_DATA_MODEL);

        setPrices(data);

        closeOrder.setOnClickListener(v -> {
            // A tap before the service connects does nothing.
            if(serviceBinder != null){
                serviceBinder.closeOrder();
            }
        });

        Intent serviceIntent = new Intent(this, ServiceTaximeter.class);

        try {
            // With flags 0, bindService does not create the service. The connection only arrives
            // if ServiceTaximeter is already running. Any exception from binding is ignored.
            bindService(serviceIntent, this, 0);
        } catch (Exception e){}

        // The action string here must match the one onReceive compares against.
        registerReceiver(orderCompleted, new IntentFilter("FILTER_TAXIMETER_ORDER_IS_COMPLETED"));

        timer=new Timer();

        // Counts down the time left on this screen and closes it when it runs out
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                blockSec--;
                if(blockSec <= 0){
                   finish();
                }
                if (timerText != null) {
                    // The text update is posted so that the view is changed on its UI thread, not
                    // on the timer thread.
                    timerText.post(() -> timerText.setText("Возврат к заказу через " + Formatter.getFormattedTime(blockSec)));
                }
            }
        }, 1000, 1000);
    }

    private BroadcastReceiver orderCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closing the screen here relies on the broadcast; the close button itself only asks
            // the binder to close the order.
            if (intent != null && intent.getAction().equals("FILTER_TAXIMETER_ORDER_IS_COMPLETED")) {
                Toast.show(CloseTaximeterOrderActivity.this, "Заказ закрыт!", Toast.OK);
                finish();
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new model means the previous request has finished, so the spinner is hidden and the
        // close button enabled again before the prices are redrawn.
        hideProgress();
        TaximeterCloseOrderModel data = intent.getParcelableExtra(EXTRA_DATA_MODEL);
        setPrices(data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBinder != null) {
            // Pairs with onStart. When the activity is first created, the binder is still null in
            // onStart, so the first registration happens in onServiceConnected.
            serviceBinder.removeInterface(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (serviceBinder != null) {
            // Leaving the foreground always unlocks the order and ends the screen, so it never
            // resumes from the background.
            serviceBinder.unlockOrder();
        }
        finish();
    }

    @Override
    protected void onStart() {
        if (serviceBinder != null) {
            serviceBinder.addTaximeterInterface(this);
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the countdown ticks so they cannot call finish or touch views after
        // destruction.
        if(timer!=null){
            timer.cancel();
        }
        try {
            // Unbinding and unregistering are both wrapped so that a binding already removed, or a
            // receiver already removed, cannot throw here.
            unbindService(this);
        } catch (Exception e){}
        try {
            unregisterReceiver(orderCompleted);
        } catch (Exception e){}

    }

    /**
     * Fills every cost row from the model and restarts the countdown from the model's getBlockSec.
     * The options row appears only when its price is above 0. The distance uses one decimal in the
     * default locale, so 12.345 shows as "12.3" or "12,3".
     */
    private void setPrices(TaximeterCloseOrderModel data) {

        cost.setText(data.getPrice() + "₽");
        if (data.getPriceForOptions() > 0) {
            costOptLayout.setVisibility(View.VISIBLE);
            costOpt.setText(data.getPriceForOptions() + "₽");
        } else {
            costOptLayout.setVisibility(View.GONE);
        }

        totalTime.setText(Formatter.getFormattedTime(data.getTotalTime()));
        totalTimeCost.setText(data.getPriceForTime() + "₽");

        totalWaiting.setText(Formatter.getFormattedTime(data.getTotalWaitingTime()));
        totalWaitingCost.setText(data.getPriceForWaiting() + "₽");

        totalDistance.setText(String.format("%.01f", data.getTotalDistance()) + " км");
        totalDistanceCost.setText(data.getPriceForKm() + "₽");

        totalCost.setText(data.getTotalCost() + "₽");

        blockSec = data.getBlockSec();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast assumes the binder comes from ServiceTaximeter. Registering here covers the
        // first onStart, which ran before the service was bound.
        serviceBinder = (ServiceTaximeter.TaximeterServiceBinder) iBinder;
        serviceBinder.addTaximeterInterface(this);
    }

    @Override
    public void onDataChanged(long totalTimeSec, double totalDistaceKm, long totalWaiting, int waitingPrice, int totalPrice) {
        //Ignore
    }

    @Override
    public void onGPSStateChanged(ServiceTaximeter.GPSState newState) {
        //Ignore
    }

    @Override
    public void onTaximeterStateChanged(ServiceTaximeter.TaximeterState newState) {
        //Ignore
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            // The visibility change is posted so it is applied on the UI thread even when the call
            // comes from elsewhere.
            progressBar.post(() -> progressBar.setVisibility(View.VISIBLE));
        }
        if (closeOrder != null) {
            closeOrder.setEnabled(false);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.post(() -> progressBar.setVisibility(View.GONE));
        }
        if (closeOrder != null) {
            closeOrder.setEnabled(true);
        }
    }

    @Override
    public void showErrorDialog(String text) {
        //Do Nothing
    }

    @Override
    public void showRepeatConnectDialog(SimpleDialogBtnClickListener clickListener) {
        // The dialog is built on the UI thread. Its only button passes the retry to the caller's
        // listener.
        runOnUiThread(() -> MessageDialog.Builder(this)
                .title("Ошибка!")
                .message("Ошибка соединения. Проверьте подключение к интернету и повторите попытку.")
                .positiveButton("ПОВТОРИТЬ", (dialogInterface, i) -> clickListener.click())
                .build()
                .show());
    }

    @Override
    public void requestUnbind() {
        try {
            unbindService(this);
        } catch (Exception e){}
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the field makes the later null checks skip binder calls once the service is
        // gone.
        serviceBinder = null;
    }
}
