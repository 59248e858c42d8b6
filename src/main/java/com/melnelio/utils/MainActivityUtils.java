package com.melnelio.utils;

import android.content.Context;

import com.melnelio.db.DBUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Texts for the driver's status (codes as in Constants.Statuses.BaseTaxovichkofStatuses) and the
 * storing of order messages that come in a reply.
 */
public class MainActivityUtils {

    /**
     * The status cell's text.
     */
    public static String getAPStatusText(int status) {
        switch (status) {
            case 0: return "Свободен";
            case 3: return "Не прибыл";
            case 4: return "Прибыл";
            case 5:
            case 7: return "По маршруту";
            case 6:
            case 8: return "На заказе";
            case 21: return "Клиент оповещен";
            case 22: return "Клиент в машине";
            case -1: return "Статус не определен";
            case -2: return "Смена закрыта";
            case -3: return "Достигнут максимум просмотренных заказов";
            case -4: return "Нет координат";
            case -5: return "Не на линии";
            case -6: return "Запрошен переезд домой";
            case -7: return "Только безналичные заказы";
            case -8: return "Перерыв";
            case -9: return "Смена сменилась";
            case -10: return "Отдых";
            case -11: return "Необходимо пройти осмотр авто";
            case -12: return "Осмотр авто не пройден";
            case -13: return "Осмотр авто отправлен";
            case -200: return "Нет связи с сервером";
            case -201: return "Включены фиктивные местоположения";
            default: return "Обновление статуса...";
        }
    }

    /**
     * Title and message of the dialog that explains the status; with mock locations on, the
     * message says to turn them off.
     */
    public static String[] getMessForStatus(int status, boolean isMock) {
        if (isMock) {
            return new String[]{"Внимание", "На телефоне включены фиктивные местоположения. Отключите их в настройках разработчика."};
        }
        String mess;
        switch (status) {
            case 0: mess = "Вы на линии и можете получать заказы."; break;
            case 3: mess = "Вы следуете к клиенту. Сообщите о прибытии, сменив статус."; break;
            case 21:
            case 22: mess = "Вы выполняете заказ."; break;
            case -1: mess = "Статус еще не получен от сервера. Проверьте подключение к интернету."; break;
            case -2: mess = "Смена закрыта. Чтобы получать заказы, откройте смену."; break;
            case -3: mess = "Вы просмотрели максимум заказов. Выберите заказ из предложенных."; break;
            case -6: mess = "Логист рассматривает Ваш запрос на переезд домой."; break;
            case -7: mess = "Вам доступны только безналичные заказы."; break;
            case -9: mess = "Смена сменилась. Откройте новую смену."; break;
            case -10: mess = "Вы на отдыхе."; break;
            case -13: mess = "Фотографии осмотра отправлены и ожидают проверки."; break;
            case -200: mess = "Нет связи с сервером. Проверьте подключение к интернету."; break;
            default: mess = "Статус обновляется."; break;
        }
        return new String[]{getAPStatusText(status), mess};
    }

    /**
     * Stores the messages of the reply's "orders" array (ID, DAT, A_IN = message, DIST = phone).
     */
    public static void insertSMSToDB(Context ctx, JSONObject jObj) {
        try {
            if (jObj.has("orders")) {
                JSONArray jsonItem = jObj.getJSONArray("orders");
                for (int i = 0; i < jsonItem.length(); i++) {
                    JSONObject c = jsonItem.getJSONObject(i);
                    DBUtils.insertSms(ctx, c.getString("ID"), c.getString("A_IN"), c.getString("DAT"), c.getString("DIST"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
