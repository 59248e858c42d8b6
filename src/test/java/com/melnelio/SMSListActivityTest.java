package com.melnelio;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelio.db.DBUtils;
import com.melnelio.ui_activity.ImageViewerActivity;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.SMSListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages (menu 3): the messages the app stored, as the poll stores them (DBUtils.insertSms). */
public class SMSListActivityTest extends ScreenTestBase {

    private static final String SENDER = "+70000000101";

    private static void store(int id, String msg) {
        DBUtils.insertSms(RuntimeEnvironment.getApplication(), "" + id, msg, "2024-05-01 10:0" + id, SENDER);
    }

    /** Plain text, SOS, SOS over and inspection messages each get their own row kind; order messages stay out. */
    @Test
    public void messagesShowByType() {
        MainActivity main = login().get();
        store(1, "Добро пожаловать");
        store(2, "{\"tp\":1,\"text\":\"SOS: водитель 102\",\"x_in\":\"59.93\",\"y_in\":\"30.31\"}");
        store(3, "{\"tp\":2,\"text\":\"Помощь оказана\"}");
        store(4, "{\"tp\":3,\"id_ord\":\"5001\",\"text\":\"Заказ\"}");
        store(5, "{\"tp\":4,\"text\":\"Пройдите осмотр\",\"d\":\"2024-05-01\"}");
        RecyclerView list = open(main, 3, SMSListActivity.class).findViewById(R.id.recyclerView);

        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Пройдите осмотр", ((TextView) row(list, 0).findViewById(R.id.text)).getText().toString());
        assertEquals("Помощь оказана", ((TextView) row(list, 1).findViewById(R.id.sosText)).getText().toString());
        assertEquals("SOS: водитель 102", ((TextView) row(list, 2).findViewById(R.id.sosText)).getText().toString());
        assertEquals("Добро пожаловать", ((TextView) row(list, 3).findViewById(R.id.sms_text)).getText().toString());
        assertEquals(4, list.getAdapter().getItemViewType(0));
        assertEquals(2, list.getAdapter().getItemViewType(1));
    }

    /** An SOS row offers a route (refused without the car's position) or a call to the sender; inspection waits for its status. */
    @Test
    public void tapRoutesOrCalls() {
        MainActivity main = login().get();
        store(1, "{\"tp\":4,\"text\":\"Пройдите осмотр\"}");
        store(2, "{\"tp\":1,\"text\":\"SOS\",\"x_in\":\"59.93\",\"y_in\":\"30.31\"}");
        SMSListActivity screen = open(main, 3, SMSListActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        row(list, 0).performClick();
        choose(1);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + SENDER, call.getDataString());

        row(list, 0).performClick();
        choose(0);
        assertEquals("Не определена координата авто!", dialogText(R.id.message));

        row(list, 1).performClick();
        assertEquals("В данный момент осмотр авто не требуется!", lastToast());
    }

    /** A photo opens full size, loaded from the server. */
    @Test
    public void photoOpensFullSize() {
        MainActivity main = login().get();
        String url = "http://127.0.0.1:" + server.port() + "/api/api_images_taxi_spb.php?img=parking";
        store(1, "{\"tp\":0,\"text\":\"Фото стоянки\",\"img1\":\"" + url + "\"}");
        SMSListActivity screen = open(main, 3, SMSListActivity.class);

        row(screen.findViewById(R.id.recyclerView), 0).findViewById(R.id.sms_img1).performClick();
        Intent viewer = nextStarted(screen, ImageViewerActivity.class);
        assertEquals(url + "&w=640&h=0", viewer.getStringExtra(ImageViewerActivity.EXTRA_IMG_URL));
        ImageView image = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get().findViewById(R.id.image);
        waitFor("photo", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 640);
    }

    /** The owner phone clears all messages, order messages too. */
    @Test
    public void clearAll() {
        MainActivity main = login().get();
        store(1, "Сообщение");
        store(2, "{\"tp\":3,\"id_ord\":\"5001\"}");
        SMSListActivity screen = open(main, 3, SMSListActivity.class);

        shadowOf(screen).clickMenuItem(R.id.action_clean);
        dialogClick(R.id.positiveButton);
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(DBUtils.getSMS(screen, true).isEmpty());
        assertTrue(DBUtils.getSMS(screen, false).isEmpty());
    }
}
