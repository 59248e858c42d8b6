package com.melnelio.ui_activity;

import android.content.DialogInterface;

final class SOSSettingsActivityLambda8 implements DialogInterface.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda8(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda8(activity);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    this.activity.showWarminDialogLambda11(dialogInterface, i);
  }
}
