/*
 * Compresses text into Base64 strings, either as a one-entry ZIP archive or as a raw deflate
 * stream. It can also write a random sample record file on a background AsyncTask. Both compress
 * methods encode UTF-8 first, then Base64 with default flags, which inserts line breaks.
 */
package com.melnelio.utils;

import android.os.AsyncTask;
import android.util.Base64;

import com.melnelio.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GZipUtils {

	// Writes 600 random test records, deflate-compressed, to gzip.txt in the screenshots folder
	public void writeToGZIPFile() {
		// Runs off the calling thread; any exception, file errors included, is only printed, and
		// nothing reports completion.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {

					Random r = new Random();
					String data = "";

					SimpleDateFormat df = new SimpleDateFormat("yy:MM:dd:HH:mm:ss", Locale.US);

					for (int i = 0; i < 600; i++) {
						// Each record is six ';'-separated fields ending in '*'. The third field
						// is two whole numbers from 0 to 59, from millisecond draws divided by
						// 1000.
						data += r.nextInt(16000) + ":" + r.nextInt(16000) + ":" + r.nextInt(16000);
						data += ";";
						data += r.nextInt(360) + ":" + r.nextInt(360) + ":" + r.nextInt(360);
						data += ";";
						data += (r.nextInt(60 * 1000) / 1000) + ":" + r.nextInt(60 * 1000) / 1000;
						data += ";";
						data += "295";
						data += ";";
						data += df.format(new Date());
						data += ";";
						data += "120";

						data += "*";
					}

					// This Deflater is not nowrap, so the file gets a zlib header and checksum,
					// unlike compressGZIP.
					Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
					DeflaterOutputStream dout = new DeflaterOutputStream(new FileOutputStream(Constants.SCREENSHOTS_LOCATIONS + "gzip.txt"), d);
					dout.write(data.getBytes());
					dout.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	public static String compressZIP(String data) throws IOException {
		byte[] bytes = data.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(out);
		// The fixed entry name "name" is what an archive reader will list.
		ZipEntry ze = new ZipEntry("name");
		zout.putNextEntry(ze);
		zout.setMethod(ZipOutputStream.DEFLATED);
		zout.setLevel(Deflater.BEST_COMPRESSION);
		zout.write(bytes);
		// close() finishes the entry and writes the archive directory, so toByteArray must follow
		// it.
		zout.close();
		byte[] compressed = out.toByteArray();
		return Base64.encodeToString(compressed, Base64.DEFAULT);
	}

	// Raw deflate stream (no zlib/gzip header), Base64-encoded
	public static String compressGZIP(String data) throws IOException {
		byte[] bytes = data.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION, true);

		DeflaterOutputStream dout = new DeflaterOutputStream(out, compresser);

		dout.write(bytes);
		// close() finishes the deflate stream; reading out before it would give incomplete data.
		dout.close();

		byte[] compressed = out.toByteArray();
		return Base64.encodeToString(compressed, Base64.DEFAULT);

	}
}
