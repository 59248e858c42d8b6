package com.melnelio.utils;

import android.content.Context;
import android.graphics.Color;

import com.melnelio.R;
import com.melnelio.db.DBUtils;
import com.melnelio.model.ConfigInterfaceModel;
import com.melnelio.sort.SortByPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The menu buttons of the main screen (tiles) and of the drawer. Buttons 0..14 are configurable:
 * their menu and place come from the CONFIG_INTERFACE table (defaults in DBUtils) and are changed
 * in ConfigInterfaceActivity. The negative ids are fixed entries: the status tile (-3) heads the
 * tiles and the order messages (-1) and route (-2) end them; SOS (-9) heads the drawer and
 * feedback, help, SOS settings, settings and exit (-4, -7, -6, -5, -8) end it.
 * The ids are the ones MainActivityInspector.onClickMenuItem acts on.
 */
public class InterfaceUtils {

    private static List<ConfigInterfaceModel> btns;
    private static boolean dataChanged = false;

    public static void init(Context ctx) {
        btns = DBUtils.getConfigInterface(ctx);
    }

    /**
     * True once after the button layout was changed, so the menus know to reload.
     */
    public static boolean isDataChanged() {
        boolean changed = dataChanged;
        dataChanged = false;
        return changed;
    }

    /**
     * The configurable buttons of one menu (tiles when isBaseMenu), in their saved order.
     */
    public static List<ConfigInterfaceModel> getBtnsDataSorted(Context ctx, boolean isBaseMenu) {
        init(ctx);
        List<ConfigInterfaceModel> list = new ArrayList<>();
        if (btns != null) {
            for (ConfigInterfaceModel m : btns) {
                if (m.isInParentMenu() == isBaseMenu) list.add(m);
            }
        }
        Collections.sort(list, new SortByPosition());
        return list;
    }

    /**
     * The whole menu as shown: the configurable buttons with the fixed entries around them.
     */
    public static List<ConfigInterfaceModel> getBtnsForMenu(Context ctx, boolean isBaseMenu) {
        List<ConfigInterfaceModel> list = new ArrayList<>();
        if (isBaseMenu) {
            list.add(fixed(-3));
            list.addAll(getBtnsDataSorted(ctx, true));
            list.add(fixed(-1));
            list.add(fixed(-2));
        } else {
            list.add(fixed(-9));
            list.addAll(getBtnsDataSorted(ctx, false));
            list.add(fixed(-4));
            list.add(fixed(-7));
            list.add(fixed(-6));
            list.add(fixed(-5));
            list.add(fixed(-8));
        }
        return list;
    }

    private static ConfigInterfaceModel fixed(int id) {
        return new ConfigInterfaceModel(id, false, false, 0);
    }

    /**
     * Moves a button to the other menu (toBase: to the tiles), at the end of it.
     */
    public static void changeBtnParent(Context ctx, int id, boolean toBase) {
        DBUtils.changeBtnLocation(ctx, id, toBase);
        init(ctx);
        dataChanged = true;
    }

    /**
     * Saves the order of the buttons as arranged in ConfigInterfaceActivity.
     */
    public static void changeBtnLocationParent(Context ctx, List<ConfigInterfaceModel> data) {
        DBUtils.updatePositionsInParent(ctx, data);
        init(ctx);
        dataChanged = true;
    }

    /**
     * A button that may not change menus: one marked not editable, or one not in the table.
     */
    public static boolean isLocked(int id) {
        if (btns != null) {
            for (ConfigInterfaceModel m : btns) {
                if (m.getId() == id) return !m.isEditable();
            }
        }
        return true;
    }

    public static boolean isWithNumber(int id) {
        return id == 3 || id == -1 || id == -4;
    }

    /**
     * The badge number: unread messages (3), unread order messages (-1), unread support replies (-4).
     */
    public static int getNumForItem(Context ctx, int id) {
        switch (id) {
            case 3:
                return DBUtils.getNumNotReadedSMS(ctx)[0];
            case -1:
                return DBUtils.getNumNotReadedSMS(ctx)[1];
            case -4:
                return DBUtils.getNumNotReadedFeedbackMessages(ctx);
            default:
                return 0;
        }
    }

    /**
     * The tile's colour mark, a different hue for each id.
     */
    public static int getColor(int id) {
        return Color.HSVToColor(new float[]{((id + 9) * 37) % 360, 0.6f, 0.85f});
    }

    public static int getIc(int id) {
        switch (id) {
            case -9:
                return R.drawable.ic_help_red_25dp;
            case -7:
                return R.drawable.ic_help_green_25dp;
            case -6:
                return R.drawable.ic_help_yellow_25dp;
            case -4:
                return R.drawable.ic_message_opened_15dp;
            case -1:
            case 3:
                return R.drawable.ic_message_15dp;
            default:
                return R.drawable.ic_notif;
        }
    }

    /**
     * The button's title; unless oneLine, followed by "$" and a subtitle (the tiles show both).
     */
    public static String getTitle(int id, boolean oneLine) {
        String title;
        switch (id) {
            case -9: title = "SOS$Сигнал тревоги"; break;
            case -8: title = "Выход$Выход из программы"; break;
            case -7: title = "Помощь$Инструкции"; break;
            case -6: title = "Настройки SOS$Кнопка SOS"; break;
            case -5: title = "Настройки$Настройки программы"; break;
            case -4: title = "Обратная связь$Написать в техподдержку"; break;
            case -3: title = "Статус$Сменить статус"; break;
            case -2: title = "Маршрут$Маршрут к адресу заказа"; break;
            case -1: title = "Заказы$Детали заказов"; break;
            case 0: title = "Смена$Открыть или закрыть смену"; break;
            case 1: title = "Перерыв$Начать или закончить перерыв"; break;
            case 2: title = "Баланс$Ваш баланс"; break;
            case 3: title = "Сообщения$Сообщения от диспетчера"; break;
            case 4: title = "Позвонить$Логисту или в техподдержку"; break;
            case 5: title = "Тепловая карта$Где больше заказов"; break;
            case 6: title = "Книга заказов$Выбор заказа"; break;
            case 7: title = "Таксометр$Открыть таксометр"; break;
            case 8: title = "Выбор заказов$Радиус и классы авто"; break;
            case 9: title = "Геозоны$Работа в геозонах"; break;
            case 10: title = "Сдача$Расчет сдачи"; break;
            case 12: title = "Тема$Дневная, ночная или авто"; break;
            case 13: title = "Топливные карты$Баланс карт"; break;
            case 14: title = "Связь с клиентом$Звонок или сообщение"; break;
            default: title = "Кнопка " + id; break;
        }
        return oneLine ? title.split("\\$")[0] : title;
    }
}
