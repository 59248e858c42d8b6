/*
 * Drives the fuel-card screen: it loads cards, asks for a card's balance and refills a card with a
 * sum the user enters, and turns each outcome into progress, list updates, toasts or dialogs.
 * FuelCardsInspector does the requests and reports back through the FuelCardsPresenterInterface
 * callbacks implemented here. A refill takes two steps. A refill button click stores the card id
 * and opens the sum dialog, and onSumInsered later passes that id with the sum to the inspector.
 * Each callback first hides the progress indicator shown when the request began.
 */
package com.melnelio.presenters;

import android.content.Context;

import com.melnelio.adapters.FuelCardsAdapter;
import com.melnelio.custom_classes.Toast;
import com.melnelio.inspectors.FuelCardsInspector;
import com.melnelio.inspectors.interfaces.FuelCardsPresenterInterface;
import com.melnelio.inspectors.interfaces.FuelCardsViewInterface;
import com.melnelio.model.FuelCardsModel;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import java.util.List;

public class FuelCardsPresenter implements FuelCardsPresenterInterface {
    private FuelCardsViewInterface fuelCardsViewInterface;
    private FuelCardsInspector fuelCardsInspector;
    private Context ctx;
    /**
     * Card chosen by the last refill click, kept until onSumInsered succeeds; null before any
     * refill click.
     */
    private String cardIdForRefill = null;


    public FuelCardsPresenter(Context ctx, FuelCardsViewInterface fuelCardsViewInterface) {
        this.ctx = ctx;
        this.fuelCardsViewInterface = fuelCardsViewInterface;
        this.fuelCardsInspector = new FuelCardsInspector(ctx, this);
    }

    /**
     * buttonId selects the adapter's button type, and other values do nothing. Rows for which the
     * view returns null are skipped, so no progress is shown and no request is made for them.
     */
    public void onItemClick(int position, int buttonId) {
        switch (buttonId) {
            // balance request
            case FuelCardsAdapter.TYPE_GET_BALANCE:
                if (fuelCardsViewInterface.getItemAdapter(position) != null) {
                    fuelCardsViewInterface.showProgress(true);
                    // The progress shown here is hidden again by onBalanceLoaded or onError.
                    fuelCardsInspector.getBalance(fuelCardsViewInterface.getItemAdapter(position).getCardId());
                }
                break;
            // refill
            case FuelCardsAdapter.TYPE_REFILL_BALANCE:
                if (fuelCardsViewInterface.getItemAdapter(position) != null) {
                    cardIdForRefill = fuelCardsViewInterface.getItemAdapter(position).getCardId();
                    // No request is sent yet; the stored id is used once the dialog hands back a
                    // sum.
                    fuelCardsViewInterface.showEnterSumDialog();

                }
                break;
            default:
                break;
        }
    }

    public void onCreate() {
        fuelCardsViewInterface.showProgress(true);
        fuelCardsInspector.loadCards();
    }

    public void onDestroy() {
        fuelCardsInspector.unsubscrib();
    }

    @Override
    public void onCardsloaded(List<FuelCardsModel> cards) {
        fuelCardsViewInterface.showProgress(false);
        fuelCardsViewInterface.updateAdapter(cards);
    }

    @Override
    public void onBalanceLoaded(String cardId, String balance) {
        fuelCardsViewInterface.showProgress(false);
        fuelCardsViewInterface.updateCardBalance(cardId, balance);
    }

    @Override
    public void onBalanceRefill() {
        fuelCardsViewInterface.showProgress(false);
        Toast.show(ctx, "Баланс успешно пополнен!", Toast.OK);
    }

    @Override
    public void onBalanceRefillError(long minBalance, long balance) {
        fuelCardsViewInterface.showProgress(false);
        if (ctx != null)
            MessageDialog.Builder(ctx)
                    .title("Недостаточно средств для пополнения!")
                    .message("Ваш текущий баланс " + balance
                            + " руб.\nДоступно для пополнения " + (balance - minBalance < 0 ? 0 : (balance - minBalance)) + " руб.")
                    .build().show();
    }

    @Override
    public void onBalanceRefillErrorDayLimitIsExceeded(long dayLimit) {
        fuelCardsViewInterface.showProgress(false);
        if (ctx != null)
            MessageDialog.Builder(ctx)
                    .title("Превышен дневной лимит пополнения!")
                    .message("Дневной лимит " + dayLimit + " руб.")
                    .build().show();
    }

    @Override
    public void onError(int typeMess) {
        fuelCardsViewInterface.showProgress(false);
        switch (typeMess) {
            case FuelCardsInspector.ERROR:
                Toast.show(ctx, "Ошибка. Попробуйте позже", Toast.ERROR);
                break;
            case FuelCardsInspector.ERROR_RESPONSE:
                Toast.show(ctx, "Ошибка. Попробуйте позже", Toast.ERROR);
                break;
            // cards could not be loaded
            case FuelCardsInspector.ERROR_CARDS_UNAVAILABLE:
                Toast.show(ctx, "Ошибка. Карты временно не доступны", Toast.ERROR);
                fuelCardsViewInterface.finishActivity();
                break;
            // entered sum is not valid
            case FuelCardsInspector.ERROR_INVALID_SUM:
                Toast.show(ctx, "Ошибка. Не правильно введена сумма!", Toast.ERROR);
                break;
            default:
                break;
        }
    }

    public void onSumInsered(String sum) {
        // On success the stored card id is cleared and progress is shown. On a false return the id
        // is kept, so the user can enter another sum for the same card without clicking refill
        // again.
        if (fuelCardsInspector.refillCard(cardIdForRefill, sum)) {
            cardIdForRefill = null;
            fuelCardsViewInterface.showProgress(true);
        }
    }
}
