/*
 * Car inspection photos. The screen is the view of AutoInspectionPresenter, whose inspector loads
 * the photo template and the stub images, takes each photo with the camera, resizes and stamps
 * it, checks the selfie slot for a face and sends all photos with the car data. The slots are
 * shown by an AutoInspectionAdapter fed by the presenter; a tap on a slot takes its photo, its
 * delete icon drops it. The inspector calls back from its own threads, so the adapter is
 * refreshed on the UI thread. EXTRA_MESSAGE, the inspection message text, is shown above the
 * slots when given. The menu opens the inspection time window and the help page.
 */
package com.melnelio.ui_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.adapters.AutoInspectionAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.inspectors.interfaces.AutoInspectionViewInterface;
import com.melnelio.presenters.AutoInspectionPresenter;
import com.melnelio.ui_dialog.SetTimeAutoInspectionDialog;

public class AutoInspectionActivity extends BaseActivity implements AutoInspectionViewInterface {

    private AutoInspectionPresenter presenter;
    private AutoInspectionAdapter adapter;
    private RecyclerView recyclerView;
    private View send, progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_inspection);
        presenter = new AutoInspectionPresenter(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        String message = getIntent().getStringExtra("EXTRA_MESSAGE");
        if (message != null) {
            TextView messageView = (TextView) findViewById(R.id.message);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        progressBar = findViewById(R.id.progressBar);
        send = findViewById(R.id.send);
        send.setOnClickListener(v -> presenter.sendButtonClick());

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AutoInspectionAdapter(this, presenter) {
            @Override
            public void onDeleteClick(View v) {
                View item = recyclerView.findContainingItemView(v);
                int position = item != null ? recyclerView.getChildAdapterPosition(item) : -1;
                if (position >= 0) presenter.onItemDelete(position);
            }

            @Override
            public void onItemClick(View v) {
                presenter.onItemClick(recyclerView.getChildAdapterPosition(v));
            }
        };
        recyclerView.setAdapter(adapter);

        presenter.onCreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_auto_inspection, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_inspection_time:
                startActivity(new Intent(this, SetTimeAutoInspectionDialog.class));
                break;
            case R.id.action_info:
                sendBroadcast(new Intent("ACTION_OPEN_INSTRUCTION")
                        .putExtra("EXTRA_INSTRUCTION_PAGE_NAME", Constants.PageName.AUTO_INSPECTION));
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateAdapter() {
        runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public void updateItemAdapter(int position) {
        runOnUiThread(() -> adapter.notifyItemChanged(position));
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setVisibilitySendButton(int visibility) {
        runOnUiThread(() -> send.setVisibility(visibility));
    }

    @Override
    public void setVisibilityProgress(int visibility) {
        runOnUiThread(() -> progressBar.setVisibility(visibility));
    }
}
