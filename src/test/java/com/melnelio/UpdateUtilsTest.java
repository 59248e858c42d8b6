package com.melnelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.melnelio.check.Check;
import com.melnelio.ui_activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app downloads a new version (or a helper app) from the server and hands it on to be installed. */
public class UpdateUtilsTest extends ScreenTestBase {

    private static final String APK = "application/vnd.android.package-archive", UPDATER = "com.example.pult_updater";

    @After
    public void forgetDevice() throws Exception {
        Field imei = Check.class.getDeclaredField("deviceIMEI");
        imei.setAccessible(true);
        imei.set(null, null);
    }

    /**
     * Reply 10 downloads the new version with a progress dialog, then the updater app, which goes to
     * the system installer; once the updater is installed, it gets the new version and the app closes.
     */
    @Test
    public void reply10DownloadsTheNewVersionAndHandsItToTheUpdater() throws Exception {
        freshServer();
        MainActivity main = login().get();
        admin("do", "update", "value", "1");
        menu(main, 2);
        Intent installer = started(Intent.ACTION_VIEW);
        assertEquals(APK, installer.getType());
        assertEquals(download("ACAUpdater.apk").getPath(), installer.getData().getPath());
        assertTrue(Files.readString(download("ACA.apk").toPath()).startsWith("stand-in update 61"));
        assertTrue(progressShown("Ждите..идет закачка..."));

        PackageInfo updater = new PackageInfo();
        updater.packageName = UPDATER;
        updater.applicationInfo = new ApplicationInfo();
        updater.applicationInfo.packageName = UPDATER;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = UPDATER;
        launcher.activityInfo.name = UPDATER + ".Main";
        launcher.activityInfo.applicationInfo = updater.applicationInfo;
        shadowOf(main.getPackageManager()).installPackage(updater);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(UPDATER), launcher);
        shadowOf(main).receiveResult(installer, Activity.RESULT_OK, null);
        Intent handed = started(Intent.ACTION_MAIN);
        assertEquals(UPDATER, handed.getComponent().getPackageName());
        assertEquals("package:com.melnelio", handed.getStringExtra("packageName"));
        assertTrue(main.isFinishing());
    }

    /** The toolbar's TeamViewer item (admin devices) downloads that app and gives it straight to the installer. */
    @Test
    public void toolbarDownloadsTeamViewerForTheInstaller() throws Exception {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000005");
        MainActivity main = login().get();
        shadowOf(main).clickMenuItem(R.id.action_tv2);
        Intent installer = started(Intent.ACTION_VIEW);
        assertEquals(APK, installer.getType());
        assertEquals(download("TV.apk").getPath(), installer.getData().getPath());
        assertTrue(download("TV.apk").length() > 0);
    }

    private static File download(String name) {
        return new File(Environment.getExternalStorageDirectory(), "download/" + name);
    }

    private static boolean progressShown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView mess = d.findViewById(R.id.mess);
            if (mess != null && mess.getText().toString().startsWith(text)) return true;
        }
        return false;
    }
}
