/*
 * Sends fuel-card requests through Sender and turns the tagged replies into presenter callbacks.
 * The constructor subscribes FuelCardsSubscriber to the publish subject from Sender.newInstance(),
 * keeping only models tagged FUEL_CARDS and delivering them on the Android main thread. loadCards,
 * refillCard and getBalance send requests under that same tag, so the filter lets their replies
 * through. The subscriber switches on the reply's "sts" code to choose a callback. unsubscrib
 * stops further delivery to the presenter.
 */
package com.melnelio.inspectors;

import android.content.Context;

import com.melnelio.constants.Constants;
import com.melnelio.inspectors.interfaces.FuelCardsPresenterInterface;
import com.melnelio.model.ResponseModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FuelCardsInspector {
    /**
     * Codes passed to onError; the subscriber can also pass -1, which has no constant here.
     */
    public static final int ERROR = 0;
    public static final int ERROR_CARDS_UNAVAILABLE = 2;
    public static final int ERROR_INVALID_SUM = 3;
    public static final int ERROR_RESPONSE = 1;
    private static final String TAG = "FuelCardsInspector";
    private Context ctx;
    private FuelCardsPresenterInterface fuelCardsPresenterInterface;
    private Subscriber<ResponseModel> subscriber;

    class FuelCardsSubscriber extends Subscriber<ResponseModel> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(ResponseModel responseModel) {
            if (responseModel.response != null) {
                // A missing "sts" reads as 0 and falls to the default, reporting ERROR. For
                // example, sts 105 reports min_balance and balance, read with optLong so an absent
                // field gives 0.
                switch (responseModel.response.optInt("sts", 0)) {
                    case 102:
                        fuelCardsPresenterInterface.onError(ERROR_CARDS_UNAVAILABLE);
                        return;
                    case 103:
                        fuelCardsPresenterInterface.onCardsloaded(JSONParser.parseFuelCards(responseModel.response));
                        return;
                    case 104:
                        fuelCardsPresenterInterface.onBalanceRefill();
                        return;
                    case 105:
                        fuelCardsPresenterInterface.onBalanceRefillError(responseModel.response.optLong("min_balance"), responseModel.response.optLong("balance"));
                        return;
                    case 106:
                        fuelCardsPresenterInterface.onBalanceLoaded(responseModel.response.optString("card_id"), responseModel.response.optString("balance"));
                        return;
                    case 107:
                        fuelCardsPresenterInterface.onBalanceRefillErrorDayLimitIsExceeded(responseModel.response.optLong("max_day_limit"));
                        return;
                    default:
                        fuelCardsPresenterInterface.onError(ERROR);
                        return;
                }
            }
            // Reached only when response is null: status WITHOUT_PROCESSING reports -1, and any
            // other status reports ERROR_RESPONSE (1).
            fuelCardsPresenterInterface.onError(responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING ? ERROR_RESPONSE : -1);
        }
    }

    public FuelCardsInspector(Context ctx, FuelCardsPresenterInterface fuelCardsPresenterInterface) {
        this.ctx = ctx;
        this.fuelCardsPresenterInterface = fuelCardsPresenterInterface;
        this.subscriber = new FuelCardsSubscriber();
        // The filter runs before the subscriber, so models with other tags never reach
        // FuelCardsSubscriber. observeOn makes every presenter callback run on the main thread.
        Sender.newInstance().getPublishSubject().filter(model -> model.TAG == Constants.Trans.FUEL_CARDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(this.subscriber);
    }

    public void loadCards() {
        Sender.newInstance().send(this.ctx, Requests.getFuelCards(this.ctx), Constants.Trans.FUEL_CARDS);
    }

    public boolean refillCard(String id, String balance) {
        try {
            // The sum is parsed to an int and turned back into a string, so "050" is sent as "50".
            // Input such as "12.5" or "" throws NumberFormatException before anything is sent.
            Sender.newInstance().send(this.ctx, Requests.refillFuelCardBalance(this.ctx, id, String.valueOf(Integer.parseInt(balance))), Constants.Trans.FUEL_CARDS);
            return true;
        } catch (Exception e) {
            // Only a parse failure is reported, as ERROR_INVALID_SUM. Any other exception returns
            // false with no callback.
            if (e instanceof NumberFormatException) {
                this.fuelCardsPresenterInterface.onError(ERROR_INVALID_SUM);
            }
            return false;
        }
    }

    public void getBalance(String id) {
        Sender.newInstance().send(this.ctx, Requests.getFuelCardBalance(this.ctx, id), Constants.Trans.FUEL_CARDS);
    }

    /**
     * Once unsubscribed, replies to requests already sent no longer reach the presenter.
     */
    public void unsubscrib() {
        if (this.subscriber != null) {
            this.subscriber.unsubscribe();
        }
    }
}
