/*
 * Shows the fuel-card list and hands its lifecycle, item clicks and entered top-up sums to a
 * FuelCardsPresenter. The presenter calls back through the view methods below to toggle progress,
 * replace the list, change one card's balance, ask for a sum, read an item or close the screen. In
 * onCreate the presenter is built first and its onCreate call comes last. By then the adapter and
 * progressBar exist, so callbacks that touch them have something to work on.
 */
package com.melnelio.ui_activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.melnelio.R;
import com.melnelio.adapters.FuelCardsAdapter;
import com.melnelio.inspectors.interfaces.FuelCardsViewInterface;
import com.melnelio.model.FuelCardsModel;
import com.melnelio.presenters.FuelCardsPresenter;
import com.melnelio.ui_dialog.main_dailogs.InputTextDialog;

import java.util.List;

public class FuelCardsActivity extends BaseActivity implements FuelCardsViewInterface {
    private FuelCardsPresenter fuelCardsPresenter;
    private FuelCardsAdapter adapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_cards);
        fuelCardsPresenter = new FuelCardsPresenter(this, this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        RecyclerView r = (RecyclerView)findViewById(R.id.recyclerView);
        r.setLayoutManager(new LinearLayoutManager(this));
        // Each click carries the item position and a type value, and both go to the presenter
        // unchanged.
        adapter = new FuelCardsAdapter(this, r, (position, type) ->{
            fuelCardsPresenter.onItemClick(position, type);
        });
        r.setAdapter(adapter);
        fuelCardsPresenter.onCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fuelCardsPresenter.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item broadcasts a request to open the instruction page named in the extra. Any
        // other item ends the screen. That includes the toolbar up arrow enabled above.
        switch (item.getItemId()) {
            case R.id.action_info:
                sendBroadcast(new Intent("ACTION_OPEN_INSTRUCTION")
                        .putExtra("EXTRA_INSTRUCTION_PAGE_NAME", "page_26_fuel_cards"));
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showProgress(boolean isVisible) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateAdapter(List<FuelCardsModel> data) {
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showEnterSumDialog() {
        // Input is limited to numbers, but the entered text goes to the presenter as a raw string,
        // unparsed.
        InputTextDialog.Builder(this, (dialog, text) -> {
            fuelCardsPresenter.onSumInsered(text);
        })
                .title("Введите сумму")
                .message("Сумма")
                .positiveButton("Пополнить")
                .negativeButton("Отмена")
                .onlyInputNumbers(true)
                .build().show();
    }

    @Override
    public void updateCardBalance(String cardId, String balance) {
        // Only the matching card's balance changes, yet the whole list is redrawn.
        adapter.updateCardBalance(cardId, balance);
        adapter.notifyDataSetChanged();
    }

    @Override
    public FuelCardsModel getItemAdapter(int position) {
        // Lets the presenter look up the item behind a clicked position.
        return adapter.getItem(position);
    }

    @Override
    public void finishActivity() {
        finish();
    }
}
