package com.melnelio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Gives the device a stable unique id: made once (from ANDROID_ID when there is one, else at
 * random), kept in the app's preferences and read back on later starts.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    public static volatile UUID uuid;

    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    if (id != null) {
                        uuid = UUID.fromString(id);
                    } else {
                        String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
                        uuid = androidId != null
                                ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                                : UUID.randomUUID();
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
                    }
                }
            }
        }
    }
}
