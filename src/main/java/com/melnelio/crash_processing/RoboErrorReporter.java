package com.melnelio.crash_processing;

import android.content.Context;

public final class RoboErrorReporter {
	public static final String path = "/Android/data/melnelio/files/Log";
	public static void writeToFile(String data, Context ctx) {
	}


}
