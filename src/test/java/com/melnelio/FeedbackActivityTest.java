package com.melnelio;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.FeedbackActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static com.melnelio.BalanceActivityTest.tapMenu;
import static com.melnelio.BalanceActivityTest.text;
import static org.junit.Assert.assertEquals;

public class FeedbackActivityTest extends AppTestBase {

    private ServiceController<ServiceBase> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** The driver writes to support from menu -4; support's answer comes with the next poll and joins the chat. */
    @Test
    public void driverWritesToSupportAndTheAnswerArrives() {
        MainActivity main = login().get();
        service = Robolectric.buildService(ServiceBase.class).create().startCommand(0, 1);
        tapMenu(main, -4);
        FeedbackActivity chat = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main, FeedbackActivity.class)).setup().get();
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        assertEquals(0, list.getAdapter().getItemCount());

        ((EditText) chat.findViewById(R.id.editText)).setText("Не приходят заказы");
        click(chat, R.id.sendMess);
        waitFor("sent", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("", text(chat.findViewById(R.id.editText)));
        JsonArray received = server.driverState(PHONE).getAsJsonArray("feedback");
        assertEquals("Не приходят заказы", received.get(received.size() - 1).getAsJsonObject().get("text").getAsString());

        Map<String, String> q = new HashMap<>();
        q.put("phone", PHONE);
        q.put("do", "message");
        q.put("tp", "5");
        q.put("text", "Проверьте радиус поиска");
        server.admin(q, null);
        ServiceBase.WorkedData.needUpdateIndeterminately();
        waitFor("answer", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, list.getAdapter().getItemViewType(1));
        list.scrollToPosition(1);
        runFor(100, () -> false);
        assertEquals("Проверьте радиус поиска", text(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text)));
    }

    @Test
    public void emptyMessageIsNotSent() {
        FeedbackActivity chat = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(chat, R.id.sendMess);
        assertEquals("Введите сообщение", lastToast());
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
