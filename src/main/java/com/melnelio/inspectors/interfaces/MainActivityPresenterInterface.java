package com.melnelio.inspectors.interfaces;

import android.content.Context;

import org.json.JSONObject;

/**
 * What MainActivityInspector calls on the main screen presenter.
 */
public interface MainActivityPresenterInterface {
    Context getContext();

    void setVisibleProgress(boolean isVisible);

    void updateTCPState(JSONObject jsonObject);

    void updateAutopilotStatusView(int status, boolean needAutoInspection);

    void notifyAutoTypeIsChanged();

    void finishActivity();

    void updateSOSButtonView();

    void showChoiseThemeDialog();

    void updateServiceRequestTime(int secondsFromFinishRequest);

    /**
     * isWorking false: the base service made no request in the expected time.
     */
    void updateServiceStatus(boolean isWorking);

    void adminUpdateCurrentServerName(String serverName);

    void updateMenuItemsWithNumber();

    void openDrawer();

    void restartActivity();

    void updateDevOtherMess(String mess);

    boolean isRunning();
}
