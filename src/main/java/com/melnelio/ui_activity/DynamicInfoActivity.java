/*
 * Shows a server-provided list of reference items, either heat maps or help, chosen by the "page"
 * extra. onCreate subscribes to the Sender's shared publish subject, filtered to responses tagged
 * DYNAMIC_ACTV and delivered on the main thread, then requests the page with item id "0". Tapping
 * a list item sends the same request with that item's id. Every response goes to
 * processingResponse, which switches on "sts": 58 fills the list, 59 opens a URL, anything else
 * gives an alert. The subscription is dropped in onDestroy.
 */
package com.melnelio.ui_activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melnelio.R;
import com.melnelio.adapters.DynamicInfoAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.custom_classes.Toast;
import com.melnelio.model.DynamicModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.SoundUtil;
import com.melnelio.utils.MTextUtils;

import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Вывод на экран некоей справочной информации. Пример:
 * <p>
 * Меню "Тепловые карты"
 * Данное меняется в зависимости переменной "page"
 */
public class DynamicInfoActivity extends BaseActivity {
    /**
     * Only this page value gets the heat-maps title; any other value, TYPE_HELP included, gets the
     * help title.
     */
    public static final String TYPE_MAPS = "38";
    public static final String TYPE_HELP = "39";
    public static final String EXTRA_TYPE = "page";
    public static final String EXTRA_IS_SHOW_SOME_PAGE = "extra_is_show_some_page";
    /** Экран запущен (между onStart и onStop) */
    public static boolean isRunning = true;
    private String page = "";
    private ProgressBar progress;
    private DynamicInfoAdapter adapter;
    /**
     * Kept so onDestroy can unsubscribe it from the shared subject.
     */
    private Subscriber<ResponseModel> subscriber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        page = getIntent().getStringExtra(EXTRA_TYPE);
        if (page.equals(TYPE_MAPS)) {
            setTitle("Тепловые карты");
        } else {
            setTitle("Помощь в использовании");
        }

        // если хотим показать какую-то страницу при открытии экрана
        if (getIntent().getBooleanExtra(EXTRA_IS_SHOW_SOME_PAGE, false)) {

        }

        progress = (ProgressBar) findViewById(R.id.progressBar);
        findViewById(R.id.back).setOnClickListener(v -> finish());


        ListView listview = (ListView) findViewById(R.id.listView);
        adapter = new DynamicInfoAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            DynamicModel model = adapter.getItem(position);
            if (model != null) {
                // делаем запрос на получение информации
                progress.setVisibility(View.VISIBLE);
                // The reply does not come back from this call; it arrives later through the
                // subscriber, whose onNext hides the progress bar.
                Sender.newInstance()
                        .send(
                                DynamicInfoActivity.this,
                                Requests.getDynamicRequest(DynamicInfoActivity.this, page, String.valueOf(model.getId())),
                                Constants.Trans.DYNAMIC_ACTV);
            }
        });

        progress.setVisibility(View.VISIBLE);
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ResponseModel responseModel) {
                hideProgress();
                // A null response with status WITHOUT_PROCESSING is dropped silently; any other
                // null response shows a connection error.
                if (responseModel.response != null) {
                    processingResponse(responseModel.response);
                } else if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                    Toast.show(DynamicInfoActivity.this, "Ошибка подключения!", Toast.ERROR);
                }
            }
        };
        // The subscription is made before the first send at the end of onCreate, so the reply to
        // that request reaches this subscriber.
        Sender.newInstance()
                .getPublishSubject()
                .filter(responseModel -> responseModel.TAG == Constants.Trans.DYNAMIC_ACTV)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        // Item id "0" is used for the first request, which fetches the page's item list.
        Sender.newInstance().send(this, Requests.getDynamicRequest(this, page, "0"), Constants.Trans.DYNAMIC_ACTV);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the Up arrow included, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        isRunning = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        isRunning = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscriber != null) {
            subscriber.unsubscribe();
        }
    }

    public void hideProgress() {
        // While the screen is stopped, the progress bar is left as it is.
        if (isRunning) {
            progress.setVisibility(View.GONE);
        }
    }

    /*** ОБРАБОТКА ПОЛУЧАЕМЫХ СОБЩЕНИЙ **/
    private void processingResponse(JSONObject jObj) {
        hideProgress();
        // Responses that arrive while the screen is stopped, or that are null, are ignored after
        // the progress bar is hidden.
        if (!isRunning || jObj == null) {
            return;
        }
        // A missing "sts" key reads as 0 and falls through to the default branch.
        int status = jObj.optInt("sts", 0);
        switch (status) {
            case 58:
                // получаем все карты, затем отображаем их через адаптер
                List<DynamicModel> models = JSONParser.parseDynamicItem(jObj);
                // A null result means parsing failed and is reported and logged; an empty list
                // leaves the current items shown.
                if (models == null) {
                    Toast.show(this, "Ошибка парсера JSONObject. Код 6", Toast.ERROR);
                    RoboErrorReporter.writeToFile(getClass().getSimpleName() + " Ошибка парсера JSONObject. Код 6", this);
                } else if (models.size() > 0) {
                    adapter.setItems(models);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 59:
                // A missing or empty "url" opens nothing.
                String url = jObj.optString("url", "");
                if (!MTextUtils.isEmpty(url)) {
                    Intent intentOpen = new Intent(this, URLViewerActivity.class);
                    intentOpen.putExtra("url", url);
                    // FORWARD_RESULT hands any result from the URL viewer back to whoever started
                    // this screen.
                    intentOpen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intentOpen);
                }
                break;
            default:
                // Unknown status codes give an alert toast with a sound and vibration.
                Toast.showWithSound(this,
                                    "Команда не распознана",
                                    Toast.ERROR,
                                    R.raw.alert,
                                    SoundUtil.TYPE_VIBRO.VIBRO_4);
                break;
        }
    }
}
