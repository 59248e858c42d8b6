/*
 * Runs a vehicle inspection screen. It downloads a template of photo slots from the inspection
 * server and fills each slot with a stub image, one at a time. The user then captures a photo for
 * each slot through the system camera, and the photos are uploaded together with driver and car
 * details. Control runs loadPhotosTemplate then the loadStubImages chain; takePhoto then
 * onActivityResult then resizePhotoAndSaveCopy on a worker thread; and send, then the server reply
 * on the subscriber, then sendFiles. The list data is shared by these paths and read by the
 * presenter's adapter through getItemByPosition and getItemCount. subscrib must run before send so
 * the tagged reply is handled, and createPhotosDir must run before takePhoto.
 */
package com.melnelio.inspectors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.melnelio.R;
import com.melnelio.check.Check;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.MultipartRequest;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.image_loader.ImageLoader;
import com.melnelio.inspectors.interfaces.AutoInspectionPresenterInterface;
import com.melnelio.ipConfig.MServer;
import com.melnelio.log.Log;
import com.melnelio.model.InspectionAutoPhotoModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.SoundUtil;
import com.melnelio.sort.SortInspectionPhotoModelsByPosition;
import com.melnelio.ui_dialog.SimpleProgressDialog;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.MTextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class AutoInspectionInspector {

    private static final String LOG = "AutoInspectionLog";
    /**
     * REQUEST_CODE_CAMERA matches the camera result in onActivityResult; MAX_IMAGE_SIDE caps the
     * longer side of a saved photo in pixels.
     */
    private static final int REQUEST_CODE_CAMERA = 12, MAX_IMAGE_SIDE = 920;
    /**
     * Directory on external storage that holds both raw captures and their resized copies; the
     * path is built once, when the class loads.
     */
    private static final String PHOTO_LOCATIONS = Environment.getExternalStorageDirectory().toString() + "/Android/data/melnelio/files/inspection_src/";
    /**
     * When the template's car_state equals this value, sendFiles passes false as the third
     * argument of sendInspectionPhotos; any other value, or none, passes true.
     */
    private static final String STATE_QUERY = "state_query";

    /**
     * Current listener on the Sender subject; subscrib replaces it each time it runs, including
     * after an error.
     */
    private Subscriber<ResponseModel> subscriber;
    /**
     * Handler on the main looper, used by the photo worker thread to show its dialog on the UI
     * thread.
     */
    private Handler uiThreadHandler;
    /**
     * Photo slots sorted by position; indices here match adapter rows and the positions passed to
     * takePhoto and deleteImage.
     */
    List<InspectionAutoPhotoModel> data;
    AutoInspectionPresenterInterface presenter;

    private File photoFile, photosDir;

    /**
     * Slot of the capture in progress, or -1 when there is none; takePhoto sets it and the result
     * handling or a failed launch clears it.
     */
    private int takePhotoPosition = -1;
    /**
     * car_state from the last loaded template; null until loadPhotosTemplate succeeds.
     */
    private String curState = null;

    /**
     * Starts with an empty list so getItemCount returns 0 before the template loads.
     */
    public AutoInspectionInspector(AutoInspectionPresenterInterface presenter){
        this.presenter = presenter;
        data = new ArrayList<>();
        uiThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Listens on the main thread for replies tagged INSPECTION_AUTO_ACTV. Status 95 builds a JSON
     * from driver fields in Settings and car fields in the reply, then passes it to sendFiles; 96,
     * 33 and any other code play an alarm and show an error.
     */
    public void subscrib() {
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                presenter.setVisibilitySendButton(View.VISIBLE);
                presenter.setVisibilityProgress(View.GONE);
                Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f!", Toast.ERROR);
                // An rx Subscriber is finished after onError, so a fresh one is created and
                // subscribed so later replies still arrive.
                subscrib();
            }

            @Override
            public void onNext(ResponseModel responseModel) {
                // Every reply restores the send button, since send hid it while waiting.
                presenter.setVisibilitySendButton(View.VISIBLE);
                presenter.setVisibilityProgress(View.GONE);

                // A reply without a response body only shows an error, and even that is skipped
                // for STATUS.WITHOUT_PROCESSING replies.
                if(responseModel.response != null){
                    // A missing sts key reads as -1 and so falls into the default branch.
                    int status = responseModel.response.optInt("sts", -1);
                    switch (status){
                        case 95:
                            // Short server keys are renamed to long field names, e.g. a_num
                            // becomes auto_number; absent keys become empty strings.
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("driver_full_name", Settings.getString("DRIVER_FULL_NAME", ""));
                                obj.put("driver_phone_number", Settings.getString("phoneNumber", ""));
                                obj.put("driver_id", Settings.getString("driverId", ""));
                                obj.put("driver_our", responseModel.response.optString("d_our", ""));
                                obj.put("driver_raskatnik", responseModel.response.optString("d_ras", ""));
                                obj.put("auto_color", responseModel.response.optString("a_col", ""));
                                obj.put("auto_model", responseModel.response.optString("a_mod", ""));
                                obj.put("auto_marka", responseModel.response.optString("a_mar", ""));
                                obj.put("auto_number", responseModel.response.optString("a_num", ""));
                                obj.put("auto_id", responseModel.response.optString("a_id", ""));
                                obj.put("franchising_name", responseModel.response.optString("a_fr_name", ""));
                                obj.put("auto_type", responseModel.response.optString("a_type", ""));
                                obj.put("auto_checker", responseModel.response.optString("a_sh", ""));
                                obj.put("option_branding", responseModel.response.optString("a_brend", ""));
                                obj.put("option_terminal", responseModel.response.optString("a_ter", ""));
                                obj.put("option_chair", responseModel.response.optString("a_kr", ""));
                                obj.put("option_chair_cradle", responseModel.response.optString("a_krl", ""));
                                obj.put("option_booster", responseModel.response.optString("a_bus", ""));
                                obj.put("option_magnets", responseModel.response.optString("a_mgl", ""));
                                obj.put("option_airport", responseModel.response.optString("a_air", ""));
                            } catch (JSONException e) {
                                // On a JSONException the object keeps the fields added before it
                                // and is still uploaded.
                                e.printStackTrace();
                            }

                            sendFiles(obj.toString());
                            break;
                        case 96:
                            SoundUtil.requestPlay(presenter.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                            Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438 \u043e\u0431 \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u0435. \u0421\u0432\u044f\u0436\u0438\u0442\u0435\u0441\u044c \u0441 \u043b\u043e\u0433\u0438\u0441\u0442\u043e\u043c", Toast.ERROR, Toast.LENG_LONG);
                            break;
                        case 33:
                            SoundUtil.requestPlay(presenter.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                            Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435!", Toast.ERROR, Toast.LENG_LONG);
                            break;
                        default:
                            SoundUtil.requestPlay(presenter.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                            Toast.show(presenter.getContext(), "\u041e\u0442\u0432\u0435\u0442 \u043d\u0435 \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u043d. \u041a\u043e\u0434 1", Toast.ERROR, Toast.LENG_LONG);
                            break;
                    }
                }else{
                    if(responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING)Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u0444\u043e\u0442\u043e, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435! \u041a\u043e\u0434 2", Toast.ERROR);
                }
            }
        };

        // The Sender subject is shared with other screens, so the filter keeps only replies tagged
        // for this one; observeOn moves the callbacks to the main thread, where the presenter's
        // views can be touched.
        Sender.newInstance().getPublishSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(responseModel -> responseModel.TAG == Constants.Trans.INSPECTION_AUTO_ACTV)
                .subscribe(subscriber);
    }

    /**
     * Stops delivery to the current subscriber; subscrib must be called again to resume.
     */
    public void unsubscrib() {
        if (subscriber != null)
            subscriber.unsubscribe();
    }

    /**
     * Creates the photo directory and any missing parents; takePhoto and the resize worker write
     * into photosDir, so this must run first.
     */
    public void createPhotosDir(){
        photosDir = new File(PHOTO_LOCATIONS);

        if(!photosDir.exists()){
            photosDir.mkdirs();
        }
    }

    /**
     * Hides the send button and shows progress, then asks the server for this driver's inspection
     * template. Without a stored driverId the screen closes at once.
     */
    public void loadPhotosTemplate(){
        presenter.setVisibilitySendButton(View.GONE);
        presenter.setVisibilityProgress(View.VISIBLE);

        String driverId = Settings.getString("driverId", "");
        if(MTextUtils.isEmpty(driverId)){
            Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435! \u041a\u043e\u0434 3", Toast.ERROR);
            presenter.finish();
            return;
        }

        // On success the response is parsed into data, sorted by position, and car_state is kept.
        // An empty list, a parse error or a network error each end in inspectionServerError, with
        // codes 4, 5 and 6 respectively.
        MultipartRequest request = new MultipartRequest(MServer.getInspectionUrl(),
                Requests.getAutoInspectionState(driverId),
                response -> {
                    JSONObject obj = null;

                    try{
                        obj = new JSONObject(response);
                        data = JSONParser.parseAutoInspectionTemplate(obj);
                        // Sorting runs before the size check, so a null list from the parser
                        // throws here and is reported as code 5 rather than 4.
                        Collections.sort(data, new SortInspectionPhotoModelsByPosition());
                        // getJSONObject throws when body is missing, which is also reported as
                        // code 5.
                        curState = obj.getJSONObject("body").optString("car_state");
                        if(data == null || data.size() <= 0){
                            inspectionServerError(4);
                            return;
                        }
                    }catch (Exception e){
                        inspectionServerError(5);
                        return;
                    }

                    presenter.setVisibilitySendButton(View.VISIBLE);
                    presenter.setVisibilityProgress(View.GONE);
                    presenter.updateAdapter();
                    // Starts the chain that fetches stub images one by one, beginning at slot 0.
                    loadStubImages(0);
                },
                error -> inspectionServerError(6),
                (transfered, progress) -> {});
        Sender.newInstance().send(presenter.getContext(), request);
    }

    /**
     * Shows the generic load error with the numeric code appended, e.g. code 4 makes the text end
     * in 4, then closes the screen.
     */
    private void inspectionServerError(int code){
        inspectionServerError("\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435! \u041a\u043e\u0434 ", code);
    }

    /**
     * When online, this also sends an auto info request tagged WITHOUT_PROCESSING. The subscriber
     * here filters on INSPECTION_AUTO_ACTV, so it does not handle that reply.
     */
    private void inspectionServerError(String text, int code){
        if(Check.isOnline(presenter.getContext())) {
            Sender.newInstance().send(presenter.getContext(),
                    Requests.getAutoInfoWithAutoInspectionCallback(presenter.getContext(), Constants.Trans.WITHOUT_PROCESSING),
                    Constants.Trans.WITHOUT_PROCESSING);
        }

        Toast.show(presenter.getContext(),  text + code, Toast.ERROR);
        presenter.finish();
    }

    /**
     * Loads the stub image for one slot. The callback calls this again with position + 1, so the
     * chain stops once position reaches data.size() or the context is gone. Images are cached for
     * 3 days.
     */
    final void loadStubImages(int position){
        if(data == null || position >= data.size() || presenter.getContext() == null) return;

        ImageLoader.Builder(presenter.getContext(), MServer.getStubImgInspectionUrl(data.get(position).getStubImagePath()))
                .cacheDays(3)
                .intro(new StubImageCallback(this, position));
    }

    /**
     * Puts a loaded stub image into its item and goes on with the next one; after a download from
     * the web or a failure it waits a second first.
     */
    private static class StubImageCallback implements ImageLoader.Callback {
        final AutoInspectionInspector inspector;
        final int position;

        StubImageCallback(AutoInspectionInspector inspector, int position) {
            this.inspector = inspector;
            this.position = position;
        }

        @Override
        public void onLoaded(Bitmap bitmap, ImageLoader.LOADED_FROM loadedFrom) {
            // Stores the bitmap in the slot at this position and refreshes only that adapter row.
            this.inspector.data.get(this.position).setStubImage(bitmap);
            this.inspector.presenter.updateAdapterItem(this.position);
            // A cached image moves on at once, while a web download waits one second before the
            // next request.
            if (loadedFrom == ImageLoader.LOADED_FROM.WEB) {
                new Handler().postDelayed(() -> this.inspector.loadStubImages(this.position + 1), 1000L);
            } else {
                this.inspector.loadStubImages(this.position + 1);
            }
        }

        @Override
        public void onFail() {
            // A failed slot gets no stub, but the chain still continues after a second so the
            // later slots load.
            new Handler().postDelayed(() -> this.inspector.loadStubImages(this.position + 1), 1000L);
        }
    }

    /**
     * Remembers the slot and names the output file photo_<position>.jpg in photosDir, e.g. slot 3
     * gives photo_3.jpg, then asks a camera app to write to it. A retake of the same slot reuses
     * the name.
     */
    public void takePhoto(int position){
        takePhotoPosition = position;
        photoFile = new File(photosDir, "photo_"+ position + ".jpg");

        try{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            presenter.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }catch (Exception e){
            takePhotoPosition = -1;
            if(photoFile != null) photoFile.delete();
            photoFile = null;
            Toast.show(presenter.getContext(), "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0443\u043c\u0435\u044e\u0449\u0435\u0435 \u0441\u043d\u0438\u043c\u0430\u0442\u044c \u0444\u043e\u0442\u043e, \u0441\u043a\u0430\u0447\u0430\u0439\u0442\u0435 \u0438\u0437 PlayMarket", Toast.ERROR, Toast.LENG_LONG);
        }
    }

    /**
     * Uploads every slot's photo with the JSON built in the subscriber, behind a non-cancelable
     * progress dialog that each outcome dismisses.
     */
    private void sendFiles(final String json){

        Log.i(LOG, json);

        final SimpleProgressDialog progressDialog = new SimpleProgressDialog(presenter.getContext(), "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0439, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...");
        progressDialog.show().setCancelable(false);

        String url = MServer.getInspectionUrl();

        Log.i(LOG, "Photos Size: " + data.size());
        MultipartRequest request = new MultipartRequest(url,
                Requests.sendInspectionPhotos(data, json, curState == null || !curState.equals(STATE_QUERY)),
                response -> {
                    Log.i(LOG, "Photos Sended: " + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A missing status reads as 0 and goes to default.
                        switch (obj.optInt("status")){
                            // Status -2 refreshes the list and shows a dialog; the photos are kept
                            // so the user can add the missing ones.
                            case -2:
                                presenter.updateAdapter();
                                MessageDialog.Builder(presenter.getContext())
                                        .title("\u041e\u0448\u0438\u0431\u043a\u0430")
                                        .message("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0432\u0441\u0435 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u0434\u043b\u044f \u043e\u0441\u043c\u043e\u0442\u0440\u0430!")
                                        .build().show();
                                break;
                            case -1:
                                Toast.show(presenter.getContext(), "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438.", Toast.ERROR);
                                break;
                            // Success deletes the local files and resets the slots; the dialog's
                            // OK button closes the screen, and needUpdateIndeterminately is called
                            // on ServiceBase.WorkedData.
                            case 1:
                                clearPhotos();
                                presenter.updateAdapter();

                                MessageDialog.Builder(presenter.getContext())
                                        .title("\u0423\u0441\u043f\u0435\u0448\u043d\u043e")
                                        .message("\u0424\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b")
                                        .positiveButton("OK", (dialog, which) -> presenter.finish())
                                        .isCancelable(false)
                                        .build().show();
                                ServiceBase.WorkedData.needUpdateIndeterminately();
                                break;
                            default:
                                Toast.show(presenter.getContext(), "\u041a\u043e\u043c\u0430\u043d\u0434\u0430 \u043d\u0435 \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u043d\u0430", Toast.ERROR);
                                break;
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430 \u0447\u0442\u0435\u043d\u0438\u044f \u043e\u0442\u0432\u0435\u0442\u0430", Toast.ERROR);
                    }

                    progressDialog.dismiss();
                },
                error -> {
                    Log.i(LOG, "Photos Not Sended: " + error.getMessage());
                    Toast.show(presenter.getContext(), "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435", Toast.ERROR);
                    progressDialog.dismiss();
                },
                (uploaded, progress) -> progressDialog.setProgress(progress));
        Sender.newInstance().send(presenter.getContext(), request);
    }

    /**
     * The worker decodes the capture and scales it so its longer side is MAX_IMAGE_SIDE. It
     * applies the EXIF rotation, stamps the signature and time, and saves a JPEG at quality 50. It
     * deletes the raw file and, for slots that need a face, checks for one before accepting the
     * photo.
     */
    private void resizePhotoAndSaveCopy(){
        // The worker keeps its own slot and file: a capture started meanwhile sets the fields anew
        final int takePhotoPosition = this.takePhotoPosition;
        final File photoFile = this.photoFile;
        this.takePhotoPosition = -1;
        this.photoFile = null;

        new Thread(() -> {
            try {
                // The copy is written beside the original with an rs_ prefix, e.g. photo_3.jpg
                // becomes rs_photo_3.jpg.
                File resizedFile = new File(photosDir, "rs_" + photoFile.getName());
                FileOutputStream os = new FileOutputStream(resizedFile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A mutable bitmap is requested so the signature can be drawn on it even if no
                // later copy is made.
                if (Build.VERSION.SDK_INT >= 11)  options.inMutable = true;
                Bitmap bp = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

                // t is the longer side over the shorter. For example, 4000x3000 gives t ≈ 1.333
                // and a 920x690 result, while 3000x4000 gives 690x920. Images within 920 on both
                // sides keep their size.
                if(bp.getWidth() > MAX_IMAGE_SIDE || bp.getHeight() > MAX_IMAGE_SIDE){
                    float t = (float) Math.max(bp.getWidth(), bp.getHeight()) /
                            Math.min(bp.getWidth(), bp.getHeight());

                    if (bp.getWidth() == Math.max(bp.getWidth(), bp.getHeight()))
                        bp = Bitmap.createScaledBitmap(bp, MAX_IMAGE_SIDE, (int) (MAX_IMAGE_SIDE / t), false);
                    else
                        bp = Bitmap.createScaledBitmap(bp, (int) (MAX_IMAGE_SIDE / t), MAX_IMAGE_SIDE, false);
                }

                try {
                    // Rotation runs after scaling, so the limit applies to the stored bitmap's
                    // longer side whichever way it ends up.
                    Matrix m = getRotateMatrix(photoFile.getAbsolutePath());
                    Bitmap temp;
                    if(m != null){
                        temp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), m, false);
                    }else {
                        temp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight());
                    }
                    // The RGB_565 copy is mutable, as drawSignatureToBitmap needs, and uses half
                    // the bytes per pixel of ARGB_8888.
                    bp = temp.copy(Bitmap.Config.RGB_565, true);
                    temp.recycle();
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    drawSignatureToBitmap(bp);
                }catch (Exception e){
                    e.printStackTrace();
                }

                bp.compress(Bitmap.CompressFormat.JPEG, 50, os);
                os.close();
                // Only the resized copy is kept. The camera's full-size file is removed before any
                // face check, so a rejected photo must be retaken.
                photoFile.delete();

                if (data.get(takePhotoPosition).isFaceRequred()) {
                    // FaceDetector needs an RGB_565 bitmap, as produced by the rotation step, and
                    // here reports at most one face.
                    FaceDetector faceDetector = new FaceDetector(bp.getWidth(), bp.getHeight(), 1);
                    FaceDetector.Face[] faces = new FaceDetector.Face[1];

                    int count = faceDetector.findFaces(bp, faces);
                    // Reject the photo while attempts remain and no confident face was found
                    if (data.get(takePhotoPosition).getNumAttemptTakePhoto() <= MAX_ATTEMP_TO_TAKE_FACE_PHOTO &&
                            ( count <= 0 ||
                            faces[0] == null ||
                            faces[0].confidence() < 0.3)) {

                        // A rejected photo leaves the slot's path and image unchanged, although
                        // its rs_ file has already been written.
                        data.get(takePhotoPosition).incNumAttemptTakePhoto();

                        // Dialogs must be shown on the main thread, so this one is posted to
                        // uiThreadHandler.
                        if(uiThreadHandler != null){
                            uiThreadHandler.post(
                                    () -> MessageDialog.Builder(presenter.getContext())
                                            .title("\u041e\u0448\u0438\u0431\u043a\u0430")
                                            .message("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0442\u044c \u043b\u0438\u0446\u043e \u043d\u0430 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u0435\u0440\u0435\u0441\u043d\u044f\u0442\u044c \u0444\u043e\u0442\u043e!")
                                            .build().show());
                        }else {
                            Toast.show(presenter.getContext(), "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0442\u044c \u043b\u0438\u0446\u043e \u043d\u0430 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u0435\u0440\u0435\u0441\u043d\u044f\u0442\u044c \u0444\u043e\u0442\u043e!", Toast.ERROR, Toast.LENG_LONG);
                        }
                    }else {
                        // An accepted photo stores the resized path for upload and the bitmap for
                        // the row, then refreshes that row.
                        data.get(takePhotoPosition).setPath(resizedFile.getAbsolutePath());
                        data.get(takePhotoPosition).setSmallImage(bp);
                        presenter.updateAdapterItem(takePhotoPosition);
                    }
                }else {
                    data.get(takePhotoPosition).setPath(resizedFile.getAbsolutePath());
                    data.get(takePhotoPosition).setSmallImage(bp);
                    presenter.updateAdapterItem(takePhotoPosition);
                }
            } catch (Exception | OutOfMemoryError ignored) {
                if (ignored instanceof OutOfMemoryError || ignored.getCause() instanceof OutOfMemoryError) {
                    Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430! \u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043e\u043f\u0435\u0440\u0430\u0442\u0438\u0432\u043d\u043e\u0439 \u043f\u0430\u043c\u044f\u0442\u0438", Toast.ERROR);
                    System.gc();
                } else {
                    Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430! \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u0435\u0440\u0435\u0441\u043d\u044f\u0442\u044c", Toast.ERROR);
                }
                ignored.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns a rotation for EXIF orientations 90, 180 and 270, and an identity matrix for any
     * other value, including a missing tag. It returns null only when the file cannot be read.
     */
    private Matrix getRotateMatrix(String path){
        ExifInterface ei;
        try {
            ei = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }

        return matrix;
    }

    /**
     * Draws a signature image 20 px from the bottom-left corner and the current time as HH:mm
     * dd.MM.yyyy near the bottom-right. The black outline is drawn before the white fill so the
     * text reads on any background. The bitmap must be mutable.
     */
    private void drawSignatureToBitmap(Bitmap bmp){
        final int textSize = 14;

        Canvas c = new Canvas(bmp);
        Paint full = new Paint();
        full.setColor(Color.WHITE);
        full.setTextSize(textSize);

        Paint stroke = new Paint();
        stroke.setColor(Color.BLACK);
        stroke.setTextSize(textSize);
        stroke.setStrokeWidth(2f);
        stroke.setStyle(Paint.Style.STROKE);

        Bitmap tempBmp = BitmapFactory.decodeResource(presenter.getContext().getResources(), R.drawable.ic_auto_inspection_signature);
        c.drawBitmap(tempBmp, 20, bmp.getHeight() - tempBmp.getHeight() - 20, full);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
        String date = dateFormat.format(new Date());

        Rect bounds = new Rect();
        full.getTextBounds(date, 0, date.length(), bounds);

        // The 20 px margin is measured to the text baseline minus the text's bound height; e.g. a
        // 920x690 photo with text bounds of 100x11 gives x = 800 and y = 659.
        int x = bmp.getWidth() - 20 - bounds.width();
        int y = bmp.getHeight() - 20 - bounds.height();

        c.drawText(date, x, y, stroke);
        c.drawText(date, x, y, full);
    }

    /**
     * Only a successful camera result with a pending slot and file starts processing. A cancelled
     * capture leaves takePhotoPosition and photoFile set until the next takePhoto overwrites them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            if(takePhotoPosition != -1 && photoFile != null){
                resizePhotoAndSaveCopy();
            }else {
                Toast.show(presenter.getContext(), "\u041e\u0448\u0438\u0431\u043a\u0430. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u0435\u0440\u0435\u0441\u043d\u044f\u0442\u044c \u0444\u043e\u0442\u043e!", Toast.ERROR);
            }
        }
    }

    /**
     * Requires every slot to have an image, then requests auto info tagged INSPECTION_AUTO_ACTV.
     * The reply reaches the subscriber and, with status 95, triggers sendFiles.
     */
    public void send(){
        if(hasAllPhotos()) {

            presenter.setVisibilitySendButton(View.GONE);
            presenter.setVisibilityProgress(View.VISIBLE);
            Sender.newInstance().send(presenter.getContext(),
                    Requests.getAutoInfoWithAutoInspectionCallback(presenter.getContext(), Constants.Trans.INSPECTION_AUTO_ACTV),
                    Constants.Trans.INSPECTION_AUTO_ACTV);
        }else{
            Toast.show(presenter.getContext(), "\u041d\u0443\u0436\u043d\u043e \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u0432\u0441\u0435 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438!", Toast.ERROR);
        }
    }

    /**
     * An empty list counts as complete; a null list is replaced with an empty one and reported as
     * incomplete.
     */
    private boolean hasAllPhotos(){
        if(data != null){
            for (int i = 0; i < data.size(); i++){
                if(!data.get(i).hasImage()){
                    return false;
                }
            }

            return true;
        }

        data = new ArrayList<>();
        return false;
    }

    /**
     * Deletes each slot's file and resets its image and attempt counter.
     */
    private void clearPhotos(){
        if(data != null){
            for (int i = 0; i < data.size(); i++) {
                deleteImage(i);
            }
        }
    }

    /**
     * Slots without a path are left untouched, so their image and attempt counter are not cleared;
     * positions at or past the end are ignored.
     */
    public void deleteImage(int position){
        if(data != null && position < data.size()){
            String path = data.get(position).getPath();

            if(!MTextUtils.isEmpty(path)){
                File f = new File(path);
                if(f.exists()){
                    f.delete();
                }

                data.get(position).deleteImage();
                data.get(position).clearNumAttemptTakePhoto();
            }
        }
    }

    /**
     * Returns null instead of throwing for positions past the end, so the adapter can ask before
     * the template loads.
     */
    public InspectionAutoPhotoModel getItemByPosition(int position){
        return data != null && data.size() > position ? data.get(position) : null;
    }

    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * Upper bound for the attempt counter in the face check of resizePhotoAndSaveCopy.
     */
    private static final int MAX_ATTEMP_TO_TAKE_FACE_PHOTO = 2;
}
