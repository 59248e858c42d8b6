package com.melnelio.ui_activity;

import android.content.DialogInterface;

final class SOSSettingsActivityLambda10 implements DialogInterface.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda10(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda10(activity);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    this.activity.nullLambda4(dialogInterface, i);
  }
}
