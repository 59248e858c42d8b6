/*
 * Downloads a file, usually an APK, into a folder on external storage in the background, then
 * hands it to the system package installer or to a separate updater app. update() builds a
 * progress dialog and a DownloadTask. The task streams the URL into the file and reports percent
 * to the dialog. In onPostExecute it either opens the installer on the file or calls installAPK.
 * installAPK first makes sure the updater package is installed, downloading and installing its APK
 * when it is not, and the shared counter maxRet limits how many times that route is taken.
 */
package com.melnelio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

import com.melnelio.custom_classes.Toast;
import com.melnelio.ipConfig.MServer;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_dialog.SimpleProgressDialog;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class UpdateUtils {
    /**
     * Counts attempts in installAPK to fetch or install the updater app; once it reaches 10 the
     * first two branches are skipped, and the last branch resets it to 0.
     */
    private int maxRet = 0;

    /**
     * Returns at once; the outcome arrives later in DownloadTask.onPostExecute. path is relative
     * to the external storage root and starts with '/', and the file is written to root + path +
     * "/" + file. needAutoUpdater chooses whether the finished file goes through installAPK or
     * straight to the installer.
     */
    public void update(MainActivity ctx, String url, String path, String file, String title, boolean needAutoUpdater) {
        SimpleProgressDialog progressDialog = new SimpleProgressDialog(ctx, title);
        File sd = Environment.getExternalStorageDirectory();
        File folder = new File(sd.getPath() + path);
        // mkdir creates only the last level, so the parent folders of path must already exist or
        // the output stream will fail to open.
        if (!folder.exists()) {
            folder.mkdir();
        }
        DownloadTask downloadTask = new DownloadTask(ctx, sd.getPath() + path + "/" + file, progressDialog, path, file, needAutoUpdater);
        downloadTask.execute(url);
        // Cancelling the progress dialog only opens a confirmation; the download keeps running
        // unless the positive button is pressed.
        progressDialog.setOnCancelListener(dialog -> {
            MessageDialog.Builder(ctx)
                    .title("Подтвердите действие")
                    .message("Остановить закачку?")
                    .negativeButton("Отмена")
                    .positiveButton("Остановить", (innerDialog, which) -> {
                        // cancel(true) interrupts the worker and makes isCancelled() true, so the
                        // read loop returns at its next chunk; AsyncTask then calls onCancelled
                        // instead of onPostExecute, so no toast or install follows.
                        downloadTask.cancel(true);
                        try {
                            File pathF = new File(Environment.getExternalStorageDirectory().getPath() + path + "/" + file);
                            pathF.delete();
                        } catch (Exception e) {
                        }
                    }).build().show();
        });
    }

    /**
     * Linear scan of every installed application for an exact package name match; false when none
     * matches.
     */
    public boolean isPackageExisted(String targetPackage, Context con) {
        boolean res = false;
        PackageManager pm = con.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                res = true;
                break;
            }
        }
        return res;
    }


    /**
     * Three cases, by the updater package and its APK at /download/ACAUpdater.apk. If neither is
     * present and fewer than 10 attempts were made, download the APK; that task has
     * needAutoUpdater true, so it calls back here when done. If the APK exists but the app is not
     * installed, open the installer on it. Otherwise reset the counter and, if filename exists,
     * launch the updater and finish this activity.
     */
    public void installAPK(String filename, MainActivity con) {
        File sd = Environment.getExternalStorageDirectory();
        File fileU = new File(sd.getPath() + "/download/ACAUpdater.apk");
        if (!isPackageExisted("com.example.pult_updater", con) && !fileU.exists() && maxRet < 10) {
            maxRet++;
            SimpleProgressDialog progressDialog = new SimpleProgressDialog(con, "Подождите...");
            DownloadTask downloadTask = new DownloadTask(con, sd.getPath() + "/download/ACAUpdater.apk",
                    progressDialog, "/download", "ACAUpdater.apk", true);
            // The address is the server URL with ".php" replaced by "_down.php", so ".../api.php"
            // becomes ".../api_down.php", followed by fixed query parameters.
            downloadTask.execute(MServer.newInstance().getURL(con).
                    replace(".php", "_down.php") + "?userNm=USER_ID&pass=PASSWORD&realPhone=PHONE_NUMBER");
        } else if (!isPackageExisted("com.example.pult_updater", con) && fileU.exists() && maxRet < 10) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(sd.getPath() + "/download/ACAUpdater.apk")), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            con.startActivityForResult(intent, 1);
        } else {
            // Reached when the updater app is installed or after 10 attempts; the reset lets a
            // later call start the download route again.
            maxRet = 0;
            File file = new File(filename);
            if (file.exists()) {
                try {
                    Intent intent = (con.getPackageManager()).getLaunchIntentForPackage("com.example.pult_updater");
                    // The updater receives the package to act on as the extra "packageName" in
                    // "package:<name>" form; finish() closes this activity after the handoff.
                    intent.putExtra("packageName", "package:com.melnelio");
                    con.startActivity(intent);
                    con.finish();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Streams one URL to the file at app on a background thread; path and file are kept so
     * onPostExecute can rebuild the same location from the external storage root.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        private MainActivity con;
        private String path;
        private String file;
        private SimpleProgressDialog mProgressDialog;
        private String app;
        private boolean needAutoUpdater = false;

        public DownloadTask(MainActivity con, String app, SimpleProgressDialog progressDialog, String path,
                            String file, boolean needAutoUpdater) {
            this.app = app;
            this.con = con;
            this.mProgressDialog = progressDialog;
            this.path = path;
            this.file = file;
            this.needAutoUpdater = needAutoUpdater;
        }

        @Override
        @SuppressLint("Wakelock")
        protected Boolean doInBackground(String... sUrl) {
            // не даём процессору уснуть во время загрузки
            PowerManager pm = (PowerManager) con.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the transfer; the outer finally
            // releases it on every exit, including early returns and exceptions.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();
            try {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // Any status other than 200, redirects included, fails the task before the
                    // output file is created.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    // getContentLength gives -1 when the server sends no length; then no progress
                    // is ever published.
                    int fileLength = connection.getContentLength();
                    // ввод загружаемого файла
                    input = connection.getInputStream();
                    // файлы загружаемой версии приложения
                    output = new FileOutputStream(app);
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Copies in 4096-byte chunks; total is a long so total * 100 cannot overflow
                    // for large files. Example: 1,048,576 of 4,194,304 bytes gives 25 percent.
                    while ((count = input.read(data)) != -1) {
                        // Checked after a chunk is read but before it is written, so a cancelled
                        // download leaves a partial file, which the confirmation handler deletes.
                        if (isCancelled()) {
                            return false;
                        }
                        total += count;
                        // публикация
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    // Close failures are ignored so that the disconnect below still runs.
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Reached only when the loop hit end of stream with no cancellation and no
                // exception.
                return true;
            } finally {
                wl.release();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean isOk) {
            try {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            if (isOk) {
                File sd = Environment.getExternalStorageDirectory();
                Toast.show(con, "Файл скачан успешно.", Toast.OK);
                if (needAutoUpdater) {
                    // Passes the full path of the downloaded file; installAPK checks that it
                    // exists before handing off to the updater.
                    installAPK(sd.getPath() + path + "/" + file, con);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(sd.getPath() + path + "/" + file)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    con.startActivityForResult(intent, 1);
                }
            } else {
                Toast.show(con, "Ошибка при загрузке файла!", Toast.ERROR);
                try {
                    File pathF = new File(Environment.getExternalStorageDirectory().getPath() + path + "/" + file);
                    pathF.delete();
                } catch (Exception e) {
                }
            }
        }
    }
}
