/*
 * Runs the main screen: it builds the toolbar, a grid menu in a RecyclerView, a left drawer,
 * autopilot and geozone indicators and admin-only debug views, then passes most lifecycle
 * callbacks, menu clicks and option selections to a MainActivityPresenter. The presenter calls
 * back through the MainActivityViewInterface methods to repaint the status badge, TCP bars, SOS
 * icon, counters and geozone label. Most of those callbacks null-check their views, so a call made
 * before a view is bound, or for a non-admin user, does nothing. Static status fields are shared
 * across all instances of the activity.
 */
package com.melnelio.ui_activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.adapters.BaseMenuAdapter;
import com.melnelio.check.Check;
import com.melnelio.custom_classes.Toast;
import com.melnelio.inspectors.interfaces.MainActivityViewInterface;
import com.melnelio.presenters.MainActivityPresenter;
import com.melnelio.send_query.TCP_SDC;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.ui_fragment.DrawerMenuFragment;
import com.melnelio.utils.ImageUtils;
import com.melnelio.utils.InterfaceUtils;
import com.melnelio.utils.MainActivityUtils;
import com.melnelio.utils.UpdateUtils;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements MainActivityViewInterface {
    public static final String EXTRA_OPEN_ACTIVITY = "EXTRA_OPEN_ACTIVITY";
    public static final String EXTRA_OPEN_ACTIVITY_DATA = "EXTRA_OPEN_ACTIVITY_DATA";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    /**
     * Read and written only through the synchronized static accessors below, so callers on other
     * threads share the class lock.
     */
    private static int status_on_changed_ = 0;
    /** Admin service-request timer of MainActivityInspector: fires after requestCounter * 10 + 1 s. */
    public static int requestCounter = 0;
    /**
     * Created once when the class loads and shared by every instance of this activity.
     */
    public static UpdateUtils updateUtils = new UpdateUtils();
    private MainActivityPresenter mainActivityPresenter;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private GridLayoutManager layoutManager;
    private BaseMenuAdapter menuAdapter;

    //DEBUG
    private View tcp_status_1;
    private View tcp_status_2;
    private View tcp_status_3;
    private TextView tcp_text_1;
    /**
     * The dev* views are bound only for admin users, so they stay null otherwise and their setters
     * skip them.
     */
    private TextView devCurrentServerLabel;
    private TextView devServiceTimer;
    private TextView devOtherMess;

    private ProgressBar progressBar;

    private TextView apStatus;

    private View geoZoneView;
    private TextView geoZoneName;
    private ImageView needInspectionBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The plain menu icon picked by theme; updateSOSButtonView later swaps it for the "_notif"
        // variant while an SOS is active.
        toolbar.setNavigationIcon(getCurrentTheme() == THEME_LIGHT
                ? R.drawable.ic_action_bar_menu_light
                : R.drawable.ic_action_bar_menu_dark);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The presenter gets this view before any views are bound, but its onCreate runs only at
        // the end of this method; by then callbacks such as updateAutopilotStatusView find their
        // views bound instead of skipping them on null.
        mainActivityPresenter = new MainActivityPresenter(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Looked up from the layout; onResume and onStart use it without a null check.
        drawerMenuFragment = (DrawerMenuFragment)getSupportFragmentManager().findFragmentById(R.id.leftDrawer);
        apStatus = (TextView) findViewById(R.id.autopilotStatus);
        geoZoneView = findViewById(R.id.geoWorkMode);
        geoZoneName = (TextView) findViewById(R.id.geoWorkModeText);
        geoZoneView.setOnClickListener((view) -> startActivity(new Intent(this, GeozonesActivity.class)));
        needInspectionBtn = (ImageView) findViewById(R.id.needInspectionBtn);
        needInspectionBtn.setOnClickListener((view) -> startActivity(new Intent(this, AutoInspectionActivity.class)));

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // On this first call layoutManager is null, so the creating branch runs, and that branch
        // does not need the adapter that is set a few lines later.
        updateRecyclerView(null);
        menuAdapter = new BaseMenuAdapter(this, (view) -> {
            // Maps the tapped child view to its adapter position, then to the item's id, narrowed
            // to int, which the presenter receives as the menu item.
            int id = recyclerView.getChildAdapterPosition(view);
            onClick((int) menuAdapter.getItemId(id));
        });
        recyclerView.setAdapter(menuAdapter);
        tcp_status_1 = findViewById(R.id.status_bar_line_1);
        tcp_status_2 = findViewById(R.id.status_bar_line_2);
        tcp_status_3 = findViewById(R.id.status_bar_line_3);
        tcp_text_1 = (TextView) findViewById(R.id.status_bar_txt_1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        apStatus.setOnClickListener((view) -> mainActivityPresenter.onStatusClick(this));

        // A single admin check decides both whether the dev views are bound and whether the debug
        // container is shown.
        boolean isAdmin = Check.isAdmin(this, Check.ADMIN_ROLE.ADMIN);

        if(isAdmin) {
            devCurrentServerLabel = (TextView) findViewById(R.id.devServiceName);
            devServiceTimer = (TextView) findViewById(R.id.devServiceTimer);
            devOtherMess = (TextView) findViewById(R.id.devOtherMess);
            devCurrentServerLabel.setOnClickListener(view -> mainActivityPresenter.onClickServerLabel());
        }
        findViewById(R.id.debugViews).setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        // -404 is the default when the launching intent has no "status" extra, and the check below
        // treats it as "no status".
        int status = getIntent().getIntExtra("status", -404);
        // Adds a log entry only when a last action already exists and a status was passed; for
        // example, status 5 adds "ACT1:ONCREATE:STSFROMSERV5:SECFROMNEWORD:" followed by the
        // seconds since the last new order.
        if(ServiceBase.WorkedData.getLastAction().compareTo("") != 0 && status != -404)
            ServiceBase.WorkedData.addLastAction("ACT1:ONCREATE:STSFROMSERV"
                    + Integer.toString(status)
                    + ":SECFROMNEWORD:"
                    + Long.toString(ServiceBase.WorkedData.secFromAddedNewOrder()), false);
        mainActivityPresenter.onCreate(getIntent());
    }

    /**
     * Called by the grid adapter's click listener with the item id, not the position.
     */
    public void onClick(int item) {
        mainActivityPresenter.onClickMenuItem(item);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        mainActivityPresenter.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivityPresenter.onResume();
        // The drawer's auto-type display is refreshed on every resume, after the presenter has
        // handled onResume.
        drawerMenuFragment.setAutoType();
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivityPresenter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainActivityPresenter.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when it is closed does it ask to leave.
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            MessageDialog.Builder(this)
                    .title("Выйти?")
                    .message("Вы действительно хотите выйти?")
                    .negativeButton("Нет")
                    .positiveButton("Да", (dialog, which) -> {
                        // "Yes" launches the home screen as a new task instead of finishing, so
                        // this activity stays in its task in the background.
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory( Intent.CATEGORY_HOME );
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                    })
                    .build()
                    .show();
        }
    }

    @Override
    public void onLowMemory() {
        Toast.show(this, "Мало ОЗУ", Toast.ERROR);
        // Shows an error toast and then asks the JVM for a garbage collection.
        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);

        // Items are hidden by position, so this depends on the order in menu_activity_main.
        // Without the ADMIN role, positions 1, 2 and 4 are hidden, and position 3 is hidden too
        // unless the TESTER check passes. Position 0 is never hidden here, and admins see all of
        // them.
        if(!Check.isAdmin(this, Check.ADMIN_ROLE.ADMIN)) {
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(false);

            if(!Check.isAdmin(this, Check.ADMIN_ROLE.TESTER)) {
                menu.getItem(3).setVisible(false);
            }
            menu.getItem(4).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection, including the toolbar home button, goes to the presenter and is
        // reported as handled.
        mainActivityPresenter.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mainActivityPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mainActivityPresenter.onStart();

        // The grid and drawer adapters are rebuilt on start only when InterfaceUtils reports that
        // the data has changed.
        if(InterfaceUtils.isDataChanged()) {
            menuAdapter.update();
            drawerMenuFragment.updateAdapter();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mainActivityPresenter.onStop();
    }

    public static synchronized int getStatusOnChanged() {
        return status_on_changed_;
    }

    public static synchronized void setStatusOnChanged(int status_on_changed_) {
        MainActivity.status_on_changed_ = status_on_changed_;
    }

    /**
     * Portrait uses 2 columns, any other orientation 3. A null configuration falls back to the
     * current resources.
     */
    private void updateRecyclerView(Configuration configuration) {
        if(configuration == null) {
            configuration = getResources().getConfiguration();
        }

        if(layoutManager == null) {
            layoutManager = new GridLayoutManager(this,
                    configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // In the 2-column grid, position 0 spans both columns and the others take one
                    // each. For example, positions 0, 1, 2 get spans 2, 1, 1, so items 1 and 2
                    // share the second row. With 3 columns every item spans 1. The span count is
                    // read on each call, so the lookup stays correct after setSpanCount.
                    return layoutManager.getSpanCount() == 2
                            ? ((position == 0) ? 2 : 1)
                            : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
        } else {
            // The existing manager is reused, and notifyDataSetChanged makes the items lay out
            // again under the new span count.
            layoutManager.setSpanCount(configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    ? 2
                    : 3);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When Android delivers the change here instead of recreating the activity, the grid is
        // given new spans in place.
        updateRecyclerView(newConfig);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setVisibleProgress(boolean isVisible) {
        if(progressBar != null) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateTCPState(JSONObject message) {
        // The TCP bar views are bound in onCreate, so this guard only matters if a call arrives
        // before that.
        if(tcp_status_1 == null || tcp_status_2 == null || tcp_status_3 == null || tcp_text_1 == null) {
            return;
        }
        // optInt returns 0 for a missing key, so an absent flag paints its bar red.
        tcp_status_1.setBackgroundColor(message.optInt("useTCP") == 1 ? Color.GREEN : Color.RED);
        tcp_status_2.setBackgroundColor(message.optInt("isTCPUse") == 1 ? Color.GREEN : Color.RED);
        // The third bar is green only when TCP is in use and TCP_SDC.IS_LAST_SDC is also set.
        boolean toS = message.optInt("isTCPUse") == 1 && TCP_SDC.IS_LAST_SDC;
        tcp_status_3.setBackgroundColor(toS ? Color.GREEN : Color.RED);
        // Shows reconnections, then skips in brackets; for example, reConnections 4 and skipTCP 2
        // give "4 (2)". optString yields an empty string for a missing key.
        tcp_text_1.setText(message.optString("reConnections"));
        tcp_text_1.append(" (" + message.optString("skipTCP") + ")");
    }

    @Override
    public void updateAutopilotStatusView(int status, boolean needAutoInspection) {
        if(apStatus != null) {
            apStatus.setText(MainActivityUtils.getAPStatusText(status));

            int backgroundStatusId;

            // Green for statuses 0, 3 to 8, 21, 22 and -6, yellow only for -8, and red for
            // anything else. For example, 5 is green, 9 is red and -8 is yellow. Each branch picks
            // the border, text color and help icon for the current theme.
            if(status == 0
                    || (status >= 3 && status <= 8)
                    || (status >= 21 && status <= 22)
                    || status == -6) {
                backgroundStatusId = (getCurrentTheme() == THEME_LIGHT
                        ? R.drawable.border_line_green_light
                        : R.drawable.border_line_green_dark);
                apStatus.setTextColor(getResources().getColor(getCurrentTheme() == THEME_LIGHT
                        ? R.color.light_main_status_green
                        : R.color.dark_main_status_green));
                apStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ImageUtils.getVecorDrawable(this, R.drawable.ic_help_green_25dp), null);
            }  else if (status == -8) {
                backgroundStatusId = (getCurrentTheme() == THEME_LIGHT
                        ?  R.drawable.border_line_yellow_light
                        : R.drawable.border_line_yellow_dark);
                apStatus.setTextColor(getResources().getColor(getCurrentTheme() == THEME_LIGHT
                        ? R.color.light_main_status_yellow
                        : R.color.dark_main_status_yellow));
                apStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ImageUtils.getVecorDrawable(this, R.drawable.ic_help_yellow_25dp), null);
            } else {
                backgroundStatusId = (getCurrentTheme() == THEME_LIGHT
                        ? R.drawable.border_line_red_light
                        : R.drawable.border_line_red_dark);
                apStatus.setTextColor(getResources().getColor(getCurrentTheme() == THEME_LIGHT
                        ? R.color.light_main_status_red
                        : R.color.dark_main_status_red));
                apStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ImageUtils.getVecorDrawable(this, R.drawable.ic_help_red_25dp), null);
            }
            // The same background is given to the inspection button below, so its border color
            // matches the status.
            apStatus.setBackgroundResource(backgroundStatusId);
            if(needAutoInspection) {
                // needInspectionBtn is not null-checked; it is bound in onCreate before the
                // presenter can call this.
                needInspectionBtn.setVisibility(View.VISIBLE);
                needInspectionBtn.setBackgroundResource(backgroundStatusId);
                needInspectionBtn.setImageResource(R.drawable.ic_need_inspection_25dp);
            } else {
                needInspectionBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void notifyAutoTypeIsChanged() {
        if(drawerMenuFragment != null) {
            drawerMenuFragment.setAutoType();
        }
    }

    @Override
    public void requredFinishActivity() {
        this.finish();
    }

    @Override
    public void updateSOSButtonView() {
        if(drawerMenuFragment != null) {
            drawerMenuFragment.updateSOSStatus();
        }

        int resId;
        // Any SOS status other than 0 or 3 shows the notification version of the drawer icon; the
        // drawer's own SOS view is refreshed first.
        if (ServiceBase.SOSState.getStatus() != 0
                && ServiceBase.SOSState.getStatus() != 3) {
            resId = getCurrentTheme() == THEME_LIGHT
                    ? R.drawable.ic_action_bar_menu_light_notif
                    : R.drawable.ic_action_bar_menu_dark_notif;
        } else {
            resId = getCurrentTheme() == THEME_LIGHT
                    ? R.drawable.ic_action_bar_menu_light : R.drawable.ic_action_bar_menu_dark;
        }
        if (toolbar != null) {
            toolbar.setNavigationIcon(resId);
        }
    }

    @Override
    public void showChoiseThemeDialog() {
        choiseThemeDialog();
    }

    @Override
    public void setCurrentServerName(String name) {
        if(devCurrentServerLabel != null) {
            devCurrentServerLabel.setText(name);
        }
    }

    @Override
    public void updateMenuItemsWithNumber() {
        if(menuAdapter != null) {
            menuAdapter.updateNum();
        }

        if(drawerMenuFragment != null) {
            drawerMenuFragment.updateNum();
        }
    }

    @Override
    public void openDrawer() {
        if(drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void updateGeozoneView(int workMode) {
        if(geoZoneView != null) {
            // Work mode 0 hides the geozone badge; any non-zero mode shows it.
            geoZoneView.setVisibility(workMode != 0 ? View.VISIBLE : View.GONE);
        }

        if(workMode != 0 && geoZoneName != null) {
            // Modes 1 to 3 set their Russian labels. Any other non-zero mode shows the badge but
            // keeps whatever text was set before.
            switch (workMode) {
                case 1: {
                    geoZoneName.setText("Подбор в геозону");
                    break;
                }
                case 2: {
                    geoZoneName.setText("Работа в геозоне");
                    break;
                }
                case 3: {
                    geoZoneName.setText("Работа вне геозоны");
                    break;
                }
            }
        }
    }

    @Override
    public void requredRestartActivity() {
        restartActivity();
    }

    @Override
    public void updateServiceRequestTime(int sec) {
        if(devServiceTimer != null) {
            // The seconds are shown as plain decimal text, and only on admin screens where the
            // view is bound.
            devServiceTimer.setText(sec + "");
        }
    }

    @Override
    public void updateDevOtherMess(String string) {
        if(devOtherMess != null) {
            devOtherMess.setText(string);
        }
    }

    public void send(String from, String to, String orderId, String reason) {
        // Passes the arguments through to the presenter unchanged; this activity does no work of
        // its own here.
        mainActivityPresenter.send(from, to, orderId, reason);
    }
}
