package com.melnelio.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.melnelio.send_query.Requests;

/**
 * Text helpers shared by the screens: emptiness check, MD5 in hex, and the labels for payment
 * types and car classes that the server sends as numbers.
 */
public class MTextUtils {

    /**
     * True for null or a zero-length text.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * MD5 of s as 32 lower-case hex digits (see Requests.MD5).
     */
    public static String md5(String s) {
        return Requests.MD5(s);
    }

    /**
     * Seconds as H:mm:ss (see Formatter.getFormattedTime).
     */
    public static String getFormattedTime(long sec) {
        return Formatter.getFormattedTime(sec);
    }

    /**
     * Payment type label: 0 cash, 1 non-cash, 5 bank card (0 and 5 are the two a driver may
     * switch an order to, see ChangeTypeMoneyDialog).
     */
    public static String getTypeMoney(int type) {
        switch (type) {
            case 0:
                return "Наличные";
            case 1:
                return "Безналичный расчет";
            case 5:
                return "Банковская карта";
            default:
                return "Тип оплаты " + type;
        }
    }

    /**
     * Short payment type label for the balance rows, e.g. "350 руб (нал)".
     */
    public static String getTypeMoneyForBalance(int type) {
        switch (type) {
            case 0:
                return "нал";
            case 1:
                return "безнал";
            case 5:
                return "карта";
            default:
                return "тип " + type;
        }
    }

    /**
     * Car class label for type_auto_curr (codes as listed in SettingsSelectionActivity).
     */
    public static String getTypeAuto(int type) {
        switch (type) {
            case 3:
                return "Комфорт";
            case 4:
                return "Бизнес";
            case 5:
                return "Мульти-экономный";
            case 6:
                return "Мульти-комфорт";
            case 7:
                return "Мульти-бизнес";
            case 8:
                return "Эконом";
            case 9:
                return "Все";
            default:
                return "Класс " + type;
        }
    }

    /**
     * Shows text in tv with the first occurrence of subText drawn in color.
     */
    public static void setSubTextColor(TextView tv, String text, String subText, int color) {
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(subText);
        if (start >= 0) {
            span.setSpan(new ForegroundColorSpan(color), start, start + subText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(span);
    }
}
