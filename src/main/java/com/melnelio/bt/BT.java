/*
 * Keeps one connection to a paired Bluetooth button over RFCOMM and turns its traffic into an Rx
 * stream of HC06Model events. The single shared BT object holds the device, socket and reader,
 * while a Client thread connects, reads lines until failure and retries. Replacing or stopping a
 * client closes the shared streams and swaps the client field, which the old thread checks before
 * retrying. Incoming lines and status codes go out through the PublishSubject, and parseMess
 * splits a framed line into command and data. Outgoing commands are posted to a main-looper
 * handler that writes them.
 */
package com.melnelio.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melnelio.db.Settings;
import com.melnelio.model.HC06Model;
import com.melnelio.utils.MTextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.UUID;

import rx.subjects.PublishSubject;

public class BT {
    public static final String STATUS_NOT_CONNECTED = "0";
    public static final String STATUS_CONNECTED = "1";
    public static final String STATUS_CONNECTING = "2";
    public static final String STATUS_BLUETOOTH_DISABLED = "3";
    public static final String STATUS_BLUETOOTH_NOT_AVAILABLE = "4";

    public static final int TYPE_MESS = 0;
    public static final int TYPE_STATUS_CHANGED = 1;

    public static final int MESS_COMMAND = 0;
    public static final int MESS_DATA = 1;

    /**
     * Standard Serial Port Profile UUID used to open the RFCOMM socket.
     */
    private static final String UUID_SERIAL_PORT_PROFILE = "00001101-0000-1000-8000-00805F9B34FB";
    private BluetoothSocket mSocket = null;
    private BufferedReader mBufferedReader = null;
    public BluetoothDevice bluetoothDevice;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Battery charge as a percent from 0 to 100, changed only by parseMess when a 0x01 line
     * carries a voltage.
     */
    private int deviceBattery = 0;
    private static BT instance;
    private boolean isDebugMode = false;

    /**
     * Volatile because the client thread reads it to decide whether it is still current, while
     * other threads replace or clear it.
     */
    private volatile Client client;
    private PublishSubject<HC06Model> publishSubject;

