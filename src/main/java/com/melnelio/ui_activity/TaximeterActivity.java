/*
 * Shows and controls a taximeter that runs in ServiceTaximeter. onCreate starts and binds the
 * service, and once the binder arrives the activity registers itself as the service's
 * TaximeterInterface listener and mirrors trip and GPS state in its buttons and labels. The
 * service pushes figures and state through the interface callbacks, and most of them move their
 * view work onto the main thread with post or runOnUiThread. The listener follows the visible
 * lifecycle: onStart adds it and onStop removes it, while onDestroy unbinds and drops the
 * broadcast receiver that closes the screen when an order completes.
 */
package com.melnelio.ui_activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.custom_view.FontableTextView;
import com.melnelio.interfaces.SimpleDialogBtnClickListener;
import com.melnelio.interfaces.TaximeterInterface;
import com.melnelio.services.taximeter.ServiceTaximeter;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.Formatter;

public class TaximeterActivity extends BaseActivity implements ServiceConnection, TaximeterInterface {
    /**
     * Intent extra key. When it is true, onServiceConnected clicks checkOrder so the
     * calculate-order confirmation opens as soon as the binder is available.
     */
    public static final String EXTRA_CLOSE_ORDER_REQURED = "EXTRA_CLOSE_ORDER_REQURED";

    /**
     * Copied from the launch intent in onCreate, before binding, so onServiceConnected can read
     * it. onDestroy clears it.
     */
    private boolean closeOrderRequred = false;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use is guarded
     * by a null check.
     */
    private ServiceTaximeter.TaximeterServiceBinder serviceBinder;
    private TextView timeInTransit, totalDistance, totalWaitingText, gpsStatus;
    private FontableTextView priceForWaitingText, totalPriceText;
    private Button playPause, checkOrder;

    private View progress;

    /**
     * Finishes the activity when the order-completed action is broadcast. The action string must
     * match the filter registered in onCreate.
     */
    private BroadcastReceiver orderCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits which actions arrive. This check also covers a null
            // intent.
            if (intent != null && intent.getAction().equals("FILTER_TAXIMETER_ORDER_IS_COMPLETED")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taximeter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        timeInTransit = (TextView) findViewById(R.id.timeInTransit);
        totalDistance = (TextView) findViewById(R.id.totalDistance);
        totalWaitingText = (TextView) findViewById(R.id.totalWaiting);
        totalPriceText = (FontableTextView) findViewById(R.id.totalPrice);
        playPause = (Button) findViewById(R.id.playPause);
        gpsStatus = (TextView) findViewById(R.id.gpsStatus);
        priceForWaitingText = (FontableTextView) findViewById(R.id.priceForWaiting);
        progress = findViewById(R.id.progressBar);
        checkOrder = (Button) findViewById(R.id.checkOrder);

        playPause.setOnClickListener(v -> onPlayPauseClicked());

        // Asks for confirmation first. The calculation runs only if the service is still bound
        // when the button is pressed.
        checkOrder.setOnClickListener(view -> {

            MessageDialog.Builder(TaximeterActivity.this)
                    .title("Внимание!")
                    .message("Рассчитать заказ?\n" +
                            "Расчет заказа необходимо производить ТОЛЬКО перед закрытием")
                    .positiveButton("Подтвердить", (dialogInterface, i) -> {
                        if (serviceBinder != null)
                            serviceBinder.calculateOrder();
                    })
                    .negativeButton("Отмена")
                    .build()
                    .show();
        });

        closeOrderRequred = getIntent().getBooleanExtra(EXTRA_CLOSE_ORDER_REQURED, false);

        Intent serviceIntent = new Intent(TaximeterActivity.this, ServiceTaximeter.class);
        // The service is started before binding because bindService below passes flags 0, without
        // BIND_AUTO_CREATE. Such a bind does not create the service, so the connection is
        // delivered only because the service is already running. The started service also outlives
        // the unbind.
        startService(serviceIntent);

        try {
            bindService(serviceIntent, this, 0);
        } catch (Exception e) {
        }

        // Registered in onCreate and unregistered in onDestroy, not tied to start and stop. A
        // completed order therefore finishes the activity even while it is in the background.
        registerReceiver(orderCompleted, new IntentFilter("FILTER_TAXIMETER_ORDER_IS_COMPLETED"));
    }

