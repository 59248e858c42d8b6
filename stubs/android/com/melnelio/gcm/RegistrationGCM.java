package com.melnelio.gcm;

import android.content.Context;

/**
 * Stand-in for push registration: Google Play Services (GCM) is not available here, so no
 * registration takes place and no registration id exists. It lets ServiceBase run unchanged.
 */
public class RegistrationGCM {

    private final Context ctx;

    public RegistrationGCM(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Always "" (not registered).
     */
    public String getRegId() {
        return "";
    }
}
