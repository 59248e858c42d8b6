/*
 * Order book: opened by reply 80 with the whole reply in the "obj" extra. It shows the driver's
 * current book entry ("ID", "DAT", "A_IN"; none when "ID" is empty) and lets the driver write a new
 * one: a street and a house picked from look-ups on the general map API (typed text is sent after
 * a pause by two handlers), a date and either an exact time or, with the switch on, a time
 * interval. Writing and cancelling ask for confirmation in orderBook(boolean). All replies come
 * tagged ORDER_BOOK_ACTV: look-ups carry a "response" array, the book command answers with sts 80
 * (the new state) and an optional MMSG. The nested classes at its end are this screen's
 * listeners.
 */
package com.melnelio.ui_activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melnelio.R;
import com.melnelio.adapters.SearchObjectAddressesAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.ipConfig.MServer;
import com.melnelio.model.ObjectModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.MTextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class OrderBookActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private static final int SEARCH_DELAY = 700;

    private AutoCompleteTextView street, house;
    private SearchObjectAddressesAdapter streetAdapter, houseAdapter;
    private ObjectModel selectedStreet, selectedBuild;
    /**
     * Which look-up was sent last, so its reply goes to the right field.
     */
    private boolean isStreetSearch;
    private Button date, time, timeFrom, timeTo, cancelBook;
    private String dateValue, timeValue, timeFromValue, timeToValue, bookId = "";
    private CompoundButton interval;
    private View intervalLayout, progressBar;
    private ScrollView scrollView;
    private TextView currentBook;

    private Subscriber<ResponseModel> subscriber;

    private Handler streetHandler = new Handler(StreetSearch.create(this));
    private Handler houseHandler = new Handler(HouseSearch.create(this));

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_book);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Книга заказов");

        findViewById(R.id.back).setOnClickListener(BackClick.create(this));
        findViewById(R.id.book).setOnClickListener(BookClick.create(this));

        progressBar = findViewById(R.id.progressBar);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        currentBook = (TextView) findViewById(R.id.currentBook);

        street = (AutoCompleteTextView) findViewById(R.id.street);
        house = (AutoCompleteTextView) findViewById(R.id.house);
        streetAdapter = new SearchObjectAddressesAdapter(this);
        streetAdapter.setData(new ArrayList<>());
        houseAdapter = new SearchObjectAddressesAdapter(this);
        houseAdapter.setData(new ArrayList<>());
        street.setAdapter(streetAdapter);
        house.setAdapter(houseAdapter);
        house.setThreshold(1);
        street.setOnItemClickListener(StreetChosen.create(this));
        house.setOnItemClickListener(HouseChosen.create(this));
        // Typing drops the chosen item and asks for a look-up once the driver pauses.
        street.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectedStreet = null;
                selectedBuild = null;
                streetHandler.removeMessages(0);
                if (s.length() >= 2)
                    streetHandler.sendEmptyMessageDelayed(0, SEARCH_DELAY);
            }
        });
        house.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectedBuild = null;
                houseHandler.removeMessages(0);
                if (s.length() >= 1 && selectedStreet != null)
                    houseHandler.sendEmptyMessageDelayed(0, SEARCH_DELAY);
            }
        });

        cancelBook = (Button) findViewById(R.id.cancelBook);
        cancelBook.setOnClickListener(CancelBookClick.create(this));

        final int dialogTheme = getCurrentTheme() == THEME_DARK ?
                android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        time = (Button) findViewById(R.id.time);
        date = (Button) findViewById(R.id.date);
        timeFrom = (Button) findViewById(R.id.timeFrom);
        timeTo = (Button) findViewById(R.id.timeTo);
        time.setOnClickListener(TimeClick.create(this, dialogTheme));
        date.setOnClickListener(DateClick.create(this, dialogTheme));
        timeFrom.setOnClickListener(TimeFromClick.create(this, dialogTheme));
        timeTo.setOnClickListener(TimeToClick.create(this, dialogTheme));

        intervalLayout = findViewById(R.id.intervalLayout);
        interval = (CompoundButton) findViewById(R.id.interval);
        interval.setOnCheckedChangeListener(this);

        JSONObject obj;
        try {
            obj = new JSONObject(getIntent().getStringExtra("obj"));
        } catch (Exception e) {
            obj = new JSONObject();
        }
        showBook(obj);

        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(ResponseModel responseModel) {
                if (responseModel.response != null) {
                    processingResponse(responseModel.response);
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                        Toast.show(OrderBookActivity.this, "Ошибка подключения!", Toast.ERROR);
                    }
                }
            }
        };
        Sender.newInstance().getPublishSubject()
                .filter(OrderBookReplies.getInstance())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        streetHandler.removeMessages(0);
        houseHandler.removeMessages(0);
        if (subscriber != null) subscriber.unsubscribe();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_info:
                sendBroadcast(new Intent("ACTION_OPEN_INSTRUCTION")
                        .putExtra("EXTRA_INSTRUCTION_PAGE_NAME", Constants.PageName.BOOK_ORDERS));
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The switch chooses between an exact time and a time interval.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        time.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        intervalLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        scrollView.post(ScrollDown.create(this));
    }

    private void showBook(JSONObject obj) {
        bookId = obj.optString("ID", "");
        if (MTextUtils.isEmpty(bookId)) {
            currentBook.setText("Записей в книге заказов нет");
        } else {
            currentBook.setText("Записан заказ: " + obj.optString("DAT") + "\n" + obj.optString("A_IN"));
        }
        cancelBook.setEnabled(!MTextUtils.isEmpty(bookId));
    }

    private void processingResponse(JSONObject jObj) {
        if (jObj.has("response")) {
            if (isStreetSearch) {
                streetAdapter.setData(JSONParser.getStreets(jObj));
                showFound(street, streetAdapter);
            } else {
                houseAdapter.setData(JSONParser.getBuild(jObj));
                showFound(house, houseAdapter);
            }
            return;
        }
        progressBar.setVisibility(View.GONE);
        int status = jObj.optInt("sts", -1);
        if (status == 80)
            showBook(jObj);
        if (jObj.has("MMSG"))
            MessageDialog.Builder(this).title("Книга заказов").message(jObj.optString("MMSG")).build().show();
        else if (status != 80)
            Toast.show(this, "Команда не распознана!", Toast.ERROR);
    }

    private void showFound(AutoCompleteTextView view, SearchObjectAddressesAdapter adapter) {
        adapter.notifyDataSetChanged();
        if (adapter.getCount() > 0)
            view.showDropDown();
        else
            Toast.show(this, "Ничего не найдено", Toast.INFO);
    }

    void orderBook(boolean book) {
        if (book) {
            if (selectedStreet == null || selectedBuild == null) {
                Toast.show(this, "Выберите улицу и дом из списка", Toast.ERROR);
                return;
            }
            if (dateValue == null || (interval.isChecked() ? timeFromValue == null || timeToValue == null : timeValue == null)) {
                Toast.show(this, "Укажите дату и время", Toast.ERROR);
                return;
            }
        }
        MessageDialog.Builder(this)
                .title("Подтверждение")
                .message(book ? "Записать заказ в книгу заказов?" : "Отменить запись в книге заказов?")
                .negativeButton("Отмена")
                .positiveButton(book ? "Записать" : "Отменить запись", BookConfirmed.create(this, book))
                .build().show();
    }

    private static String formatTime(int hourOfDay, int minute) {
        return String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
    }

    private void showTimePicker(int theme, TimePickerDialog.OnTimeSetListener listener) {
        Calendar c = Calendar.getInstance();
        new TimePickerDialog(this, theme, listener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    final void onBackClick(View view) {
        finish();
    }

    final void onBookClick(View view) {
        orderBook(true);
    }

    final void onStreetChosen(AdapterView adapterView, View view, int position, long id) {
        ObjectModel model = streetAdapter.getItem(position);
        street.setText(model.name, false);
        streetHandler.removeMessages(0);
        selectedStreet = model;
        house.setText("");
        house.requestFocus();
    }

    final void onHouseChosen(AdapterView adapterView, View view, int position, long id) {
        ObjectModel model = houseAdapter.getItem(position);
        house.setText(model.name, false);
        houseHandler.removeMessages(0);
        selectedBuild = model;
    }

    final void onCancelBookClick(View view) {
        orderBook(false);
    }

    final void setTime(TimePicker timePicker, int hourOfDay, int minute) {
        timeValue = formatTime(hourOfDay, minute);
        time.setText(timeValue);
    }

    final void onTimeClick(int theme, View view) {
        showTimePicker(theme, TimeSet.create(this));
    }

    final void setDate(DatePicker datePicker, int year, int month, int dayOfMonth) {
        dateValue = String.format(Locale.US, "%02d.%02d.%04d", dayOfMonth, month + 1, year);
        date.setText(dateValue);
    }

    final void onDateClick(int theme, View view) {
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, theme, DateSet.create(this),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    final void setTimeFrom(TimePicker timePicker, int hourOfDay, int minute) {
        timeFromValue = formatTime(hourOfDay, minute);
        timeFrom.setText(timeFromValue);
    }

    final void onTimeFromClick(int theme, View view) {
        showTimePicker(theme, TimeFromSet.create(this));
    }

    final void setTimeTo(TimePicker timePicker, int hourOfDay, int minute) {
        timeToValue = formatTime(hourOfDay, minute);
        timeTo.setText(timeToValue);
    }

    final void onTimeToClick(int theme, View view) {
        showTimePicker(theme, TimeToSet.create(this));
    }

    static Boolean isOrderBookReply(ResponseModel responseModel) {
        return responseModel.TAG == Constants.Trans.ORDER_BOOK_ACTV;
    }

    /**
     * Street look-up with the typed text.
     */
    final boolean searchStreets(Message message) {
        isStreetSearch = true;
        Sender.newInstance().send(this, MServer.newInstance().getUrlApiGeneralMap(),
                Requests.getStreets(this, street.getText().toString()), Constants.Trans.ORDER_BOOK_ACTV, true);
        return true;
    }

    /**
     * House look-up in the chosen street with the typed text.
     */
    final boolean searchHouses(Message message) {
        if (selectedStreet == null) return true;
        isStreetSearch = false;
        Sender.newInstance().send(this, MServer.newInstance().getUrlApiGeneralMap(),
                Requests.getBuild(this, selectedStreet.id, house.getText().toString()), Constants.Trans.ORDER_BOOK_ACTV, true);
        return true;
    }

    final void scrollDown() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Confirmed: writes the entry (street, house, its coordinates, date, time or interval) or
     * cancels the current one, with cmd "80" and the flag 1/0.
     */
    final void onBookConfirmed(boolean book, DialogInterface dialogInterface, int which) {
        Map<String, String> params = new HashMap<>();
        if (book) {
            params.put("street", selectedStreet.name);
            params.put("street_id", selectedStreet.id);
            params.put("house", selectedBuild.name);
            params.put("lat", String.valueOf(selectedBuild.loc.latitude));
            params.put("lng", String.valueOf(selectedBuild.loc.longitude));
            params.put("date", dateValue);
            if (interval.isChecked()) {
                params.put("time_from", timeFromValue);
                params.put("time_to", timeToValue);
            } else {
                params.put("time", timeValue);
            }
        }
        progressBar.setVisibility(View.VISIBLE);
        Sender.newInstance().send(this, Requests.command(this, "80", book ? "1" : "0", book ? "0" : bookId, "", params),
                Constants.Trans.ORDER_BOOK_ACTV);
    }

    private static final class StreetSearch implements Handler.Callback {
        private final OrderBookActivity activity;

        private StreetSearch(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static Handler.Callback newInstance(OrderBookActivity orderBookActivity) {
            return new StreetSearch(orderBookActivity);
        }

        public static Handler.Callback create(OrderBookActivity orderBookActivity) {
            return new StreetSearch(orderBookActivity);
        }

        @Override
        public boolean handleMessage(Message message) {
            return this.activity.searchStreets(message);
        }
    }

    private static final class HouseSearch implements Handler.Callback {
        private final OrderBookActivity activity;

        private HouseSearch(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static Handler.Callback newInstance(OrderBookActivity orderBookActivity) {
            return new HouseSearch(orderBookActivity);
        }

        public static Handler.Callback create(OrderBookActivity orderBookActivity) {
            return new HouseSearch(orderBookActivity);
        }

        @Override
        public boolean handleMessage(Message message) {
            return this.activity.searchHouses(message);
        }
    }

    private static final class BackClick implements View.OnClickListener {
        private final OrderBookActivity activity;

        private BackClick(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static View.OnClickListener newInstance(OrderBookActivity orderBookActivity) {
            return new BackClick(orderBookActivity);
        }

        public static View.OnClickListener create(OrderBookActivity orderBookActivity) {
            return new BackClick(orderBookActivity);
        }

        @Override
        public void onClick(View view) {
            this.activity.onBackClick(view);
        }
    }

    private static final class BookClick implements View.OnClickListener {
        private final OrderBookActivity activity;

        private BookClick(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static View.OnClickListener newInstance(OrderBookActivity orderBookActivity) {
            return new BookClick(orderBookActivity);
        }

        public static View.OnClickListener create(OrderBookActivity orderBookActivity) {
            return new BookClick(orderBookActivity);
        }

        @Override
        public void onClick(View view) {
            this.activity.onBookClick(view);
        }
    }

    private static final class StreetChosen implements AdapterView.OnItemClickListener {
        private final OrderBookActivity activity;

        private StreetChosen(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static AdapterView.OnItemClickListener newInstance(OrderBookActivity orderBookActivity) {
            return new StreetChosen(orderBookActivity);
        }

        public static AdapterView.OnItemClickListener create(OrderBookActivity orderBookActivity) {
            return new StreetChosen(orderBookActivity);
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            this.activity.onStreetChosen(adapterView, view, position, id);
        }
    }

    private static final class HouseChosen implements AdapterView.OnItemClickListener {
        private final OrderBookActivity activity;

        private HouseChosen(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static AdapterView.OnItemClickListener newInstance(OrderBookActivity orderBookActivity) {
            return new HouseChosen(orderBookActivity);
        }

        public static AdapterView.OnItemClickListener create(OrderBookActivity orderBookActivity) {
            return new HouseChosen(orderBookActivity);
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            this.activity.onHouseChosen(adapterView, view, position, id);
        }
    }

    private static final class CancelBookClick implements View.OnClickListener {
        private final OrderBookActivity activity;

        private CancelBookClick(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static View.OnClickListener newInstance(OrderBookActivity orderBookActivity) {
            return new CancelBookClick(orderBookActivity);
        }

        public static View.OnClickListener create(OrderBookActivity orderBookActivity) {
            return new CancelBookClick(orderBookActivity);
        }

        @Override
        public void onClick(View view) {
            this.activity.onCancelBookClick(view);
        }
    }

    private static final class TimeClick implements View.OnClickListener {
        private final OrderBookActivity activity;
        private final int theme;

        private TimeClick(OrderBookActivity orderBookActivity, int theme) {
            this.activity = orderBookActivity;
            this.theme = theme;
        }

        private static View.OnClickListener newInstance(OrderBookActivity orderBookActivity, int theme) {
            return new TimeClick(orderBookActivity, theme);
        }

        public static View.OnClickListener create(OrderBookActivity orderBookActivity, int theme) {
            return new TimeClick(orderBookActivity, theme);
        }

        @Override
        public void onClick(View view) {
            this.activity.onTimeClick(this.theme, view);
        }
    }

    private static final class DateClick implements View.OnClickListener {
        private final OrderBookActivity activity;
        private final int theme;

        private DateClick(OrderBookActivity orderBookActivity, int theme) {
            this.activity = orderBookActivity;
            this.theme = theme;
        }

        private static View.OnClickListener newInstance(OrderBookActivity orderBookActivity, int theme) {
            return new DateClick(orderBookActivity, theme);
        }

        public static View.OnClickListener create(OrderBookActivity orderBookActivity, int theme) {
            return new DateClick(orderBookActivity, theme);
        }

        @Override
        public void onClick(View view) {
            this.activity.onDateClick(this.theme, view);
        }
    }

    private static final class TimeFromClick implements View.OnClickListener {
        private final OrderBookActivity activity;
        private final int theme;

        private TimeFromClick(OrderBookActivity orderBookActivity, int theme) {
            this.activity = orderBookActivity;
            this.theme = theme;
        }

        private static View.OnClickListener newInstance(OrderBookActivity orderBookActivity, int theme) {
            return new TimeFromClick(orderBookActivity, theme);
        }

        public static View.OnClickListener create(OrderBookActivity orderBookActivity, int theme) {
            return new TimeFromClick(orderBookActivity, theme);
        }

        @Override
        public void onClick(View view) {
            this.activity.onTimeFromClick(this.theme, view);
        }
    }

    private static final class TimeToClick implements View.OnClickListener {
        private final OrderBookActivity activity;
        private final int theme;

        private TimeToClick(OrderBookActivity orderBookActivity, int theme) {
            this.activity = orderBookActivity;
            this.theme = theme;
        }

        private static View.OnClickListener newInstance(OrderBookActivity orderBookActivity, int theme) {
            return new TimeToClick(orderBookActivity, theme);
        }

        public static View.OnClickListener create(OrderBookActivity orderBookActivity, int theme) {
            return new TimeToClick(orderBookActivity, theme);
        }

        @Override
        public void onClick(View view) {
            this.activity.onTimeToClick(this.theme, view);
        }
    }

    private static final class OrderBookReplies implements Func1 {
        private static final OrderBookReplies instance = new OrderBookReplies();

        private OrderBookReplies() {
        }

        public static Func1 getInstance() {
            return instance;
        }

        @Override
        public Object call(Object obj) {
            return OrderBookActivity.isOrderBookReply((ResponseModel) obj);
        }
    }

    private static final class ScrollDown implements Runnable {
        private final OrderBookActivity activity;

        private ScrollDown(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static Runnable newInstance(OrderBookActivity orderBookActivity) {
            return new ScrollDown(orderBookActivity);
        }

        public static Runnable create(OrderBookActivity orderBookActivity) {
            return new ScrollDown(orderBookActivity);
        }

        @Override
        public void run() {
            this.activity.scrollDown();
        }
    }

    private static final class BookConfirmed implements DialogInterface.OnClickListener {
        private final OrderBookActivity activity;
        private final boolean book;

        private BookConfirmed(OrderBookActivity orderBookActivity, boolean book) {
            this.activity = orderBookActivity;
            this.book = book;
        }

        private static DialogInterface.OnClickListener newInstance(OrderBookActivity orderBookActivity, boolean book) {
            return new BookConfirmed(orderBookActivity, book);
        }

        public static DialogInterface.OnClickListener create(OrderBookActivity orderBookActivity, boolean book) {
            return new BookConfirmed(orderBookActivity, book);
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            this.activity.onBookConfirmed(this.book, dialogInterface, which);
        }
    }

    private static final class TimeToSet implements TimePickerDialog.OnTimeSetListener {
        private final OrderBookActivity activity;

        private TimeToSet(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static TimePickerDialog.OnTimeSetListener newInstance(OrderBookActivity orderBookActivity) {
            return new TimeToSet(orderBookActivity);
        }

        public static TimePickerDialog.OnTimeSetListener create(OrderBookActivity orderBookActivity) {
            return new TimeToSet(orderBookActivity);
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            this.activity.setTimeTo(timePicker, hourOfDay, minute);
        }
    }

    private static final class TimeFromSet implements TimePickerDialog.OnTimeSetListener {
        private final OrderBookActivity activity;

        private TimeFromSet(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static TimePickerDialog.OnTimeSetListener newInstance(OrderBookActivity orderBookActivity) {
            return new TimeFromSet(orderBookActivity);
        }

        public static TimePickerDialog.OnTimeSetListener create(OrderBookActivity orderBookActivity) {
            return new TimeFromSet(orderBookActivity);
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            this.activity.setTimeFrom(timePicker, hourOfDay, minute);
        }
    }

    private static final class DateSet implements DatePickerDialog.OnDateSetListener {
        private final OrderBookActivity activity;

        private DateSet(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static DatePickerDialog.OnDateSetListener newInstance(OrderBookActivity orderBookActivity) {
            return new DateSet(orderBookActivity);
        }

        public static DatePickerDialog.OnDateSetListener create(OrderBookActivity orderBookActivity) {
            return new DateSet(orderBookActivity);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            this.activity.setDate(datePicker, year, month, dayOfMonth);
        }
    }

    private static final class TimeSet implements TimePickerDialog.OnTimeSetListener {
        private final OrderBookActivity activity;

        private TimeSet(OrderBookActivity orderBookActivity) {
            this.activity = orderBookActivity;
        }

        private static TimePickerDialog.OnTimeSetListener newInstance(OrderBookActivity orderBookActivity) {
            return new TimeSet(orderBookActivity);
        }

        public static TimePickerDialog.OnTimeSetListener create(OrderBookActivity orderBookActivity) {
            return new TimeSet(orderBookActivity);
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            this.activity.setTime(timePicker, hourOfDay, minute);
        }
    }
}
