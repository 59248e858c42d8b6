package com.melnelio.send_query;

import android.content.Context;
import android.os.Handler;

import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.ipConfig.MServer;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;
import com.melnelio.model.TransactionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TransactionControl {

    private static TransactionControl instance;
    private static final String LOG = "TransactionControl";

    private ConcurrentHashMap<Integer, TransactionModel> activTransactions = new ConcurrentHashMap<>();
    private ScheduledExecutorService timerExecutor;
    private boolean timerOn = false;
    private Handler timerHandler = new Handler();

    private Context serviceContext;

    private TransactionControl() {
    }

    public static TransactionControl getInstance() {
        if (instance == null) {
            instance = new TransactionControl();
        }
        return instance;
    }

    public void setServiceContext(Context con) {
        this.serviceContext = con;
    }

    synchronized int getNewTransactionId(String request, Context con, Constants.Trans tag) {
        int id = -1;

        if (!alreadyContains(request)) {
            Random r = new Random();
            int myRandom = r.nextInt(1000) + 1;
            while (activTransactions.containsKey(myRandom)) {
                myRandom = r.nextInt(1000) + 1;
            }
            id = myRandom;
            activTransactions.put(myRandom, new TransactionModel(request, myRandom, con, tag));
            Log.i(LOG, "Add New Transaction TAG=" + tag);
            startTimer();
        } else {
            Log.i(LOG, "Already ADDED" + tag);
        }
        return id;
    }


    private boolean alreadyContains(String request) {
        boolean alreadyInList = false;
        if (this.activTransactions != null && activTransactions.size() > 0) {
            List<TransactionModel> trs = new ArrayList<>(this.activTransactions.values());
            for (TransactionModel tr : trs) {
                if (tr.requestEquals(request)) {
                    alreadyInList = true;
                    break;
                }
            }
        }
        return alreadyInList;
    }

    synchronized void removeTransactionById(int idTrans) {
        if (idTrans != 0) {
            if (activTransactions.containsKey(idTrans)) {
                Log.i(LOG, "Remove Transaction " + idTrans);
                activTransactions.remove(idTrans);
            }
            if (activTransactions.size() == 0) {
                stopTimer();
            }
        }
    }

    private void startTimer() {
        if (!timerOn) {
            timerOn = true;
            Log.i(LOG, "Start Timer");
            timerExecutor = Executors.newSingleThreadScheduledExecutor();
            timerExecutor.scheduleAtFixedRate(() -> timerHandler.post(() -> {
                TransactionModel repeate_item = null;
                List<Integer> TR_TO_DELEE = new ArrayList<>();
                for (Map.Entry<Integer, TransactionModel> entry : activTransactions.entrySet()) {
                    Integer key = entry.getKey();
                    TransactionModel value = entry.getValue();
                    if (System.currentTimeMillis() - value.getTimeAction() > Constants.TIMEOUT_FOR_REPEAT_REQUEST) {
                        if (activTransactions.get(key) != null) {
                            activTransactions.get(key).setTimeAction(System.currentTimeMillis());
                            activTransactions.get(key).incCountRepeate();
                            if (activTransactions.get(key).getCountRepeate() >= Constants.MAX_REPEATE_QUERY) {
                                TransactionModel transaction = activTransactions.get(key);
                                Sender.newInstance().getPublishSubject().onNext(new ResponseModel(transaction.getTag(), ResponseModel.STATUS.ERROR));
                                TR_TO_DELEE.add(key);
                                Log.i(LOG, "Remove Transaction TAG=" + activTransactions.get(key).getTag());
                            } else {
                                repeate_item = activTransactions.get(key);
                                break;
                            }
                        }
                    }
                }
                if (serviceContext != null && TR_TO_DELEE.size() > 0) {
                    Log.i(LOG, "Cannot add Transaction");
                    Toast.show(this.serviceContext, "Запрос не был обработан: не удалось соедениться с сервером", Toast.ERROR);
                }
                for (Integer i : TR_TO_DELEE) {
                    activTransactions.remove(i);
                }
                if (repeate_item != null) {
                    Log.i(LOG, "Repeat Transaction TAG=" + repeate_item.getTag());
                    String url = MServer.newInstance().getURL(repeate_item.getCon());
                    Sender.newInstance().send(repeate_item.getCon(), url, repeate_item.getRequest(), repeate_item.getTag(), true, true);
                    if (serviceContext != null) {
                        Toast.show(serviceContext, "Повтор запроса, ожидайте...", Toast.INFO);
                    }
                }
            }), 1000, 5000, TimeUnit.MILLISECONDS);
        }
    }

    private void stopTimer() {
        if (this.timerOn) {
            this.timerOn = false;
            if (timerExecutor != null && !timerExecutor.isShutdown()) {
                timerExecutor.shutdown();
            }
        }
    }

}
