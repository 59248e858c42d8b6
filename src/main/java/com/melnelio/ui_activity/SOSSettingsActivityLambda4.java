package com.melnelio.ui_activity;

import android.view.View;

final class SOSSettingsActivityLambda4 implements View.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda4(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static View.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda4(activity);
  }

  @Override
  public void onClick(View view) {
    this.activity.onCreateLambda6(view);
  }
}
