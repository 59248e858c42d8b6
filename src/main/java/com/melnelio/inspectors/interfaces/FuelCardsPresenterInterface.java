package com.melnelio.inspectors.interfaces;

import com.melnelio.model.FuelCardsModel;

import java.util.List;

/**
 * Replies that FuelCardsInspector hands to its presenter.
 */
public interface FuelCardsPresenterInterface {
    void onCardsloaded(List<FuelCardsModel> cards);

    void onBalanceLoaded(String cardId, String balance);

    void onBalanceRefill();

    void onBalanceRefillError(long minBalance, long balance);

    void onBalanceRefillErrorDayLimitIsExceeded(long dayLimit);

    void onError(int typeMess);
}
