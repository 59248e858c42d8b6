package com.melnelio;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelio.ui_activity.DynamicInfoActivity;
import com.melnelio.ui_activity.URLViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Info pages: the list of a page (reply 58), an entry's page (reply 59) shown from the server. */
public class DynamicInfoActivityTest extends ScreenTestBase {

    private static ListView list(DynamicInfoActivity screen, int rows) {
        ListView list = screen.findViewById(R.id.listView);
        waitFor("list", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
    }

    /** Opens the tapped entry's page in the viewer and returns the text the server serves there. */
    private static String page(ListView list, int row) throws Exception {
        shadowOf(list).performItemClick(row);
        Intent viewer = started(URLViewerActivity.class);
        WebView web = Robolectric.buildActivity(URLViewerActivity.class, viewer).setup().get().findViewById(R.id.webView1);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + server.port() + "/" + viewer.getStringExtra("url") + "?phone=" + PHONE, url);
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void heatMaps() throws Exception {
        DynamicInfoActivity screen = open(login().get(), 5, DynamicInfoActivity.class);
        assertEquals("Тепловые карты", screen.getTitle().toString());
        ListView list = list(screen, 2);
        assertEquals("Центр", title(list, 0));
        assertTrue(page(list, 1).contains("Аэропорт: очередь 10 машин."));
    }

    @Test
    public void help() throws Exception {
        DynamicInfoActivity screen = open(login().get(), -7, DynamicInfoActivity.class);
        assertEquals("Помощь в использовании", screen.getTitle().toString());
        ListView list = list(screen, 2);
        assertEquals("Таксометр", title(list, 1));
        assertTrue(page(list, 0).contains("Откройте смену"));
    }
}
