package com.melnelio.ui_activity;

final class SOSSettingsActivityLambda6 implements Runnable {
  private final SOSSettingsActivity activity;

  private SOSSettingsActivityLambda6(SOSSettingsActivity activity) {
    this.activity = activity;
  }

  public static Runnable lambdaFactory$(SOSSettingsActivity activity) {
    return new SOSSettingsActivityLambda6(activity);
  }

  @Override
  public void run() {
    this.activity.onCreateLambda9();
  }
}
