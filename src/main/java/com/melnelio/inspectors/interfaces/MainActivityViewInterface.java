package com.melnelio.inspectors.interfaces;

import android.content.Context;

import org.json.JSONObject;

/**
 * What MainActivityPresenter calls on the main screen.
 */
public interface MainActivityViewInterface {
    Context getContext();

    void setVisibleProgress(boolean isVisible);

    void updateTCPState(JSONObject message);

    void updateAutopilotStatusView(int status, boolean needAutoInspection);

    void notifyAutoTypeIsChanged();

    void requredFinishActivity();

    void updateSOSButtonView();

    void showChoiseThemeDialog();

    void setCurrentServerName(String name);

    void updateMenuItemsWithNumber();

    void openDrawer();

    void updateGeozoneView(int workMode);

    void requredRestartActivity();

    void updateServiceRequestTime(int sec);

    void updateDevOtherMess(String mess);
}
