/*
 * Queues outgoing requests and delivers them over one long-lived socket, reconnecting when needed.
 * add gets the wire text from TCPUtils, appends it to a shared Vector and calls checkAndReconnect,
 * which starts a ClientThread or interrupts an existing one while not connected. Once connected,
 * ClientThread starts a sender thread that drains the queue from its head and a listener thread
 * that reads lines and passes them to TCPUtils.parseResponse, whose returned status adjusts the
 * TCPConfig counters. A failed write, end of stream or exception ends in disconnect, which closes
 * the streams, reports pending requests as errors and resets TCP_SDC.
 */
package com.melnelio.send_query;

import android.content.Context;

import com.melnelio.application.App;
import com.melnelio.constants.Constants.Trans;
import com.melnelio.crypter.Keyger;
import com.melnelio.ipConfig.CheckServer;
import com.melnelio.ipConfig.MServer;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class TCPSender {

    private static final String LOG = Log.LOG_TCP_SENDER;

    /**
     * Shared between the caller of add and SmallSenderThread; Vector guards each single call, and
     * entries leave only from the head after a write or timeout, or all at once in disconnect.
     */
    private Vector<ReqModel> messagesVector;
    private Keyger keyger;
    private TCPUtils tcpUtils;
    private TCPConfig tcpConfig;
    private ClientThread clientThread; // ПОТОК ПОДКЛЮЧЕНИЯ
    /**
     * Written by the caller's thread, ClientThread and both child threads; it decides whether
     * connect does any work and whether disconnect does anything.
     */
    private State currentState = State.NOT_CONNECTED;

    TCPSender(Context context) {
        keyger = Keyger.getInstance(context);
        tcpUtils = new TCPUtils(keyger);
        tcpConfig = new TCPConfig();
        messagesVector = new Vector<>();
    }

    /**
     * While key generation runs (isBlockSend) the request is dropped rather than queued, yet
     * checkAndReconnect still runs, so the attempt counter still grows.
     */
    void add(String req, Trans trans) {
        if (messagesVector == null) messagesVector = new Vector<>();
        if (!isBlockSend())
            messagesVector.add(new ReqModel(tcpUtils.createRequest(req, trans), trans));
        else Log.i(LOG, "Not Send {return}");
        checkAndReconnect();
    }

    /**
     * Each add counts as one unanswered attempt; ListenerThread resets the count through
     * CLEAR_NUM_SEND_ATTEMPT. Example: after three adds with no reply the counter is 3, so the
     * fourth add probes the server, sets the counter to 0 and then increments it to 1.
     */
    private void checkAndReconnect() {
        if (tcpConfig.getNUM_ATTEMPT_SEND_REQUEST() >= 3) {
            Log.i(LOG, "NUM_ATTEMPT_SEND_REQUEST >= 3");
            // The callback runs whatever the status is: RESPOND only logs, and in every case the
            // skip count returns to 10 and the connection is dropped.
            CheckServer.sendRequestToCurrentServer(App.getInstance().getContext(), (status, response) -> {
                if (status == CheckServer.STATUS.RESPOND) {
                    Log.i(LOG, "Server RESPOND");
                }
                tcpConfig.setCOUNT_SKIP_SENDS(10);
                tcpConfig.updateTCPStatusBar(10);
                disconnect();
            });
            tcpConfig.setNUM_ATTEMPT_SEND_REQUEST(0);
        }
        tcpConfig.incNUM_ATTEMPT_SEND_REQUEST();
        // disconnect sets clientThread back to null, so the next add after a drop builds and
        // starts a fresh thread.
        if (clientThread == null) {
            clientThread = new ClientThread();
            clientThread.start();
        } else if (currentState == State.NOT_CONNECTED) {
            clientThread.interrupt();
        }
    }

    private void disconnect() {
        if (clientThread != null) clientThread.disconnect();
    }

    private boolean isBlockSend() {
        return keyger.isGenerateKeyRunning();
    }

    TCPConfig getConfig() {
        return tcpConfig;
    }

    /**
     * Keeps the finished wire text together with its Trans so disconnect can report a failure per
     * transaction.
     */
    private class ReqModel {
        Trans trans;
        String req;
        long sendTime;

        ReqModel(String req, Trans trans) {
            this.trans = trans;
            this.req = req;
            this.sendTime = System.currentTimeMillis();
        }

        /**
         * sendTime is taken when the request is queued, so this measures time spent waiting, not
         * time since the write. Example: queued at 0 ms and still at the head at 5001 ms, it is
         * dropped unsent.
         */
        boolean isTimeout() {
            return System.currentTimeMillis() - sendTime > 5000L;
        }
    }

    public class TCPConfig {

        private int NUM_ATTEMPT_SEND_REQUEST = 0; // количество запросов без ответа
        /**
         * IS_USE_TCP() reports true only once this reaches 0. Each decSkipSends lowers it by one,
         * stopping at 0. disconnect, a queue timeout and the probe callback set it back to 10, and
         * MAX_CONNECTIONS sets it to 30.
         */
        private int COUNT_SKIP_SENDS = 10; // сколько отправок пропустить до использования TCP

        private boolean IS_USE_TCP = false; // включено ли использование
        private int NUM_RECONNECTIONS = 0; // количество переподключений

        private int getNUM_ATTEMPT_SEND_REQUEST() {
            return NUM_ATTEMPT_SEND_REQUEST;
        }

        private void setNUM_ATTEMPT_SEND_REQUEST(int NUM_ATTEMPT_SEND_REQUEST) {
            this.NUM_ATTEMPT_SEND_REQUEST = NUM_ATTEMPT_SEND_REQUEST;
        }

        private void setCOUNT_SKIP_SENDS(int COUNT_SKIP_SENDS) {
            this.COUNT_SKIP_SENDS = COUNT_SKIP_SENDS;
        }

        void decSkipSends() {
            if (COUNT_SKIP_SENDS > 0) {
                COUNT_SKIP_SENDS--;
                updateTCPStatusBar(COUNT_SKIP_SENDS);
            }
        }

        /**
         * Both conditions must hold. Example: with the flag on and a skip count of 2, this stays
         * false until two more decSkipSends calls.
         */
        boolean IS_USE_TCP() {
            return COUNT_SKIP_SENDS <= 0 && IS_USE_TCP;
        }

        void setIS_USE_TCP(boolean IS_USE_TCP) {
            this.IS_USE_TCP = IS_USE_TCP;
        }

        private void incNUM_ATTEMPT_SEND_REQUEST() {
            NUM_ATTEMPT_SEND_REQUEST++;
        }

        /**
         * Wraps back to 0 at 100000, so the value sent to the status bar stays below six digits.
         */
        private void incNUM_RECONNECTIONS() {
            NUM_RECONNECTIONS++;
            if (NUM_RECONNECTIONS >= 100000) NUM_RECONNECTIONS = 0;
        }

        /**
         * Sends the raw flag and the combined IS_USE_TCP() result as separate values. The listener
         * passes -1 as the skip value, and the reset paths pass 10.
         */
        void updateTCPStatusBar(int skipTCP) {
            tcpUtils.updateTCPStatusBar(skipTCP, IS_USE_TCP, IS_USE_TCP(), NUM_RECONNECTIONS);
        }
    }

    private enum State {
        NOT_CONNECTED, CONNECTING, CONNECTED
    }

    /**
     * Owns the socket and both streams. run only connects; the ongoing work happens on the two
     * child threads started by connect.
     */
    private class ClientThread extends Thread {

        private Socket socket; // соединение
        private PrintWriter out; // выход
        private BufferedReader in; // вход

        private ListenerThread listenerThread;
        private SmallSenderThread smallSenderThread;

        @Override
        public void run() {
            connect();
        }

        /**
         * The state check blocks a second connect while one is CONNECTING or CONNECTED. The
         * streams are assigned before the child threads start, because both children loop only
         * while their stream field is non-null.
         */
        private synchronized void connect() {
            try {
                if (currentState != TCPSender.State.CONNECTED && currentState != TCPSender.State.CONNECTING) {
                    Log.i(LOG, "Connect");
                    currentState = TCPSender.State.CONNECTING;
                    tcpConfig.incNUM_RECONNECTIONS();
                    InetAddress serverAddr = InetAddress.getByName(MServer.TCP_SERVER_IP);
                    socket = new Socket(serverAddr, MServer.TCP_SERVER_PORT);
                    // Autoflush makes each println push the request out at once, so checkError in
                    // writeToSocket also covers the flush.
                    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    socket.setKeepAlive(true);
                    Log.i(LOG, "Connected");
                    currentState = TCPSender.State.CONNECTED;
                    smallSenderThread = new SmallSenderThread();
                    listenerThread = new ListenerThread();
                    listenerThread.start();
                    smallSenderThread.start();
                }
            } catch (Exception e) {
                Log.i(LOG, "Er " + e.getLocalizedMessage());
                e.printStackTrace();
                // The state is CONNECTING at this point, so disconnect does not return early and
                // runs the full cleanup.
                disconnect();
            }
        }

        /**
         * Reached from connect, writeToSocket, both child threads and the probe callback. Setting
         * the state to NOT_CONNECTED makes later calls return at once, and nulling out and in ends
         * the loops of both children.
         */
        void disconnect() {
            if (currentState == TCPSender.State.NOT_CONNECTED) return;
            Log.i(LOG, "Disconnect");
            tcpConfig.setCOUNT_SKIP_SENDS(10);
            try {
                if (out != null) out.close();
                if (in != null) in.close();
                if (socket != null) socket.close();
                out = null;
                in = null;
                socket = null;
                currentState = TCPSender.State.NOT_CONNECTED;
            } catch (Exception e) {
                e.printStackTrace();
            }
            listenerThread = null;
            smallSenderThread = null;
            // Clears the outer reference so that the next checkAndReconnect creates a new thread.
            clientThread = null;
            // Every queued request except SERVICE_BASE is published as ERROR before the queue is
            // emptied, so callers are not left waiting.
            if (messagesVector != null) {
                for (int i = 0; i < messagesVector.size(); i++) {
                    try {
                        Trans trans = messagesVector.get(i).trans;
                        if (trans != Trans.SERVICE_BASE)
                            Sender.newInstance().getPublishSubject().onNext(new ResponseModel(trans, ResponseModel.STATUS.ERROR));
                    } catch (Exception ignored) {
                    }
                }
                messagesVector.clear();
            }
            // With authorization cleared, the next SERVICE_BASE request is built in the full form
            // rather than the short one.
            TCP_SDC.clear();
            TCP_SDC.IS_LAST_SDC = false;
            tcpConfig.updateTCPStatusBar(10);
        }

        /**
         * PrintWriter does not throw on I/O failure, so checkError is the only failure signal. On
         * failure the item stays queued, and the disconnect reports it as an error.
         */
        private boolean writeToSocket(String mess) {
            out.println(mess);
            boolean checkError = out.checkError();
            if (!checkError) {
                Log.i(LOG, "SENDED " + mess);
                return true;
            } else {
                Log.i(LOG, "Cannot write to socket");
                disconnect();
                return false;
            }
        }

        /**
         * Sends one queued item per pass while out is non-null: it sleeps 50 ms after an attempt
         * and 100 ms when idle. An expired head is removed and the loop repeats without sleeping.
         */
        class SmallSenderThread extends Thread {

            @Override
            public void run() {
                Log.i(LOG, "SmallSenderThread Start");
                try {
                    while (ClientThread.this.out != null) {
                        if (messagesVector != null && messagesVector.size() > 0 && !isBlockSend()) {
                            ReqModel mess = messagesVector.firstElement();
                            if (mess != null && mess.isTimeout()) {
                                messagesVector.remove(mess);
                                tcpConfig.setCOUNT_SKIP_SENDS(10);
                                continue;
                            }
                            if (mess != null && ClientThread.this.writeToSocket(mess.req))
                                messagesVector.remove(mess);
                            Thread.sleep(50);
                            continue;
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    Log.i(LOG, "Er " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // Runs both when out becomes null and after an exception, so every way out of the
                // loop tears down the connection.
                ClientThread.this.disconnect();
            }

        }

        class ListenerThread extends Thread {

            @Override
            public void run() {
                Log.i(LOG, "ListenerThred Start");
                try {
                    while (ClientThread.this.in != null) {
                        String message = ClientThread.this.in.readLine();
                        // The length check ensures charAt(1) exists in parseResponse; "*|*" is the
                        // shortest framed line. A null line means the server closed the stream.
                        if (message != null && message.length() >= 3) {
                            // A null tag makes parseResponse take the Trans from the reply's own
                            // "trans" field.
                            TCPUtils.Status sts = tcpUtils.parseResponse(message, null);
                            switch (sts) {
                                case MAX_CONNECTIONS:
                                    tcpConfig.setCOUNT_SKIP_SENDS(30);
                                    break;
                                case CLEAR_NUM_SEND_ATTEMPT:
                                    tcpConfig.setNUM_ATTEMPT_SEND_REQUEST(0);
                                    break;
                            }
                            // Runs after every parsed line, with -1 as the skip value.
                            tcpConfig.updateTCPStatusBar(-1);
                        } else if (message == null) break; // конец потока: сервер закрыл соединение
                        else Thread.sleep(50);
                    }
                } catch (Exception e) {
                    Log.i(LOG, "Er " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                Log.i(LOG, "ListenerThread Stop");
                ClientThread.this.disconnect();
            }

        }

    }

}
