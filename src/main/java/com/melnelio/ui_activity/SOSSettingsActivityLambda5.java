package com.melnelio.ui_activity;

import android.view.View;

final class SOSSettingsActivityLambda5 implements View.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda5(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static View.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda5(activity);
  }

  @Override
  public void onClick(View view) {
    this.activity.onCreateLambda8(view);
  }
}
