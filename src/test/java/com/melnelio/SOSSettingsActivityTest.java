package com.melnelio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelio.bt.BT;
import com.melnelio.db.Settings;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.FindBTDeviceActivity;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.SOSSettingsActivity;
import com.melnelio.ui_activity.info.SOSDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SOS button is a Bluetooth device (HC-06, serial port profile) that cannot be had here: it runs
 * on Robolectric's Bluetooth shadows, a bonded device on the default adapter and the socket the app
 * opens to it, whose input stream the test feeds with the button's lines.
 */
public class SOSSettingsActivityTest extends ScreenTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";

    static SOSSettingsActivity openSOS(String phone) {
        return openSOS(Robolectric.buildActivity(MainActivity.class, nextStarted(enter(phone).get(), MainActivity.class)).setup().get());
    }

    static SOSSettingsActivity openSOS(MainActivity main) {
        return open(main, -6, SOSSettingsActivity.class);
    }

    /** Creates the base service that the main screen started, as the system would. */
    static ServiceController<ServiceBase> startBaseService() {
        Intent intent;
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!ServiceBase.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(ServiceBase.class, intent).create().startCommand(0, 1);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pollingIsSwitchedOnAndOffAndTheFirstVisitShowsTheDetails() {
        ServiceBase.SOSState.setStatus(0);
        SOSSettingsActivity sos = openSOS(PHONE);
        nextStarted(sos, SOSDetailsActivity.class);
        assertEquals(3, ServiceBase.SOSState.getStatus());

        click(sos, R.id.enableBtn);
        assertTrue(Settings.getBoolean("SOS_BTN_ENABLED", false));
        assertEquals("Опрос портативной кнопки Включен", text(sos, R.id.enableBtnTitle));
        assertEquals(View.VISIBLE, sos.findViewById(R.id.content).getVisibility());
        assertEquals("НЕ НАСТРОЕНА", text(sos, R.id.deviceSmallTextStatus));

        Settings.setSetting("SOS_BTN_ADR", ADDRESS);
        click(sos, R.id.enableBtn);
        assertFalse(Settings.getBoolean("SOS_BTN_ENABLED", true));
        assertEquals("", Settings.getString("SOS_BTN_ADR", null));
        assertEquals(View.GONE, sos.findViewById(R.id.content).getVisibility());

        click(sos, R.id.enableBtn);
        sos.onBackPressed();
        assertEquals("ОТКЛЮЧИТЕ КНОПКУ", dialogText(R.id.title));
        assertFalse(sos.isFinishing());
        dialogClick(R.id.positiveButton);
        assertTrue(sos.isFinishing());
        assertEquals(0, ServiceBase.SOSState.getStatus());
    }

    /** Without Bluetooth the search screen says so and closes. */
    @Test
    public void searchWithoutBluetoothCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        FindBTDeviceActivity find = Robolectric.buildActivity(FindBTDeviceActivity.class).setup().get();
        assertTrue(find.isFinishing());
        assertEquals("Блютуз не доступен", lastToast());
    }

    /** A fleet phone (IS_OUR_PHONE not "0") asks no security state, so no progress is shown. */
    @Test
    public void fleetPhoneShowsNoProgress() {
        Settings.setSetting("IS_OUR_PHONE", "1");
        SOSSettingsActivity sos = openSOS(PHONE);
        assertEquals(View.GONE, sos.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void buttonIsFoundPairedAndShowsItsBatteryLive() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice button = adapter.getRemoteDevice(ADDRESS);
        shadowOf(button).setName("HC-06");
        shadowOf(button).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(button));
        BluetoothSocket socket = button.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        shadowSocket.blockConnect();
        Settings.setSetting("INFO_SOS_BUTTON_ACTV_SHOWED", true);

        MainActivity main = login().get();
        service = startBaseService();   // destroyed after the test, as each started service is
        SOSSettingsActivity sos = openSOS(main);
        click(sos, R.id.enableBtn);
        click(sos, R.id.btn);
        dialogClick(R.id.positiveButton);
        Intent findIntent = nextStarted(sos, FindBTDeviceActivity.class);
        FindBTDeviceActivity find = Robolectric.buildActivity(FindBTDeviceActivity.class, findIntent).setup().get();
        ListView devices = find.findViewById(R.id.devices);
        waitFor("bonded devices", () -> devices.getCount() == 1);

        BluetoothDevice phone = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(phone).setName("Phone");
        find.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        find.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor("discovery", () -> devices.getCount() == 2 && find.findViewById(R.id.scan).getVisibility() == View.VISIBLE);
        click(find, R.id.scan);   // a second scan lists the device found by the first one again
        waitFor("second scan", () -> find.findViewById(R.id.scan).getVisibility() == View.GONE);
        find.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        waitFor("found again", () -> devices.getCount() == 2);

        shadowOf(devices).performItemClick(0);
        shadowSocket.unblockConnect();
        waitFor("connected", find::isFinishing);
        Intent result = shadowOf(find).getResultIntent();
        assertEquals(ADDRESS, result.getStringExtra(FindBTDeviceActivity.EXTRA_ADDRESS));
        assertEquals("HC-06", result.getStringExtra(FindBTDeviceActivity.EXTRA_NAME));

        shadowOf(sos).receiveResult(findIntent, Activity.RESULT_OK, result);
        assertEquals(ADDRESS, Settings.getString("SOS_BTN_ADR", ""));
        assertEquals("Успешно", dialogText(R.id.title));
        assertEquals("ВЫКЛЮЧЕНА", text(sos, R.id.deviceSmallTextStatus));

        OutputStream line = shadowSocket.getInputStreamFeeder();
        line.write("*0x01*3.75*\n".getBytes(StandardCharsets.UTF_8));
        line.flush();
        waitFor("battery", () -> "75%".equals(text(sos, R.id.deviceBatteryPercent)));
        assertEquals("ВКЛЮЧЕНА", text(sos, R.id.deviceSmallTextStatus));
        assertEquals(3, ServiceBase.SOSState.getStatus());

        line.close();
    }

    @Test
    public void buttonLinesGiveCommandDataAndBatteryLevel() {
        BT bt = BT.newInstance();
        Map<Integer, String> mess = bt.parseMess("*0x01*3.42*");
        assertEquals("0x01", mess.get(BT.MESS_COMMAND));
        assertEquals("3.42", mess.get(BT.MESS_DATA));
        assertEquals(42, bt.getDeviceBattery());
        bt.parseMess("*0x01*4.20*");
        assertEquals(100, bt.getDeviceBattery());
        bt.parseMess("*0x01*2.90*");
        assertEquals(0, bt.getDeviceBattery());
        assertEquals("0x02", bt.parseMess("*0x02*7.00*").get(BT.MESS_COMMAND));
        assertEquals(0, bt.getDeviceBattery());
        assertNull(bt.parseMess("*"));
    }

    @Test
    public void detailsPageSendsAMessage() {
        SOSSettingsActivity sos = openSOS(PHONE);
        SOSDetailsActivity details = Robolectric.buildActivity(SOSDetailsActivity.class, nextStarted(sos, SOSDetailsActivity.class)).setup().get();
        ((TextView) details.findViewById(R.id.comment)).setText("Кнопка не включается");
        click(details, R.id.sendMess);
        waitFor("sent", () -> toasted("Сообщение отправлено!"));
        assertTrue(details.isFinishing());
        assertEquals("Кнопка не включается", server.driverState(PHONE).getAsJsonArray("feedback").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void securitySubscriptionIsPaidFromTheBalanceAndAutopayTurnedOff() {
        int balance = server.driverState(PHONE).get("balance").getAsInt();
        Settings.setSetting("INFO_SOS_BUTTON_ACTV_SHOWED", true);
        SOSSettingsActivity sos = openSOS(PHONE);
        assertEquals(View.VISIBLE, sos.findViewById(R.id.security).getVisibility());
        waitFor("state", () -> sos.findViewById(R.id.enableSecurity).isEnabled());
        assertEquals("Нажмите, чтобы включить", text(sos, R.id.enableSecuritySubtitle));

        click(sos, R.id.enableSecurity);
        dialogClick(R.id.positiveButton);
        waitFor("subscribed", () -> text(sos, R.id.enableSecuritySubtitle).startsWith("Действительна до "));
        assertTrue(((CheckBox) sos.findViewById(R.id.enableSecurityAutopayCheck)).isChecked());
        assertEquals(balance - 249, server.driverState(PHONE).get("balance").getAsInt());

        click(sos, R.id.enableSecurityAutopay);
        dialogClick(R.id.positiveButton);
        waitFor("autopay off", () -> !((CheckBox) sos.findViewById(R.id.enableSecurityAutopayCheck)).isChecked());
        assertFalse(server.driverState(PHONE).get("sosAutoPay").getAsBoolean());
    }

    @Test
    public void subscriptionIsRefusedWhenTheBalanceIsShort() {
        Settings.setSetting("INFO_SOS_BUTTON_ACTV_SHOWED", true);
        SOSSettingsActivity sos = openSOS("79990000002");
        waitFor("state", () -> sos.findViewById(R.id.enableSecurity).isEnabled());
        click(sos, R.id.enableSecurity);
        dialogClick(R.id.positiveButton);
        waitFor("refusal", () -> {
            return dialog().isShowing() && "Не достаточно средств!".equals(dialogText(R.id.title));
        });
        assertFalse(server.driverState("79990000002").get("sosSubscribed").getAsBoolean());
        assertEquals("Нажмите, чтобы включить", text(sos, R.id.enableSecuritySubtitle));
    }
}