    private BT() {
        publishSubject = PublishSubject.create();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BT newInstance() {
        if (instance == null) {
            instance = new BT();
        }
        return instance;
    }

    public PublishSubject<HC06Model> getPublishSubject() {
        return publishSubject;
    }

    public int getDeviceBattery() {
        return deviceBattery;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void setIsDebugMode(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
    }

    public void start() {
        // With no chosen device, falls back to the address saved under SOS_BTN_ADR; if none is
        // saved, nothing starts.
        if(bluetoothDevice == null && !MTextUtils.isEmpty(Settings.getString("SOS_BTN_ADR", null))) {
            bluetoothDevice = mBluetoothAdapter.getRemoteDevice(Settings.getString("SOS_BTN_ADR", null));
        }

        if(bluetoothDevice != null) {
            // Closes the old client's streams before starting a new one; the old thread then finds
            // it is no longer the current client and does not retry.
            if(client != null) {
                client.closeAll();
                client = null;
            }
            client = new Client();
            client.start();
        }
    }

    public void stop() {
        if(client != null) {
            client.closeAll();
            client = null;
            // The device is cleared only when a client existed, so a later start reloads the saved
            // address.
            bluetoothDevice = null;
        }
    }

    public void openNewDeviceConnection(String deviceAdr) {
        try {
            // getRemoteDevice throws on a malformed address; the exception is swallowed and the
            // previous device stays in place.
            bluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAdr);
            start();
        } catch (Exception e) {}
    }

    private void publish(int type, String mess) {
        try {
            publishSubject.onNext(new HC06Model(type, mess));
        } catch (Exception e) {}
    }

    public void sendSOSEnabledMessToButton() {
        if(client != null) {
            // Frames the command between asterisks, giving *0x01*. The write happens later on the
            // main looper, and nothing is sent before a connection has created the handler.
            String command = "0x01";
            client.sendMess("*" + command + "*");
        }
    }

    public HashMap<Integer, String> parseMess(String mess) {
        HashMap<Integer, String> o = null;

        try {
            // Drops the first and last framing characters, then takes a four-character command and
            // the data after the separator at index 4. For *0x01*3.5* this gives command 0x01 and
            // data 3.5. A line too short for these substrings lands in the outer catch and yields
            // null.
            mess = mess.substring(1, mess.length() - 1);
            final String command = mess.substring(0, 4);
            final String data = mess.substring(5);

            if(command.equals("0x01")) {
                try {
                    // battery voltage between 3.0 V and 4.0 V mapped to 0..100 percent
                    float maxVolt = 4.0f;
                    float minVolt = 3.0f;

                    float volt = Float.parseFloat(data);
                    float def = (maxVolt - minVolt);
                    volt -= minVolt;

                    // With data 3.5: (3.5 - 3.0) / 1.0 * 100 = 50. A reading of 4.2 gives about
                    // 120 and is clamped to 100, and 2.8 gives -20 and becomes 0. Unparsable data
                    // leaves the old value.
                    deviceBattery = (int) (volt / def * 100);
                    if (deviceBattery > 100) deviceBattery = 100;
                    if (deviceBattery < 0) deviceBattery = 0;
                } catch (Exception e) {}
            }

            // The map is returned for any command, not only 0x01.
            o = new HashMap<Integer, String>() {{
                put(MESS_COMMAND, command);
                put(MESS_DATA, data);
            }};
        } catch (Exception e) {}

        return o;
    }

    class Client extends Thread {
        private boolean connecting = false;
        private boolean retry = false;
        InputStream inStream = null;
        InputStreamReader inReader = null;
        OutputStream outStream = null;
        OutputStreamWriter outWriter = null;
        Handler sendMessHandler;

        @Override
        public void run() {
            // Keeps reconnecting while a failed attempt asked for a retry and this thread is still
            // the current client. A connect that returns without setting retry ends the thread.
            do {
                retry = false;
                connect();
            } while (retry && client == this);
        }

        public void startReading() {
            // The loop ends when closeAll clears the shared reader. Closing the socket also makes
            // a blocked readLine throw, which takes the catch path.
            while(mBufferedReader != null) {
                try {
                    String mess = mBufferedReader.readLine();

                    if(mess != null) {
                        publish(TYPE_MESS, mess);
                    }
                } catch (Exception e) {
                    publish(TYPE_STATUS_CHANGED, STATUS_NOT_CONNECTED);
                    Log.e("BT", "Could not connect to device", e);
                    connecting = false;
                    reconnect();
                    break;
                }
            }
        }

        /**
         * Closes the reader before the streams and the socket, and nulls each field so the reading
         * loop stops and send skips the writer.
         */
        public void closeAll() {
            close(mBufferedReader);
            mBufferedReader = null;

            close(inReader);
            inReader = null;

            close(outWriter);
            outWriter = null;

            close(inStream);
            inStream = null;

            close(outStream);
            outStream = null;

            close(mSocket);
            mSocket = null;
        }

        private void close(Closeable aConnectedObject) {
            if(aConnectedObject == null) return;

            try {
                aConnectedObject.close();
            } catch (IOException e1) {}
        }

        private void reconnect() {
            if (client != this) return; // replaced or stopped: the shared fields belong to the new client
            Log.e("BT", "Reconnect sleep 5 sec");
            try {
                closeAll();
                // The five-second pause spaces out connection attempts before the run loop tries
                // again.
                Thread.sleep(5000);
                retry = true;
            } catch (Exception e) {}
        }

        private void connect() {
            if(connecting) return;

            // When the feature is switched off in Settings, connect returns without a retry, so
            // the thread ends.
            if(!Settings.getBoolean("SOS_BTN_ENABLED", false)) return;

            if(bluetoothDevice == null) return;

            if(mBluetoothAdapter == null) {
                publish(TYPE_STATUS_CHANGED, STATUS_BLUETOOTH_NOT_AVAILABLE);
            } else if(mBluetoothAdapter.isEnabled()){
                Log.e("BT", "Connect to "+bluetoothDevice.getName()+" "+bluetoothDevice.getAddress());
                publish(TYPE_STATUS_CHANGED, STATUS_CONNECTING);

                try {
                    connecting = true;

                    mSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(UUID_SERIAL_PORT_PROFILE));
                    // Blocks until the connection is made or fails; a failure goes to the catch
                    // below, which schedules a retry.
                    mSocket.connect();

                    inStream = mSocket.getInputStream();
                    outStream = mSocket.getOutputStream();

                    inReader = new InputStreamReader(inStream, "UTF-8");
                    outWriter = new OutputStreamWriter(outStream, "UTF-8");

                    // Sends are queued on the main thread's looper, so writes run there in the
                    // order sendMess was called, not on this reading thread.
                    sendMessHandler = new Handler(Looper.getMainLooper(), msg -> {
                        send((String)msg.obj);
                        return false;
                    });

                    mBufferedReader = new BufferedReader(inReader);

                    publish(TYPE_STATUS_CHANGED, STATUS_CONNECTED);
                    Log.e("BT", "Connected. Send callback");

                    startReading();
                } catch (Exception e){
                    e.printStackTrace();
                    mBufferedReader = null;
                    publish(TYPE_STATUS_CHANGED, STATUS_NOT_CONNECTED);
                    Log.e("BT", "Disconnect");
                    connecting = false;
                    reconnect();
                }
            } else {
                publish(TYPE_STATUS_CHANGED, STATUS_BLUETOOTH_DISABLED);

                // Asks the adapter to turn on, waits two seconds and sets retry, so the next pass
                // checks again whether Bluetooth is enabled.
                mBluetoothAdapter.enable();

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retry = true;
            }
        }

        public void sendMess(String mess) {
            if(sendMessHandler != null && mess != null) {
                sendMessHandler.sendMessage(sendMessHandler.obtainMessage(0, mess));
            }
        }

        private void send(String mess) {
            if(outWriter != null && mess != null) {
                try {
                    outWriter.write(mess);

                    outWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
