package com.melnelio.ui_activity;

import com.melnelio.model.ResponseModel;

import rx.functions.Func1;

final class SOSSettingsActivityLambda7 implements Func1 {
  private static final SOSSettingsActivityLambda7 instance = new SOSSettingsActivityLambda7();

  private SOSSettingsActivityLambda7() {
  }

  public static Func1 lambdaFactory$() {
    return instance;
  }

  @Override
  public Object call(Object obj) {
    return SOSSettingsActivity.onCreateLambda10((ResponseModel) obj);
  }
}
