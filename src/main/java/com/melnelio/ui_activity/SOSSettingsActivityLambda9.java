package com.melnelio.ui_activity;

import android.content.DialogInterface;

final class SOSSettingsActivityLambda9 implements DialogInterface.OnClickListener {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda9(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda9(activity);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    this.activity.nullLambda7(dialogInterface, i);
  }
}
