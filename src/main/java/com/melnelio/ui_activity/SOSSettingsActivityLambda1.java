package com.melnelio.ui_activity;

import android.view.View;

final class SOSSettingsActivityLambda1 implements View.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda1(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static View.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda1(activity);
  }

  @Override
  public void onClick(View view) {
    this.activity.onCreateLambda0(view);
  }
}
