package com.melnelio;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.melnelio.ui_activity.FeedbackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;


import static com.melnelio.BalanceActivityTest.text;
import static org.junit.Assert.assertEquals;

public class FeedbackActivityTest extends ScreenTestBase {

    /** The driver writes to support from menu -4; support's answer comes with the next poll and joins the chat. */
    @Test
    public void driverWritesToSupportAndTheAnswerArrives() throws Exception {
        FeedbackActivity chat = open(loginWithService(), -4, FeedbackActivity.class);
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        assertEquals(0, list.getAdapter().getItemCount());

        ((EditText) chat.findViewById(R.id.editText)).setText("Не приходят заказы");
        click(chat, R.id.sendMess);
        waitFor("sent", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("", text(chat.findViewById(R.id.editText)));
        JsonArray received = server.driverState(PHONE).getAsJsonArray("feedback");
        assertEquals("Не приходят заказы", received.get(received.size() - 1).getAsJsonObject().get("text").getAsString());

        admin("do", "message", "tp", "5", "text", "Проверьте радиус поиска");
        waitFor("answer", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, list.getAdapter().getItemViewType(1));
        assertEquals("Проверьте радиус поиска", text(row(list, 1).findViewById(R.id.text)));
    }

    @Test
    public void emptyMessageIsNotSent() {
        FeedbackActivity chat = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(chat, R.id.sendMess);
        assertEquals("Введите сообщение", lastToast());
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
