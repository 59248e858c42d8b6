/*
 * Builds the app's settings screen as a RecyclerView, where each row shows a setting's title and a
 * one-line summary of its stored value. A fixed position-to-id map, filled in the constructor,
 * sets the row order. Binding looks up the row's id, takes the title from a switch, and builds the
 * summary from Settings, SoundUtil or MapUtils. Row taps go to the listener given to the
 * constructor, which receives the tapped cell view.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.db.Settings;
import com.melnelio.services.SoundUtil;
import com.melnelio.utils.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class AppSettingsAdapter extends RecyclerView.Adapter<AppSettingsAdapter.Holder> {

    /**
     * Setting ids. The sound ids 0 to 3 are also passed to SoundUtil.TYPE_SOUND.from and built
     * into the volume key, so their values matter outside this class.
     */
    public static final int SOUND_GPS = 0;
    public static final int SOUND_REQUEST = 1;
    public static final int SOUND_HOT_ORDER = 2;
    public static final int SOUND_SMS = 3;
    public static final int BTN_CONFIG = 4;
    public static final int APP_FOR_ROUTE  = 5;
    public static final int NEW_MESS_DIALOG = 6;
    public static final int APP_FONT_SIZE = 7;
    public static final int SOUND_NEED_INSPECTION = 8;

    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;
    /**
     * Maps list position to setting id. initData, not the id values, sets the order of rows on
     * screen.
     */
    private Map<Integer,Integer> data=new HashMap<>();

    public AppSettingsAdapter(Context ctx, View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        inflater = LayoutInflater.from(ctx);
        initData();
    }

    /**
     * Each put uses the current size as its key, so rows get consecutive positions from 0.
     * APP_FOR_ROUTE sits at 0, APP_FONT_SIZE at 1, and so on down to SOUND_REQUEST at 8.
     */
    private void initData(){
        data.put(data.size(),APP_FOR_ROUTE);
        data.put(data.size(),APP_FONT_SIZE);
        data.put(data.size(),BTN_CONFIG);
        data.put(data.size(),SOUND_NEED_INSPECTION);
        data.put(data.size(),NEW_MESS_DIALOG);
        data.put(data.size(),SOUND_SMS);
        data.put(data.size(),SOUND_HOT_ORDER);
        data.put(data.size(),SOUND_GPS);
        data.put(data.size(),SOUND_REQUEST);
    }

    /**
     * The map value is auto-unboxed, so a position outside 0..8 finds null and throws
     * NullPointerException.
     */
    public int getIdForPosition(int pos){
        return data.get(pos);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v=inflater.inflate(R.layout.cell_app_settings,parent,false);
        // The null check lets the adapter be built without a listener. The listener gets the cell
        // view, not a position.
        v.setOnClickListener(view -> {
            if(onClickListener!=null)onClickListener.onClick(view);
        });
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int id=getIdForPosition(position);

        holder.title.setText(getTitleForId(id));
        holder.subtitle.setText(getSavedData(id));
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    private String getTitleForId(int id){
        String title="";
        switch (id) {
            case SOUND_GPS:
                title = "Звуковой сигнал при потере связи GLONASS/GPS";
                break;
            case SOUND_REQUEST:
                title = "Звуковой сигнал обработки запроса";
                break;
            case SOUND_HOT_ORDER:
                title = "Звуковой сигнал при горящем заказе";
                break;
            case SOUND_SMS:
                title = "Звуковой сигнал СМС";
                break;
            case BTN_CONFIG:
                title = "Настройка кнопок";
                break;
            case NEW_MESS_DIALOG:
                title = "Всплывающий диалог с новым сообщением";
                break;
            case APP_FOR_ROUTE:
                title = "Программа для прокладки маршрута";
                break;
            case APP_FONT_SIZE:
                title = "Размер шрифта";
                break;
            case SOUND_NEED_INSPECTION:
                title = "Звуковой сигнал камеры, информирующий о необходимости пройти осмотр";
                break;
        }
        return title;
    }

    private String getSavedData(int id){
        String out="";
        switch (id){
            case SOUND_GPS:
            case SOUND_REQUEST:
            case SOUND_SMS:
            case SOUND_HOT_ORDER:

                // The sound name comes from SoundUtil, and the separator is added only when that
                // name is non-empty. For example, SOUND_SMS (id 3) with no name and no saved value
                // reads key "sound_3_vol", gets the default 100, and shows just "Громкость 100%".
                out= SoundUtil.getSelectedSoundNameByType(SoundUtil.TYPE_SOUND.from(id));
                if(out.length()>0)
                    out+=", ";
                out+="Громкость " + Settings.getInt("sound_"+id+ "_vol",100)+"%";
                break;
            case BTN_CONFIG:
                out="Перемещение между меню и смена позиции";
                break;
            case NEW_MESS_DIALOG:
                // The defaults differ: the new-message dialog reads as off until saved, while the
                // inspection sound below reads as on.
                out=Settings.getBoolean("NEW_MESS_DIALOG_ENABLED",false)?"Включен":"Выключен";
                break;
            case SOUND_NEED_INSPECTION:
                out=Settings.getBoolean("SOUND_NEED_INSPECTION",true)?"Включен":"Выключен";
                break;
            case APP_FOR_ROUTE:
                out= MapUtils.getRouteBuilderName(Settings.getString("ROUTE_WITH", "route_with_yandex"));
                break;
            case APP_FONT_SIZE:
                // Floats are compared exactly, so only the stored values 1.2f and 1.4f pick the
                // two larger labels. The default 1f and every other value show "Обычный".
                float scale=Settings.getFloat("APP_TEXT_SCALE",1f);
                if(scale==1.2f)
                    out="Большой";
                else if(scale==1.4f)
                    out="Огромный";
                else
                    out="Обычный";
                break;
        }
        return out;
    }

    /**
     * Looks up both text views once per created cell, so binding does not search the view tree
     * again.
     */
    class Holder extends RecyclerView.ViewHolder{
        TextView title, subtitle;
        public Holder(View itemView) {
            super(itemView);
            title= itemView.findViewById(R.id.title);
            subtitle= itemView.findViewById(R.id.subtitle);
        }
    }
}
