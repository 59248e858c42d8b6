package com.melnelio.utils;

import android.content.Context;

import com.melnelio.constants.Constants.Statuses.BaseTaxovichkofStatuses;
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
            case BaseTaxovichkofStatuses.SELECTION_ORDER: return "Свободен";
            case BaseTaxovichkofStatuses.NOT_ARRIVED: return "Не прибыл";
            case BaseTaxovichkofStatuses.ARRIVED: return "Прибыл";
            case BaseTaxovichkofStatuses.BY_ROUTE:
            case BaseTaxovichkofStatuses.BY_ROUTE2: return "По маршруту";
            case 6:
            case 8: return "На заказе";
            case BaseTaxovichkofStatuses.CLIENT_NOTIFIED: return "Клиент оповещен";
            case BaseTaxovichkofStatuses.CLIENT_IN_CAR: return "Клиент в машине";
            case BaseTaxovichkofStatuses.STATE_UNDEFINED: return "Статус не определен";
            case BaseTaxovichkofStatuses.SHIFT_CLOSED: return "Смена закрыта";
            case BaseTaxovichkofStatuses.MAX_VIEWED_ORDERS: return "Достигнут максимум просмотренных заказов";
            case BaseTaxovichkofStatuses.NO_COORDINATES: return "Нет координат";
            case BaseTaxovichkofStatuses.CAR_IS_NOT_ON_THE_LINE: return "Не на линии";
            case BaseTaxovichkofStatuses.REQUEST_GO_TO_HOME: return "Запрошен переезд домой";
            case BaseTaxovichkofStatuses.ONLY_NON_CASH: return "Только безналичные заказы";
            case BaseTaxovichkofStatuses.BREAK: return "Перерыв";
            case BaseTaxovichkofStatuses.SHIFT_CHANGE: return "Смена сменилась";
            case BaseTaxovichkofStatuses.SLEEP: return "Отдых";
            case BaseTaxovichkofStatuses.NEED_AUTO_INSPECTION: return "Необходимо пройти осмотр авто";
            case BaseTaxovichkofStatuses.AUTO_INSPECTION_NOT_PASSED: return "Осмотр авто не пройден";
            case BaseTaxovichkofStatuses.AUTO_INSPECTION_SENDED: return "Осмотр авто отправлен";
            case BaseTaxovichkofStatuses.NO_CONNECTION: return "Нет связи с сервером";
            case BaseTaxovichkofStatuses.ENABLED_MOCK_LOCATION: return "Включены фиктивные местоположения";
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
            case BaseTaxovichkofStatuses.SELECTION_ORDER: mess = "Вы на линии и можете получать заказы."; break;
            case BaseTaxovichkofStatuses.NOT_ARRIVED: mess = "Вы следуете к клиенту. Сообщите о прибытии, сменив статус."; break;
            case BaseTaxovichkofStatuses.CLIENT_NOTIFIED:
            case BaseTaxovichkofStatuses.CLIENT_IN_CAR: mess = "Вы выполняете заказ."; break;
            case BaseTaxovichkofStatuses.STATE_UNDEFINED: mess = "Статус еще не получен от сервера. Проверьте подключение к интернету."; break;
            case BaseTaxovichkofStatuses.SHIFT_CLOSED: mess = "Смена закрыта. Чтобы получать заказы, откройте смену."; break;
            case BaseTaxovichkofStatuses.MAX_VIEWED_ORDERS: mess = "Вы просмотрели максимум заказов. Выберите заказ из предложенных."; break;
            case BaseTaxovichkofStatuses.REQUEST_GO_TO_HOME: mess = "Логист рассматривает Ваш запрос на переезд домой."; break;
            case BaseTaxovichkofStatuses.ONLY_NON_CASH: mess = "Вам доступны только безналичные заказы."; break;
            case BaseTaxovichkofStatuses.SHIFT_CHANGE: mess = "Смена сменилась. Откройте новую смену."; break;
            case BaseTaxovichkofStatuses.SLEEP: mess = "Вы на отдыхе."; break;
            case BaseTaxovichkofStatuses.AUTO_INSPECTION_SENDED: mess = "Фотографии осмотра отправлены и ожидают проверки."; break;
            case BaseTaxovichkofStatuses.NO_CONNECTION: mess = "Нет связи с сервером. Проверьте подключение к интернету."; break;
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
