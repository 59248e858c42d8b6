/*
 * Lets the user pick a notification sound and a volume for one of four events, chosen by the
 * EXTRA_TYPE int in the launching intent. getLocalType turns that int into a SoundUtil.TYPE_SOUND,
 * and the type's value builds two Settings keys: "sound_<value>" for the sound id and
 * "sound_<value>_vol" for the volume. onCreate loads both values into the list adapter and the
 * radio group. Tapping a list row marks it, saves it and plays it through a SoundPool that is
 * created on first use. Checking a radio button saves a volume from 50 to 100.
 */
package com.melnelio.ui_activity;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melnelio.R;
import com.melnelio.adapters.SettingSelectSoundAdapter;
import com.melnelio.application.App;
import com.melnelio.db.Settings;
import com.melnelio.services.SoundUtil;

public class AppSettingsSelectSoundActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, android.widget.AdapterView.OnItemClickListener {

    private SettingSelectSoundAdapter adapter;

    private int type;
    public static final String EXTRA_TYPE = "extra_type";
    public static final int TYPE_SOUNDS_LOST_GPS = 0;
    public static final int TYPE_SOUNDS_SEND_QRY = 1;
    public static final int TYPE_SOUNDS_ILS = 2;
    public static final int TYPE_SOUNDS_CLOSE_SHIFT_SMS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings_select_sound);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra falls back to 0, which is TYPE_SOUNDS_LOST_GPS.
        type = getIntent().getIntExtra(EXTRA_TYPE, 0);


        ListView listView = findViewById(R.id.list);
        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(v -> {
            finish();
        });
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // The listener is registered before loadSettingsWriteToView runs. Checking the stored
        // volume's button there therefore fires onCheckedChanged, which writes the same value
        // back.
        radioGroup.setOnCheckedChangeListener(this);
        adapter = new SettingSelectSoundAdapter(SoundUtil.getRingtonesByType(SoundUtil.TYPE_SOUND.from(type)), this);
        // This selection is replaced by loadSettingsWriteToView, which reads the stored id through
        // getLocalType and falls back to the type's default id.
        adapter.setSelectedSound(SoundUtil.getSelectedSoundIdByType(SoundUtil.TYPE_SOUND.from(type)));
        // загрузка настроек и запись в список
        loadSettingsWriteToView(getLocalType(type));

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each button maps to a fixed percentage in steps of 10. For example, radio3 stores 70
        // under "sound_<value>_vol". Any other id stores nothing.
        switch (checkedId) {
            case R.id.radio1:
                saveVol(getLocalType(type), 50);
                break;
            case R.id.radio2:
                saveVol(getLocalType(type), 60);
                break;
            case R.id.radio3:
                saveVol(getLocalType(type), 70);
                break;
            case R.id.radio4:
                saveVol(getLocalType(type), 80);
                break;
            case R.id.radio5:
                saveVol(getLocalType(type), 90);
                break;
            case R.id.radio6:
                saveVol(getLocalType(type), 100);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // setSelectedSound must run before saveSound, because saveSound reads the id back from
        // adapter.getSelectedSound.
        adapter.setSelectedSound(adapter.getItem(position).id);
        adapter.notifyDataSetChanged();
        saveSound(getLocalType(type));
        play(adapter.getItem(position).id);
    }


    /**
     * Created on the first play call and released in onDestroy.
     */
    SoundPool soundPool;

    private void play(String id) {
        // Any exception here is swallowed, so a sound that cannot be looked up or loaded simply
        // does not play.
        try {
            int sound = getResources().getIdentifier(id, "raw", getPackageName());
            if (soundPool == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SoundPool.Builder builder = new SoundPool.Builder();
                    // One stream at a time. Below Lollipop, the older constructor is used with the
                    // same limit on the music stream.
                    builder.setMaxStreams(1);
                    this.soundPool = builder.build();
                } else {
                    this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                }
                // SoundPool.load is asynchronous, so playback starts in the load-complete
                // callback. It plays the loaded sample at 0.8 volume on both channels, with no
                // loop and a rate of 1.
                soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> soundPool.play(sampleId, 0.8f, 0.8f, 0, 0, 1f));
            }
            soundPool.stop(3);
            // Each tap loads a new sample into the pool, and the registered listener then plays
            // it.
            soundPool.load(App.getInstance().getContext(), sound, 1);
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // soundPool stays null if nothing was played. Errors from stopping or releasing it are
        // ignored.
        if (soundPool != null) {
            try {
                soundPool.stop(3);
                soundPool.release();
            } catch (Exception e) {
                //nothing
            }
        }
    }


    private void saveSound(SoundUtil.TYPE_SOUND event) {
        // Stores the adapter's currently selected sound id for the event.
        Settings.setSetting("sound_" + event.getValue(), adapter.getSelectedSound());
    }


    private void saveVol(SoundUtil.TYPE_SOUND event, int vol) {
        Settings.setSetting("sound_" + event.getValue() + "_vol", vol);
    }


    private void loadSettingsWriteToView(SoundUtil.TYPE_SOUND type) {
        // Falls back to the type's default sound id when nothing is stored. The volume defaults to
        // 100, which checks radio6. A stored volume other than 50, 60, 70, 80, 90 or 100 leaves
        // every button unchecked.
        adapter.setSelectedSound(Settings.getString("sound_" + type.getValue(), SoundUtil.getDefaulSoundIdByType(type)));
        int preSelectedPos = Settings.getInt("sound_" + type.getValue() + "_vol", 100);
        switch (preSelectedPos) {
            case 50:
                RadioButton buttonOne = findViewById(R.id.radio1);
                buttonOne.setChecked(true);
                break;
            case 60:
                RadioButton buttonTwo = findViewById(R.id.radio2);
                buttonTwo.setChecked(true);
                break;
            case 70:
                RadioButton buttonThree = findViewById(R.id.radio3);
                buttonThree.setChecked(true);
                break;
            case 80:
                RadioButton buttonFour = findViewById(R.id.radio4);
                buttonFour.setChecked(true);
                break;
            case 90:
                RadioButton buttonFive = findViewById(R.id.radio5);
                buttonFive.setChecked(true);
                break;
            case 100:
                RadioButton buttonSix = findViewById(R.id.radio6);
                buttonSix.setChecked(true);

                break;
        }
    }


    /**
     * Maps the intent's int to a TYPE_SOUND. TYPE_SOUNDS_ILS maps to TYPE_HOT_ORDER and
     * TYPE_SOUNDS_CLOSE_SHIFT_SMS to TYPE_SMS. Any unknown int falls back to TYPE_REQUEST, the
     * same as TYPE_SOUNDS_SEND_QRY.
     */
    private SoundUtil.TYPE_SOUND getLocalType(int type) {
        SoundUtil.TYPE_SOUND typeSound;
        switch (type) {
            case TYPE_SOUNDS_CLOSE_SHIFT_SMS:
                typeSound = SoundUtil.TYPE_SOUND.TYPE_SMS;
                break;
            case TYPE_SOUNDS_ILS:
                typeSound = SoundUtil.TYPE_SOUND.TYPE_HOT_ORDER;
                break;
            case TYPE_SOUNDS_LOST_GPS:
                typeSound = SoundUtil.TYPE_SOUND.TYPE_LOST_GPS;
                break;
            case TYPE_SOUNDS_SEND_QRY:
                typeSound = SoundUtil.TYPE_SOUND.TYPE_REQUEST;
                break;
            default:
                typeSound = SoundUtil.TYPE_SOUND.TYPE_REQUEST;
        }
        return typeSound;
    }


}
