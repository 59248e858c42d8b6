package com.melnelio.ui_activity;

import android.content.DialogInterface;

final class SOSSettingsActivityLambda12 implements DialogInterface.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda12(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda12(activity);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    this.activity.nullLambda2(dialogInterface, i);
  }
}
