/*
 * Keeps log lines in one text file per tag under a hidden directory in app storage, and uploads
 * such a file as a multipart request. writeLog prefixes each line with the time of day and appends
 * to the file, truncating it once it reaches the size cap. sendLog builds the upload. On a
 * response it deletes the file and sends an alert naming it. On an error it calls itself with one
 * attempt fewer, and it deletes the file unsent when the count reaches zero. Its own messages use
 * the tag LogFile, which Log never writes to file, so they do not feed back into these files.
 */
package com.melnelio.log;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnelio.application.App;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.MultipartRequest;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFile {
    private static final String TAG = "LogFile";
    /**
     * Directory in the app's own files; the file name is the tag plus ".txt", so each tag gets its
     * own file.
     */
    private static String log_path() {
        return App.getInstance().getContext().getFilesDir() + "/.log/";
    }
    /**
     * Shared formatter for the line prefix: hours to milliseconds, with no date part.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Cap in kilobytes, compared with the file length divided by 1024.
     */
    private static final int MAX_FILE_SIZE = 256;

    static void sendLog(final Context context, final String fileName, final int numAttempt) {
        if (context == null || fileName == null) return;
        try {
            final File f = new File(log_path() + File.separator + fileName + ".txt");
            // If the file is absent, nothing is sent and no retry follows.
            if (f.exists()) {
                Log.i(TAG, "SendLog attempt=" + numAttempt);
                // Trace from Log.sendLogFile: calls with 5, 4, 3, 2 and 1 each upload, and a
                // failure at 1 calls back with 0. That call lands here and deletes the file, so at
                // most five uploads are made.
                if (numAttempt <= 0) {
                    Log.i(TAG, "Not SendLog attempt=" + numAttempt);
                    f.delete();
                    return;
                }
                // The title is the tag name, a space and the stored driverId, using an empty
                // default.
                final String title = fileName + " " + Settings.getString("driverId", "");
                MultipartRequest multipartRequest = new MultipartRequest(MServer.newInstance().getUrlApiIMG(), Requests.sendLogFile(f, title), new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            Log.i(TAG, "Sended " + response);
                            // The file is deleted only after a response, so after a failed upload
                            // it stays for the next attempt.
                            f.delete();
                            Sender.newInstance().send(App.getInstance().getContext(), Requests.sendAlert(App.getInstance().getContext(),
                                    "Пульт Логер", title + " is Sended", "0"),
                                    Constants.Trans.WITHOUT_PROCESSING, true);
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Retry with one attempt less
                        sendLog(context, fileName, numAttempt - 1);
                        Log.i(TAG, "Error send " + error.getMessage());
                    }
                }, new MultipartRequest.MultipartProgressListener() {

                    @Override
                    public void transferred(long transfered, int progress) {
                    }


                });
                Sender.newInstance().send(context, multipartRequest);

            }
        } catch (Exception e) {

        }
    }

    static void writeLog(String text, String fileName) {
        try {
            File dir = new File(log_path());
            if (!dir.exists()) {
                // The directory is created on the first write.
                dir.mkdirs();
            }
            File f = new File(dir, fileName + ".txt");
            // Overwrite the file once it reaches MAX_FILE_SIZE KB
            try (FileWriter fileWriter = new FileWriter(f, (f.length() / 1024) < MAX_FILE_SIZE)) {
                fileWriter.write(format.format(new Date()) + " " + text + "\n");
                fileWriter.flush();
            }
        } catch (Exception ex) {
        }
    }
}
