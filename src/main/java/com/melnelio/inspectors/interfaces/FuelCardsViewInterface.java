package com.melnelio.inspectors.interfaces;

import com.melnelio.model.FuelCardsModel;

import java.util.List;

/**
 * What FuelCardsPresenter calls on the fuel card screen.
 */
public interface FuelCardsViewInterface {
    void showProgress(boolean isVisible);

    void updateAdapter(List<FuelCardsModel> data);

    void showEnterSumDialog();

    void updateCardBalance(String cardId, String balance);

    FuelCardsModel getItemAdapter(int position);

    void finishActivity();
}
