package com.melnelio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melnelio.constants.Constants;
import com.melnelio.crypter.Keyger;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Sender;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.MainActivity;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EnterActivityTest extends AppTestBase {

    @Test
    public void knownDriverLogsInAndOpensMainScreen() {
        EnterActivity activity = enter(PHONE).get();
        nextStarted(activity, MainActivity.class);
        assertEquals("101", Settings.getString("driverId", ""));
        assertTrue(Settings.getString("DSW", "").contains("127.0.0.1:" + server.port()));
        assertTrue(toasted("Вход выполнен"));
    }

    /** A text login is saved URL-encoded; the next start shows it as typed and saves it encoded once. */
    @Test
    public void textLoginKeepsItsFormAcrossStarts() {
        Settings.setSetting("IS_TEXT_LOGIN", true);
        enter("Иван Петров");
        String saved = Settings.getString("phoneNumber", "");
        EnterActivity again = Robolectric.buildActivity(EnterActivity.class).setup().get();
        assertEquals("Иван Петров", ((EditText) again.findViewById(R.id.editText1)).getText().toString());
        assertEquals(saved, Settings.getString("phoneNumber", ""));
    }

    @Test
    public void unknownNumberIsRefusedByTheServer() {
        EnterActivity activity = enter("79990009999").get();
        waitFor("refusal", () -> toasted("Невозможно выполнить вход. Обратитесь в техподдержку."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void malformedNumberIsRefusedBeforeSending() {
        EnterActivity activity = enter("12345678").get();
        waitFor("refusal", () -> toasted("Не правильно введен номер телефона!"));
        assertTrue(activity.findViewById(R.id.enter).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void keyExchangeEndsWithAnAgreedKey() {
        Keyger.clear();
        List<ResponseModel> events = new ArrayList<>();
        Sender.newInstance().getPublishSubject()
                .filter(r -> r.TAG == Constants.Trans.EVENT_KEY_GENERATED)
                .subscribe(events::add);
        enter(PHONE);
        waitFor("key generated", () -> !events.isEmpty());
        assertEquals(ResponseModel.STATUS.OK, events.get(0).status);
        assertFalse(Settings.getString("AES_KEY", "").isEmpty());
        assertTrue(Keyger.getInstance(RuntimeEnvironment.getApplication()).isWithAES());
    }

    /** A server check made offline ends only that check: the next one, online, is answered. */
    @Test
    public void aServerCheckAfterAnOfflineOneIsAnswered() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MServer.newInstance().changeServer(app);
        shadowOf(cm).setActiveNetworkInfo(online);
        List<Integer> checks = new ArrayList<>();
        MServer.newInstance().getPublishSubject().subscribe(checks::add);
        MServer.newInstance().changeServer(app);
        waitFor("server check", () -> !checks.isEmpty());
    }
}
