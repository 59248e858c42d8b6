package com.melnelio.inspectors.interfaces;

/**
 * Click on a fuel card row button: type is FuelCardsAdapter.TYPE_GET_BALANCE or TYPE_REFILL_BALANCE.
 */
public interface AdapterFuelCardsItemClickInterface {
    void onClick(int position, int type);
}