    @Override
    protected void onDestroy() {
        closeOrderRequred = false;
        try {
            // Unbinds whether or not a connection was delivered. The catch absorbs the exception
            // Android throws when the connection is already unbound, for example after
            // requestUnbind.
            unbindService(this);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(orderCompleted);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops pushing UI updates while the screen is invisible. onStart adds the listener again.
        if (serviceBinder != null) {
            serviceBinder.removeInterface(this);
        }
    }

    @Override
    protected void onStart() {
        // On the first start the binder is still null, so the first registration happens in
        // onServiceConnected instead.
        if (serviceBinder != null) {
            serviceBinder.addTaximeterInterface(this);
        }

        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The info item broadcasts a request for the taximeter instruction page. Any other item,
        // including home/up, closes the screen.
        if (item.getItemId() == R.id.action_info) {
            sendBroadcast(new Intent("ACTION_OPEN_INSTRUCTION").putExtra("EXTRA_INSTRUCTION_PAGE_NAME", "page_28_taximeter"));
        } else
            finish();

        return super.onOptionsItemSelected(item);
    }

    private void onPlayPauseClicked() {
        if (serviceBinder != null) {
            // RUNNING asks to pause the trip, and PAUSE asks to resume it through onStartTrip. Any
            // other state starts the trip at once unless GPS is reported DISABLED.
            switch (serviceBinder.getCurrentState()) {
                case RUNNING: {

                    MessageDialog.Builder(TaximeterActivity.this)
                            .title("Внимание!")
                            .message("Включить режим \"Ожидание клиента\"?")
                            .positiveButton("Включить", (dialogInterface, i) -> serviceBinder.onPauseTrip())
                            .negativeButton("Отмена")
                            .build()
                            .show();

                    break;
                }
                case PAUSE: {

                    MessageDialog.Builder(TaximeterActivity.this)
                            .title("Внимание!")
                            .message("Завершить \"Ожидание клиента\"?")
                            .positiveButton("Завершить", (dialogInterface, i) -> serviceBinder.onStartTrip())
                            .negativeButton("Отмена")
                            .build()
                            .show();
                    break;
                }

                default: {
                    if (serviceBinder.getCurrentGPSState() == ServiceTaximeter.GPSState.DISABLED) {
                        MessageDialog.Builder(TaximeterActivity.this)
                                .title("GPS отключен!")
                                .message("Пожалуйста, включите GPS и повторите попытку.")
                                .build()
                                .show();

                    } else {
                        serviceBinder.onStartTrip();
                        // Refreshes the button straight away rather than waiting for
                        // onTaximeterStateChanged.
                        synchronizeState();
                    }

                    break;
                }
            }
        }
    }

    private void synchronizeState() {
        if (serviceBinder != null) {
            ServiceTaximeter.TaximeterState currenState = serviceBinder.getCurrentState();

            // Only RUNNING shows the pause label. PAUSE and every other state show the continue
            // label.
            if (currenState == ServiceTaximeter.TaximeterState.RUNNING) {

                playPause.setText("ПАУЗА");
                playPause.setTextColor(Color.parseColor("#ffc107"));
                // A theme value of 0 picks the _dark selector, and any other value picks the
                // _light one.
                playPause.setBackgroundResource(getCurrentTheme() == THEME_DARK ? R.drawable.selector_calculate_price_taximeter_dark : R.drawable.selector_calculate_price_taximeter_light);

            } else {

                playPause.setText("ПРОДОЛЖИТЬ");
                playPause.setTextColor(Color.parseColor("#00c853"));
                playPause.setBackgroundResource(getCurrentTheme() == THEME_DARK ? R.drawable.selector_green_calculate_price_taximeter_dark : R.drawable.selector_green_calculate_price_taximeter_light);

            }
        }
    }

    private void synchronizeGPSState(@Nullable ServiceTaximeter.GPSState targetState) {

        if (serviceBinder != null) {
            // A null argument means the binder is asked for the state. onGPSStateChanged passes
            // the pushed state, which avoids another query.
            ServiceTaximeter.GPSState state = (targetState == null) ? serviceBinder.getCurrentGPSState() : targetState;

            switch (state) {

                case DISABLED: {
                    gpsStatus.setText("GPS: Отключен");
                    gpsStatus.setTextColor(Color.parseColor("#f44336"));
                    break;
                }

                case ENABLED: {
                    gpsStatus.setText("GPS: Активен");
                    gpsStatus.setTextColor(Color.parseColor("#00c853"));
                    break;
                }

                // Any state other than DISABLED or ENABLED is shown as updating.
                default: {
                    gpsStatus.setText("GPS: Обновление...");
                    gpsStatus.setTextColor(Color.parseColor("#ffc107"));
                    break;
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the service returns its TaximeterServiceBinder from onBind.
        serviceBinder = (ServiceTaximeter.TaximeterServiceBinder) service;
        // Registers here as well as in onStart, because onStart usually runs before the connection
        // exists.
        serviceBinder.addTaximeterInterface(this);
        synchronizeState();
        synchronizeGPSState(null);

        // The extra's auto-click runs after both sync calls, so the buttons already show the
        // current state when the dialog appears.
        if (closeOrderRequred && checkOrder != null)
            checkOrder.performClick();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears the binder, so later clicks and lifecycle calls skip the service until it
        // reconnects.
        serviceBinder = null;
    }

    @Override
    public void onDataChanged(long totalTimeSec, double totalDistaceKm, long totalWaiting, int waitingPrice, int totalPrice) {

        if (timeInTransit != null) {
            // Runs on the main thread through the view's handler. The null check skips updates if
            // the views have not been looked up.
            timeInTransit.post(() -> {
                timeInTransit.setText(Formatter.getFormattedTime(totalTimeSec));
                // Rounds to one decimal using the default locale. For example, 3.456 becomes "3.5
                // км", and the separator may be a comma in some locales.
                totalDistance.setText(String.format("%.01f", totalDistaceKm) + " км");

                totalWaitingText.setText(Formatter.getFormattedTime(totalWaiting));
                // A total of -1 is shown as "..." instead of a price. For example, 350 is shown as
                // "350₽".
                totalPriceText.setText((totalPrice == -1) ? "..." : (totalPrice + "\u20BD"));

                // Any waiting price above zero is shown and highlights the waiting time. Zero or
                // less clears the price and switches the waiting-time colour.
                if (waitingPrice > 0) {
                    priceForWaitingText.setText(waitingPrice + "\u20BD");
                    totalWaitingText.setTextColor(Color.parseColor("#f44336"));

                } else {
                    priceForWaitingText.setText("");
                    totalWaitingText.setTextColor(Color.parseColor("#00c853"));
                }
            });
        }
    }

    @Override
    public void onGPSStateChanged(ServiceTaximeter.GPSState newState) {
        // Hops to the UI thread and passes the new state so synchronizeGPSState does not query the
        // binder.
        runOnUiThread(() -> {
            synchronizeGPSState(newState);
        });

    }

    @Override
    public void onTaximeterStateChanged(ServiceTaximeter.TaximeterState newState) {
        // Rereads the state from the binder rather than using newState.
        synchronizeState();
    }

    @Override
    public void showProgress() {
        // Both buttons are disabled while the spinner is visible, so no trip or order action can
        // start until hideProgress re-enables them.
        progress.post(() -> {
            progress.setVisibility(View.VISIBLE);
            checkOrder.setEnabled(false);
            playPause.setEnabled(false);
        });
    }

    @Override
    public void hideProgress() {
        progress.post(() -> {
            progress.setVisibility(View.GONE);
            checkOrder.setEnabled(true);
            playPause.setEnabled(true);
        });
    }

    @Override
    public void showRepeatConnectDialog(SimpleDialogBtnClickListener simpleDialogBtnClickListener) {
        // The dialog has no negative button. Its only action forwards the click to the
        // service-supplied listener, for example to retry the request.
        runOnUiThread(() -> {
            MessageDialog.Builder(TaximeterActivity.this)
                    .title("Ошибка!")
                    .message("Ошибка соединения. Проверьте подключение к интернету и повторите попытку.")
                    .positiveButton("ПОВТОРИТЬ", (dialogInterface, i) -> simpleDialogBtnClickListener.click())
                    .build()
                    .show();
        });
    }

    @Override
    public void showErrorDialog(String message) {
        runOnUiThread(() -> {
            MessageDialog.Builder(TaximeterActivity.this)
                    .title("Ошибка!")
                    .message(message)
                    .positiveButton("ЗАКРЫТЬ", (dialogInterface, i) -> finish())
                    .build()
                    .show();
        });
    }

    @Override
    public void requestUnbind() {
        try {
            // Lets the service drop the connection. serviceBinder keeps its value, so the later
            // unbind in onDestroy ends up in its catch.
            unbindService(this);
        } catch (Exception e) {
        }
    }
}
