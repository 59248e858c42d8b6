package com.melnelio.crash_processing;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RoboErrorReporter {
	public static final String path = "/Android/data/melnelio/files/Log";

	/**
	 * Appends the line, with its time, to log.txt in the path folder of external storage; a line
	 * that cannot be written is dropped.
	 */
	public static void writeToFile(String data, Context ctx) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory() + path);
			dir.mkdirs();
			FileWriter out = new FileWriter(new File(dir, "log.txt"), true);
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + data + "\n");
			out.close();
		} catch (Exception ignored) {
		}
	}


}
