package com.melnelio;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.melnelio.ui_activity.AutoInspectionActivity;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_dialog.SetTimeAutoInspectionDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.melnelio.BalanceActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoInspectionActivityTest extends ScreenTestBase {

    private static final String NO_FACE = "Не удалось распознать лицо на фотографии. Попробуйте переснять фото!";

    /**
     * Robolectric has no media provider. An app with target below 30 that hands a file Uri to the
     * camera gets it scanned by the media provider first (Intent.prepareToLeaveProcess), and the
     * camera gets the content Uri it answers; this one keeps the file behind each such Uri.
     */
    public static class MediaProvider extends ContentProvider {
        static final Map<Uri, File> files = new HashMap<>();

        @Override public Bundle call(String method, String path, Bundle extras) {
            Uri uri = Uri.parse("content://media/external/file/" + (files.size() + 1));
            files.put(uri, new File(path));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void mediaProvider() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void driverPhotographsEverySlotAndSendsThem() throws Exception {
        AutoInspectionActivity inspection = openInspection();
        RecyclerView slots = inspection.findViewById(R.id.recyclerView);
        assertEquals("Автомобиль спереди", text(row(slots, 0).findViewById(R.id.takePhotoMess)));
        waitFor("stub images", () -> ((ImageView) row(slots, 3).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

        for (int pos = 0; pos < 3; pos++) assertTrue(photograph(inspection, pos));
        Bitmap photo = ((BitmapDrawable) ((ImageView) row(slots, 0).findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals("920x690", photo.getWidth() + "x" + photo.getHeight());   // from 1280x960
        while (!photograph(inspection, 3)) dialog().dismiss();   // the selfie: see the rules test
        click(inspection, R.id.send);
        waitFor("sent", () -> "Фотографии отправлены".equals(dialogText(R.id.message)));
        dialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(inspection.isFinishing());

        JsonObject driver = server.driverState(PHONE);
        assertEquals(1, driver.getAsJsonArray("inspections").size());
        assertEquals(0, driver.getAsJsonArray("inspections").get(0).getAsJsonObject().get("by_driver").getAsInt());
        assertTrue(!driver.get("inspectionNeeded").getAsBoolean());
    }

    /**
     * Nothing is sent before every slot has its photo. No face is found on these test pictures
     * (Robolectric has no face detector), so the selfie is refused while attempts remain: three
     * times, then the fourth is taken as it is.
     */
    @Test
    public void allSlotsAreNeededAndTheSelfieIsRetakenUntilTheAttemptsRunOut() throws Exception {
        AutoInspectionActivity inspection = openInspection();
        int sent = server.driverState(PHONE).getAsJsonArray("inspections").size();
        click(inspection, R.id.send);
        assertEquals("Нужно сделать все фотографии!", lastToast());

        for (int attempt = 1; attempt <= 3; attempt++) {
            assertTrue(!photograph(inspection, 3));
            assertEquals(NO_FACE, dialogText(R.id.message));
            dialog().dismiss();
        }
        assertTrue(photograph(inspection, 3));
        click(inspection, R.id.send);
        assertEquals("Нужно сделать все фотографии!", lastToast());
        assertEquals(sent, server.driverState(PHONE).getAsJsonArray("inspections").size());
    }

    /** A slot tapped while the previous photo is still being processed: each photo lands in its own slot. */
    @Test
    public void aPhotoTakenWhileThePreviousIsProcessedKeepsBothSlots() throws Exception {
        AutoInspectionActivity inspection = openInspection();
        RecyclerView slots = inspection.findViewById(R.id.recyclerView);
        shoot(inspection, 0);
        assertTrue(photograph(inspection, 1));
        waitFor("photo 0", () -> row(slots, 0).findViewById(R.id.takePhotoMess).getVisibility() == View.GONE);
    }

    /** The inspection screen's menu opens the time window: shown as kept, a short one refused, saved, then not changed again so soon. */
    @Test
    public void inspectionTimeWindowIsKeptByTheServer() throws Exception {
        AutoInspectionActivity inspection = openInspection();
        SetTimeAutoInspectionDialog window = openTimeWindow(inspection);
        assertEquals("09:00-18:00", text(window.findViewById(R.id.timeFrom)) + "-" + text(window.findViewById(R.id.timeTo)));
        pickTime(window, R.id.timeFrom, 10);
        pickTime(window, R.id.timeTo, 12);
        click(window, R.id.save);
        waitFor("too short", () -> toasted("Интрервал времени должен быть не менее 4 ч."));
        pickTime(window, R.id.timeTo, 20);
        click(window, R.id.save);
        waitFor("saved", () -> toasted("Сохранено") && window.isFinishing());
        assertEquals(1000, server.driverState(PHONE).get("inspectionFrom").getAsInt());
        assertEquals(2000, server.driverState(PHONE).get("inspectionTo").getAsInt());

        SetTimeAutoInspectionDialog again = openTimeWindow(inspection);
        click(again, R.id.save);
        waitFor("too often", () -> toasted("Время разрешено менять не чаще чем раз в 3 дня"));
    }

    private static SetTimeAutoInspectionDialog openTimeWindow(AutoInspectionActivity inspection) {
        shadowOf(inspection).clickMenuItem(R.id.action_inspection_time);
        SetTimeAutoInspectionDialog window = Robolectric.buildActivity(SetTimeAutoInspectionDialog.class, started(SetTimeAutoInspectionDialog.class)).setup().get();
        waitFor("kept window", () -> window.findViewById(R.id.save).getVisibility() == View.VISIBLE);
        return window;
    }

    private static void pickTime(SetTimeAutoInspectionDialog window, int id, int hour) {
        click(window, id);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The server asks for an inspection; its badge on the main screen opens the photo screen, which loads the template. */
    private AutoInspectionActivity openInspection() throws Exception {
        MainActivity main = loginWithService();
        admin("do", "inspection", "value", "1");
        View badge = main.findViewById(R.id.needInspectionBtn);
        waitFor("inspection badge", () -> badge.getVisibility() == View.VISIBLE);
        badge.performClick();
        AutoInspectionActivity inspection = Robolectric.buildActivity(AutoInspectionActivity.class, started(AutoInspectionActivity.class)).setup().get();
        RecyclerView slots = inspection.findViewById(R.id.recyclerView);
        waitFor("template", () -> slots.getAdapter().getItemCount() == 4);
        return inspection;
    }

    /** Takes the slot's photo and waits until the slot shows it (true) or a dialog refuses it (false). */
    private static boolean photograph(AutoInspectionActivity inspection, int pos) {
        RecyclerView slots = inspection.findViewById(R.id.recyclerView);
        Dialog before = dialog();
        shoot(inspection, pos);
        waitFor("photo " + pos, () -> row(slots, pos).findViewById(R.id.takePhotoMess).getVisibility() == View.GONE
                || dialog() != before && dialog().isShowing());
        return row(slots, pos).findViewById(R.id.takePhotoMess).getVisibility() == View.GONE;
    }

    /** Taps the slot and answers the camera intent with a picture written where it asks. */
    private static void shoot(AutoInspectionActivity inspection, int pos) {
        RecyclerView slots = inspection.findViewById(R.id.recyclerView);
        row(slots, pos).performClick();
        Intent camera = shadowOf(inspection).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try {
            BufferedImage img = new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.ORANGE);
            g.fillRect(0, 0, 1280, 960);
            ImageIO.write(img, "jpg", MediaProvider.files.get((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(inspection).receiveResult(camera, Activity.RESULT_OK, null);
    }
}
