/*
 * Backs the navigation drawer panel, showing the driver's name, rating, photo, ID, car type and a
 * menu list whose clicks are forwarded to the host MainActivity. On each start it shows cached
 * driver data from Settings at once. If the last update is over an hour old, it also asks the
 * server again through Sender, subscribing to responses tagged DRAWER_MENU and caching the new
 * name, rating and image URL. The photo is loaded through ImageLoader from the cached URL and
 * forced to reload once a day. The public update methods let the activity refresh the car type and
 * menu rows.
 */
package com.melnelio.ui_fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.adapters.DrawerMenuAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.MLinearLayoutManager;
import com.melnelio.custom_view.CircularImageView;
import com.melnelio.db.Settings;
import com.melnelio.image_loader.ImageLoader;
import com.melnelio.ipConfig.MServer;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.utils.MTextUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DrawerMenuFragment extends Fragment {
    private CircularImageView imgDriver;
    private TextView name, rate;
    private DrawerMenuAdapter menuAdapter;
    private String driverId = "";
    private TextView classAuto;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drawer_menu, container, false);
        imgDriver = (CircularImageView) v.findViewById(R.id.drawerImg);
        name = (TextView) v.findViewById(R.id.drawerName);
        rate = (TextView) v.findViewById(R.id.drawerRate);
        classAuto = (TextView) v.findViewById(R.id.autoType);


        RecyclerView r = (RecyclerView) v.findViewById(R.id.recyclerView);
        r.setFocusable(false);
        r.setLayoutManager(new MLinearLayoutManager(getActivity()));
        // The host activity is cast to MainActivity for both the theme and click handling, so the
        // fragment only works inside that activity.
        menuAdapter = new DrawerMenuAdapter(getActivity(), ((MainActivity) getActivity()).getCurrentTheme(), view -> {
            // getChildAdapterPosition gives a negative value for a view without an adapter
            // position, and such clicks are ignored.
            int id = r.getChildAdapterPosition(view);
            if (id >= 0) {
                ((MainActivity) getActivity()).onClick(menuAdapter.getIdItem(id));
            }
        });

        r.setAdapter(menuAdapter);
        r.setNestedScrollingEnabled(false);
        // Read once when the view is created and reused later to build the photo URL.
        driverId = Settings.getString("driverId", "");
        ((TextView) v.findViewById(R.id.vers)).setText("v 1.60");
        ((TextView) v.findViewById(R.id.driverId)).setText("Персональный номер: " + driverId);
        return v;
    }

    public void setAutoType() {
        // A car type of -1 means none is set, and the label is cleared.
        if (ServiceBase.WorkedData.getCurrTypeAuto() != -1) {
            classAuto.setText(Html.fromHtml("<font>Тип авто: </font>" + "<font color='#2797bd'>" + MTextUtils.getTypeAuto(ServiceBase.WorkedData.getCurrTypeAuto())));
        } else {
            classAuto.setText("");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        updateDriverInfoIfNeeded();
        Log.i("updateDriverInfoIfNeeded", "OnStart");
    }

    private void updateDriverInfoIfNeeded() {
        // A missing timestamp defaults to -1, making the difference larger than the current time,
        // so the first start always fetches. If the last update was 30 minutes ago, the difference
        // is 1,800,000 ms and only the cached photo is loaded.
        long leftTimeToUpdateDriverInfo = System.currentTimeMillis() - Settings.getLong("LEFT_TIME_UPDATE_DRIVER_INFO", -1L);
        // driver info is requested from the server at most once an hour
        if (leftTimeToUpdateDriverInfo > 3600000L) {
            // The subscription is made before the request below is sent so the tagged reply can
            // reach it. Results are moved to the main thread because onNext updates views.
            Sender.newInstance().getPublishSubject().filter(responseModel -> responseModel.TAG == Constants.Trans.DRAWER_MENU)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ResponseModel>() {
                @Override
                public void onCompleted() {
                }

                // Errors are ignored; since no timestamp is saved, the next onStart tries again.
                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(ResponseModel responseModel) {
                    Log.i("updateDriverInfoIfNeeded", "tut" + responseModel.response);
                    if (responseModel.response != null) {
                        // The timestamp is saved only for a non-null response, so an empty reply
                        // leads to another request on the next start.
                        Settings.setSetting("LEFT_TIME_UPDATE_DRIVER_INFO", System.currentTimeMillis());

                        Settings.setSetting("DRIVER_FULL_NAME", responseModel.response.optString("fio", "Ваше имя"));
                        Settings.setSetting("DRIVER_RATE", responseModel.response.optString("dr_r", "0"));
                        Settings.setSetting("IMG_CODE", responseModel.response.optString("dr_img_code", ""));
                        name.setText(Settings.getString("DRIVER_FULL_NAME", "Ваше имя"));
                        rate.setText(Settings.getString("DRIVER_RATE", "0"));
                        // The image URL combines the server's image code with the driver ID read
                        // when the view was created, and loadImage then reads it back from
                        // Settings.
                        Settings.setSetting("DRIVER_IMG_URL", MServer.newInstance().getUrlApiIMG() + Requests.getImageDriver(responseModel.response.optString("dr_img_code", ""),driverId));
                        loadImage();

                    }
                    // Ends this subscription after the first tagged response, whether or not it
                    // carried data.
                    unsubscribe();
                }
            });
            Sender.newInstance().send(getActivity(), Requests.getDriverInfo(getActivity()), Constants.Trans.DRAWER_MENU);
        }else{
            // In the fetch branch the photo is loaded only after the reply arrives and its URL is
            // stored.
            loadImage();
        }
        // Cached values are shown at once; a later server reply overwrites them in onNext.
        name.setText(Settings.getString("DRIVER_FULL_NAME", "Ваше имя"));
        rate.setText(Settings.getString("DRIVER_RATE", "0"));
    }


    private void loadImage(){
        String urlImg = Settings.getString("DRIVER_IMG_URL", "");
        // An empty URL means no image code has been stored yet, and nothing is loaded, not even
        // the placeholder.
        if (!MTextUtils.isEmpty(urlImg)) {
            boolean isReload = false;
            // The photo's age is measured from its last load. Above 24 hours (86 400 000 ms) the
            // cached image is invalidated and fetched again.
            long leftTimeLoadImg = System.currentTimeMillis() - Settings.getLong("LEFT_TIME_LOAD_PHOTO", -1L);
            // the cached photo is invalidated once a day
            if (leftTimeLoadImg > 86400000L) {
                // The timestamp is stored before the load, so a failed load is not forced again
                // until the next day.
                Settings.setSetting("LEFT_TIME_LOAD_PHOTO", System.currentTimeMillis());
                isReload = true;
            }
            ImageLoader imgLoader = ImageLoader.Builder(getActivity(), urlImg);
            imgLoader.placeHolder(R.drawable.ic_face_white);
            if (isReload) {
                // Only a daily reload drops the previous cached copy; otherwise the loader may
                // reuse it.
                imgLoader.invalidatePrev();
            }
            imgLoader.intro(imgDriver);
        }
    }

    public void updateSOSStatus() {
        // Re-binds only the first menu row.
        menuAdapter.notifyItemChanged(0);
    }

    /**
     * Both methods pass refresh requests to the adapter without touching the header views.
     */
    public void updateNum() {
        menuAdapter.updateNum();
    }

    public void updateAdapter() {
        menuAdapter.update();
    }

}
