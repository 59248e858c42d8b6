/*
 * Asks the user to confirm, and on "yes" sends a command through Sender, then waits for a response
 * tagged CONFIRM_CLIENT_IN_CAR on Sender's publish subject. A response with a non-null payload
 * closes the screen; any other outcome shows an error toast and restores the content so the user
 * can try again. A sound plays on creation and on each new intent. The subscription is created in
 * onCreate and released in onDestroy.
 */
package com.melnelio.ui_dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_activity.BaseActivity;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ConfirmClientInCarDialog extends BaseDialog {
    private Subscriber<ResponseModel> subscriber;
    private View progressBar, content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_client_in_car);
        findViewById(R.id.parent).setBackgroundResource(
                getCurrentTheme() == BaseActivity.THEME_DARK ?
                R.drawable.background_dialog_booking_order_dark : R.drawable.background_dialog_booking_order_light);


        findViewById(R.id.no).setOnClickListener(v -> finish());

        progressBar = findViewById(R.id.progressBar);
        content = findViewById(R.id.content);

        // onCompleted and onError both count as failure; only onNext with a non-null response
        // finishes the screen.
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {
                response(false);

            }

            @Override
            public void onError(Throwable e) {
                response(false);
            }

            @Override
            public void onNext(ResponseModel responseModel) {
                response(responseModel.response != null);
            }
        };
        // Subscribing before the yes button is wired means a reply cannot arrive unobserved;
        // observing on the main thread is needed because response() changes views, and the tag
        // filter ignores replies to other requests.
        Sender.newInstance().getPublishSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(responseModel -> responseModel.TAG == Constants.Trans.CONFIRM_CLIENT_IN_CAR)
                .subscribe(subscriber);

        findViewById(R.id.yes).setOnClickListener(v -> {
            // Content is swapped for the progress bar while the request is pending; response()
            // swaps them back on failure.
            content.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            Sender.newInstance().send(this, Requests.command(
                    this, "2", "22", "0", "", Constants.Trans.CONFIRM_CLIENT_IN_CAR),
                    Constants.Trans.CONFIRM_CLIENT_IN_CAR);
        });
        playSound();

    }

    private void response(boolean isOk) {
        if(!isOk){
            Toast.show(this, "Ошибка!", Toast.ERROR);
            // Hiding the progress bar and showing the content again lets the user press yes once
            // more.
            progressBar.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }else {
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        playSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops later responses from calling response() on a destroyed screen.
        if (subscriber != null) subscriber.unsubscribe();
    }

    private void playSound() {
        SoundUtil.requestPlay(this, R.raw.r_0, 80);
    }
}
