package com.melnelio.ui_activity;

import android.content.DialogInterface;

final class SOSSettingsActivityLambda11 implements DialogInterface.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda11(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda11(activity);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    this.activity.nullLambda5(dialogInterface, i);
  }
}
