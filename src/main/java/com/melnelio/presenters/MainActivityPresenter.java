/*
 * Presenter for the main screen: it forwards activity lifecycle and menu events to
 * MainActivityInspector, and passes the inspector's callbacks back to the view. On creation it
 * subscribes, registers a receiver, handles the launch intent and may show an update prompt and a
 * one-time news dialog. Each resume refreshes the status, menu count, SOS button and geozone
 * views. It also opens the order confirmation screen when orders are stored, and starts whichever
 * background services are not running. isRunning tracks whether the screen is between onResume and
 * onPause, and the inspector's timers are started in onStart and stopped in onStop.
 */
package com.melnelio.presenters;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.melnelio.check.Check;
import com.melnelio.db.DBUtils;
import com.melnelio.db.Settings;
import com.melnelio.inspectors.MainActivityInspector;
import com.melnelio.inspectors.interfaces.MainActivityPresenterInterface;
import com.melnelio.inspectors.interfaces.MainActivityViewInterface;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.ServiceMonitor;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_dialog.ConfirmOrderDialog;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

public class MainActivityPresenter implements MainActivityPresenterInterface {

    private MainActivityInspector inspector;
    private MainActivityViewInterface viewInterface;
    /**
     * True from onResume until onPause; the inspector reads it through isRunning().
     */
    private boolean isRunning = false;

    public MainActivityPresenter(MainActivityViewInterface viewInterface) {
        // The inspector gets this presenter before viewInterface is set.
        this.inspector = new MainActivityInspector(this);
        this.viewInterface = viewInterface;
    }

    /**
     * The subscription and receiver set up here are released in onDestroy.
     */
    public void onCreate(Intent intent) {
        inspector.subscrib();
        inspector.registerReceiver();
        parseIntent(intent);
        checkIfNeedUpdate();
        // false marks the first attempt, which allows one Fabric initialization and one retry.
        setIdentifierUserCrashlitycs(false);
        showNewsDialogIfNeed();
        ServiceBase.WorkedData.needUpdateIndeterminately();
    }

    /**
     * A new intent goes through the same parsing as onCreate, without the other startup steps.
     */
    public void onNewIntent(Intent intent) {
        parseIntent(intent);
    }

    private void checkIfNeedUpdate() {
        // The prompt appears only when EnterActivity.lastVersion is above 60, and its positive
        // button asks the inspector to install the app upgrade package.
        if (60 < EnterActivity.lastVersion) {
            MessageDialog.Builder(getContext())
                    .title("Обновление")
                    .message("Доступна новая версия приложения. Обновить сейчас?")
                    .positiveButton("Обновить", (dialog, which) -> inspector.installPackage(MainActivityInspector.PackageType.UPGRADE_APP))
                    .negativeButton("Отмена")
                    .build().show();
        }
    }

    private void parseIntent(Intent intent) {
        inspector.parseIntent(intent);
    }

    public void onResume() {
        // Set before the refresh calls, so isRunning() already reports true while they run.
        isRunning = true;

        viewInterface.updateAutopilotStatusView(ServiceBase.WorkedData.getAutopilotStatus(), ServiceBase.WorkedData.isNeedAutoInspection());

        updateMenuItemsWithNumber();
        updateSOSButtonView();
        checkNumNotViewedOrders();
        updateGeozoneView();
        // Runs on every resume, so services stopped while the screen was away are started again.
        checkAndRestartServices();
        Sender.newInstance().updateTCPStatusBar(-1);
    }

    public void onDestroy() {
        inspector.unsubscrib();
        inspector.unregisterReceiver();
    }

    public void onClickMenuItem(int idItem) {
        inspector.onClickMenuItem(idItem);
    }

    public void onOptionsItemSelected(MenuItem item) {
        inspector.onOptionsItemSelect(item);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        inspector.onActivityResult(requestCode, resultCode, data);
    }

    public void onStart() {
        inspector.startUpdateStatusTimer();
        // The service request timer starts only for the admin role, but onStop stops both timers
        // whatever the role.
        if (Check.isAdmin(viewInterface.getContext(), Check.ADMIN_ROLE.ADMIN))
            inspector.startUpdateServiceRequestTimer();

    }

    public void onStop() {
        inspector.stopUpdateStatusTimer();
        inspector.stopUpdateServiceRequestTimer();
    }

    public void onStatusClick(Context ctx) {
        inspector.processingOnClickToStatus(ctx);
    }

    @Override
    public Context getContext() {
        return viewInterface.getContext();
    }

    @Override
    public void setVisibleProgress(boolean isVisible) {
        viewInterface.setVisibleProgress(isVisible);
    }

