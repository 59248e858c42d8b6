package com.melnelio.ui_activity;

import android.view.View;

final class SOSSettingsActivityLambda2 implements View.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda2(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static View.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda2(activity);
  }

  @Override
  public void onClick(View view) {
    this.activity.onCreateLambda1(view);
  }
}
