/*
 * Resets stored driver profile settings to defaults; the photo state is cleared only when a photo
 * URL is stored.
 */
package com.melnelio.utils;

import android.content.Context;

import com.melnelio.db.Settings;
import com.melnelio.image_loader.ImageLoader;

public class Cache {

	public static void clearCache(Context ctx) {
		Settings.setSetting("LEFT_TIME_UPDATE_DRIVER_INFO", 0L);
		Settings.setSetting("DRIVER_FULL_NAME", "Ваше имя");
		Settings.setSetting("DRIVER_RATE", "0");
		// Read before it is blanked, so the old URL can still reach the image loader.
		String URL = Settings.getString("DRIVER_IMG_URL", "");
		if (!MTextUtils.isEmpty(URL)) {
			Settings.setSetting("LEFT_TIME_LOAD_PHOTO", 0L);
			Settings.setSetting("DRIVER_IMG_URL", "");
			ImageLoader.Builder(ctx, URL).invalidatePrev();
		}
	}
}
