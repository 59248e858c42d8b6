/*
 * Lets the user type a comment, send it as a feedback request and see the server's answer.
 * onCreate subscribes to the shared Sender response stream on the main thread, keeping only
 * responses tagged FEEDBAC, before the send button can be pressed. The button sends the comment
 * text through the same Sender with that tag. A reply with status 92 shows a success toast and
 * closes the screen; any other status shows an error toast and leaves it open. The subscription is
 * dropped in onDestroy.
 */
package com.melnelio.ui_activity.info;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SOSDetailsActivity extends Activity {
    private Subscriber<ResponseModel> subscriber;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_sos_btn);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SOSDetailsActivity.this.finish();
            }
        });
        this.subscriber = new Subscriber<ResponseModel>() {
            public void onCompleted() {
            }

            public void onError(Throwable e) {
            }

            public void onNext(ResponseModel responseModel) {
                // Replies without a body are ignored, and so are stream errors, because onError is
                // empty.
                if (responseModel.response != null) {
                    if (responseModel.response.optInt("sts", 0) == 92) {
                        Toast.show(SOSDetailsActivity.this, "Сообщение отправлено!", Toast.OK);
                        SOSDetailsActivity.this.finish();
                        return;
                    }
                    Toast.show(SOSDetailsActivity.this, "Сообщение не отправлено!", Toast.ERROR);
                }
            }
        };
        Sender.newInstance().getPublishSubject().observeOn(AndroidSchedulers.mainThread()).filter(new Func1<ResponseModel, Boolean>() {
            public Boolean call(ResponseModel responseModel) {
                return responseModel.TAG == Constants.Trans.FEEDBAC;
            }
        }).subscribe(this.subscriber);
        final TextView comment = (TextView) findViewById(R.id.comment);
        findViewById(R.id.sendMess).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same FEEDBAC tag is passed to both the request and send, and it is what the
                // filter above matches.
                Sender.newInstance().send(SOSDetailsActivity.this, Requests.feedbackDriver(SOSDetailsActivity.this, comment.getText().toString(), 0, Constants.Trans.FEEDBAC), Constants.Trans.FEEDBAC);
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.subscriber != null) {
            // Unsubscribing here stops onNext from showing toasts or calling finish on a destroyed
            // activity.
            this.subscriber.unsubscribe();
        }
    }
}
