package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which is not served on Maven Central.
 * Only the members the app calls; it reports nothing.
 */
public class Crashlytics {

    public Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
