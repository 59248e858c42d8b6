package com.melnelio.services;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.melnelio.db.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the app's raw sounds and vibration patterns. For the four event types (TYPE_SOUND) the
 * driver picks the sound and its volume in the app settings; they are kept in Settings as
 * "sound_<type>" (a raw resource name, or "silence") and "sound_<type>_vol" (0-100).
 */
public class SoundUtil {

    public static final String SILENCE = "silence";

    public enum TYPE_SOUND {
        TYPE_LOST_GPS(0),
        TYPE_REQUEST(1),
        TYPE_HOT_ORDER(2),
        TYPE_SMS(3);

        private final int value;

        TYPE_SOUND(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * 0..3 as used by the settings screens; any other value gives TYPE_REQUEST.
         */
        public static TYPE_SOUND from(int value) {
            for (TYPE_SOUND t : values()) {
                if (t.value == value) return t;
            }
            return TYPE_REQUEST;
        }
    }

    /**
     * Vibration of N pulses; VIBRO_0 does not vibrate.
     */
    public enum TYPE_VIBRO {
        VIBRO_0(0),
        VIBRO_2(2),
        VIBRO_4(4),
        VIBRO_8(8);

        private final int pulses;

        TYPE_VIBRO(int pulses) {
            this.pulses = pulses;
        }

        /**
         * The number of pulses (0, 2, 4 or 8); any other value gives VIBRO_0.
         */
        public static TYPE_VIBRO from(int value) {
            for (TYPE_VIBRO t : values()) {
                if (t.pulses == value) return t;
            }
            return VIBRO_0;
        }
    }

    public static class SoundModel {
        public String id;
        public String title;

        public SoundModel(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * The sounds offered for a type, the default first. Ids are raw resource names.
     */
    public static List<SoundModel> getRingtonesByType(TYPE_SOUND type) {
        List<SoundModel> list = new ArrayList<>();
        switch (type) {
            case TYPE_LOST_GPS:
                list.add(new SoundModel("taximeter_lost_gps", "Потеря GPS"));
                list.add(new SoundModel("alarm", "Тревога"));
                list.add(new SoundModel("not_find", "Не найдено"));
                list.add(new SoundModel("alert", "Оповещение"));
                break;
            case TYPE_REQUEST:
                list.add(new SoundModel("r_0", "Сигнал"));
                list.add(new SoundModel("change_order", "Смена заказа"));
                list.add(new SoundModel("confirm_booking_sound", "Подтверждение"));
                list.add(new SoundModel("alert", "Оповещение"));
                break;
            case TYPE_HOT_ORDER:
                list.add(new SoundModel("order", "Заказ"));
                list.add(new SoundModel("booking_sound", "Бронирование"));
                list.add(new SoundModel("change_order", "Смена заказа"));
                list.add(new SoundModel("r_0", "Сигнал"));
                break;
            case TYPE_SMS:
                list.add(new SoundModel("sms_0", "Сообщение"));
                list.add(new SoundModel("s_3", "Сообщение 2"));
                list.add(new SoundModel("alert", "Оповещение"));
                break;
        }
        list.add(new SoundModel(SILENCE, "Без звука"));
        return list;
    }

    public static String getDefaulSoundIdByType(TYPE_SOUND type) {
        return getRingtonesByType(type).get(0).id;
    }

    public static String getSelectedSoundIdByType(TYPE_SOUND type) {
        return Settings.getString("sound_" + type.getValue(), getDefaulSoundIdByType(type));
    }

    /**
     * The title of the selected sound, or "" when the stored id is not in the list.
     */
    public static String getSelectedSoundNameByType(TYPE_SOUND type) {
        String id = getSelectedSoundIdByType(type);
        for (SoundModel m : getRingtonesByType(type)) {
            if (m.id.equals(id)) return m.title;
        }
        return "";
    }

    public static long[] getVibroPatternByType(TYPE_VIBRO type) {
        if (type.pulses == 0) return new long[]{0};
        long[] pattern = new long[type.pulses * 2];
        for (int i = 0; i < type.pulses; i++) {
            pattern[i * 2] = i == 0 ? 0 : 200;  // pause before the pulse
            pattern[i * 2 + 1] = 400;           // pulse
        }
        return pattern;
    }

    /**
     * Plays the sound selected for the type at its saved volume (volume when none is saved);
     * nothing when "silence" is selected.
     */
    public static void requestPlay(Context ctx, TYPE_SOUND type, int volume) {
        String id = getSelectedSoundIdByType(type);
        if (SILENCE.equals(id)) return;
        int res = ctx.getResources().getIdentifier(id, "raw", ctx.getPackageName());
        if (res == 0) return;
        play(ctx, res, Settings.getInt("sound_" + type.getValue() + "_vol", volume));
    }

    /**
     * Plays a raw sound at volume 0-100.
     */
    public static void requestPlay(Context ctx, int rawRes, int volume) {
        play(ctx, rawRes, volume);
    }

    /**
     * Plays a raw sound at volume 0-100 and vibrates with the given pattern.
     */
    public static void requestPlay(Context ctx, int rawRes, int volume, TYPE_VIBRO typeVibro) {
        play(ctx, rawRes, volume);
        if (typeVibro != null && typeVibro.pulses > 0) {
            try {
                Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) vibrator.vibrate(getVibroPatternByType(typeVibro), -1);
            } catch (Exception ignored) {
            }
        }
    }

    private static void play(Context ctx, int rawRes, int volume) {
        try {
            MediaPlayer mp = MediaPlayer.create(ctx.getApplicationContext(), rawRes);
            if (mp == null) return;
            float vol = volume / 100f;
            mp.setVolume(vol, vol);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (Exception ignored) {
            // a sound that cannot be played is skipped
        }
    }
}
