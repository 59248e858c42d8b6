package com.melnelio.ui_activity;

import android.view.View;

final class SOSSettingsActivityLambda3 implements View.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda3(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static View.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda3(activity);
  }

  @Override
  public void onClick(View view) {
    this.activity.onCreateLambda3(view);
  }
}
