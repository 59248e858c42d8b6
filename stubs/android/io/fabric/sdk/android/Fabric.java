package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (the Crashlytics host), which is not served on Maven Central.
 * Only the member the app calls; it starts nothing.
 */
public class Fabric {

    private static Fabric instance;

    public static Fabric with(Context context, Object... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