    @Override
    public void updateTCPState(JSONObject jsonObject) {
        viewInterface.updateTCPState(jsonObject);
    }

    @Override
    public void updateAutopilotStatusView(int status, boolean needAutoInspection) {
        viewInterface.updateAutopilotStatusView(status, needAutoInspection);
    }

    @Override
    public void notifyAutoTypeIsChanged() {
        viewInterface.notifyAutoTypeIsChanged();
    }

    @Override
    public void finishActivity() {
        viewInterface.requredFinishActivity();
    }

    @Override
    public void updateSOSButtonView() {
        viewInterface.updateSOSButtonView();
    }

    @Override
    public void showChoiseThemeDialog() {
        viewInterface.showChoiseThemeDialog();
    }

    @Override
    public void updateServiceRequestTime(int secondsFromFinishRequest) {
        viewInterface.updateServiceRequestTime(secondsFromFinishRequest);
    }

    @Override
    public void updateServiceStatus(boolean isWorking) {
        // A report that services are working does nothing; otherwise the same restart check as
        // onResume runs.
        if (!isWorking) checkAndRestartServices();
    }

    @Override
    public void adminUpdateCurrentServerName(String serverName) {
        viewInterface.setCurrentServerName(serverName);
    }

    @Override
    public void updateMenuItemsWithNumber() {
        viewInterface.updateMenuItemsWithNumber();
    }

    @Override
    public void openDrawer() {
        viewInterface.openDrawer();
    }

    @Override
    public void restartActivity() {
        viewInterface.requredRestartActivity();
    }

    @Override
    public void updateDevOtherMess(String mess) {
        viewInterface.updateDevOtherMess(mess);
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    public void onClickServerLabel() {
        inspector.onClickServerLabel();
    }

    public void onPause() {
        isRunning = false;
    }

    public void send(final String to, final String err, final String id_order, final String data) {
        inspector.send(to, err, id_order, data);
    }

    // On failure initializes Crashlytics and retries once
    private void setIdentifierUserCrashlitycs(boolean wasBad) {
        // The identifier is the phone number from Settings, or "non-number" when none is stored.
        try {
            Crashlytics.setUserIdentifier(Settings.getString("phoneNumber", "non-number"));
        } catch (Exception ignored) {
            // wasBad caps the recursion at one retry; a second failure is swallowed and no
            // identifier is set.
            if (!wasBad) {
                Fabric.with(getContext(), new Crashlytics());
                setIdentifierUserCrashlitycs(true);
            }
        }
    }

    private void checkNumNotViewedOrders() {
        // Any stored order, for example a count of 1, opens ConfirmOrderDialog as a new activity.
        int numOrderInDB = DBUtils.getNumOrders(getContext());
        if (numOrderInDB > 0) {
            // The restart is logged only when a last action is already recorded, and the text
            // includes the seconds since a new order was added.
            if (ServiceBase.WorkedData.getLastAction().compareTo("") != 0)
                ServiceBase.WorkedData.addLastAction("MainActv ПЕРЕЗАПУСК (" + Long.toString(ServiceBase.WorkedData.secFromAddedNewOrder()) + " сек)", false);
            getContext().startActivity(new Intent(getContext(), ConfirmOrderDialog.class));
        }
    }

    private void updateGeozoneView() {
        // Only owner-drivers get the geozone view updated; mode 0 is used when GEO_ZONE_MODE is
        // not stored.
        if (inspector.isOwnerDriver()) {
            int curGeozoneMode = Settings.getInt("GEO_ZONE_MODE", 0);
            viewInterface.updateGeozoneView(curGeozoneMode);
        }
    }

    private void checkAndRestartServices() {
        // Each service is checked on its own, so this method does not start one that reports
        // itself as running.
        if (!ServiceBase.isRunning()) getContext().startService(new Intent(getContext(), ServiceBase.class));
        if (!ServiceMonitor.isRunning) getContext().startService(new Intent(getContext(), ServiceMonitor.class));
    }

    private void showNewsDialogIfNeed() {
        if (!Check.isShowedNewsDialog()) {
            // The dialog is marked as shown before it is built, so later calls skip it once the
            // flag is stored.
            Check.newsDialogIsShowed();
            MessageDialog.Builder(getContext())
                    .title("Что нового")
                    .message("" +
                            "1. В этой версии мы полностью переделали таксометр\n" +
                            "2. Исправлены некоторые ошибки и увеличена общая скорость работы приложения\n" +
                            "Мы постоянно работаем над улучшение программы, при каких-либо ошибках сообщайте нам через форму \"Предложения и идеи\"")
                    .linkClickable(true)
                    .build().show();
        }
    }
}
