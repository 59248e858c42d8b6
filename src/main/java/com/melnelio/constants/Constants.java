/*
 * Central constants for the app: retry and timeout numbers, name and storage-path strings, the
 * Trans enum that pairs each screen, dialog, service or event target with an int id and maps ids
 * back, and nested holders for action, command and page-name strings and for int status codes. The
 * static final primitives and string literals are compile-time constants, so their values are
 * copied into calling classes when those classes are compiled. The non-final static Strings
 * (LOG_TAG, PROG_NAME, CMD fields and others) are ordinary fields that any code can reassign at
 * runtime, and readers see the current value.
 */
package com.melnelio.constants;

import android.os.Environment;

public class Constants {
    /**
     * A compile-time constant, so a caller compiled against an older value keeps that value until
     * it is recompiled; the same holds for the two timeouts below.
     */
    public static final int MAX_REPEATE_QUERY = 3;
    public static final int TIMEOUT_FOR_REPEAT_REQUEST = 6000;
    public static final int TIMEOUT_QUERY = 5000;
    /**
     * Not final, so it can be replaced at runtime and every later reader sees the new tag.
     */
    public static String LOG_TAG = "INFO";
    public static String PROJECT_NUMBER = "134469042752";
    //путь до папки в которой хранится скриншоты
    public static final String SCREENSHOTS_LOCATIONS = Environment.getExternalStorageDirectory().toString() + "/Android/data/melnelio/files/Log/src/";

    /**
     * Non-final like the path and id strings below, and each of them may be changed at runtime.
     */
    public static String PROG_NAME = "Таксовичкоф Пульт";
    public static String PROG_NAME_S = "Taxovichkof";
    public static String BD_PATH = "/Android/data/melnelio/";
    public static String INSTRUCTION_PAGE_ID = "1";


    /**
     * Each constant carries a fixed int id used instead of its ordinal. Ids run from 1 to 30
     * without gaps, plus -2 and -1, and 0 is not assigned. A new constant needs an unused id and a
     * matching case in from.
     */
    public static enum Trans {
        WITHOUT_PROCESSING(-2),
        UPDATE_TCP_STATUS(-1),
        ENTER_ACTV(1),
        MAIN_ACTV(2),
        OPEN_SHIFT_ACTV(3),
        SET_SELECTION_ACTV(4),
        SERVICE_BASE(5),
        ORDERS_ACTV(6),
        DYNAMIC_ACTV(7),
        BALANCE_ACTV(8),
        HOT_ORDERS_DIALOG(9),
        ORDER_BOOK_ACTV(10),
        BOOKING_DIALOG(11),
        SELECT_ORDERS_AREA_ACTV(12),
        DRAWER_MENU(13),
        FEEDBAC(14),
        SMS_ORDERS_ACTIVITY(15),
        BALANCE_MONTH_ACTV(16),
        INSPECTION_AUTO_ACTV(17),
        SOS_SETTINGS_ACTV(18),
        CONFIRM_CLIENT_IN_CAR(19),
        FUEL_CARDS(20),
        SET_AUTO_INSPECTION_TIME(21),
        KEY_GENERATOR(22),
        INSTRUCTION(23),
        EVENT_KEY_GENERATED(24),
        EVENT_KEYGER_LOG(25),
        EVENT_KEYGER_INCORRECT_PASS(26),
        TAXIMETER_SERVICE(27),
        TAXIMETER_SERVICE_SEND_POINTS_PACKAGE(28),
        ROUTER(29),
        TAXIMETER_SERVICE_GET_TARIFS(30),
        ;


        /**
         * Set only in the constructor and never written again, so a constant's id stays fixed.
         */
        private int id;

        private Trans(int id) {
            this.id = id;
        }

        /**
         * Returns the assigned id, not ordinal(). For ENTER_ACTV that is 1, while its ordinal is
         * 2.
         */
        public int getId() {
            return id;
        }

        /**
         * Maps an id back to its constant. Any id not listed falls back to WITHOUT_PROCESSING. A
         * new constant must get its own case to survive a round trip.
         */
        public static Trans from(int id) {
            // Each case checks an exact id. from(17) gives INSPECTION_AUTO_ACTV, and from(0) and
            // from(31) both reach the default, the same result as from(-2).
            Trans trans;
            switch (id) {
                case -2:
                    trans = Trans.WITHOUT_PROCESSING;
                    break;
                case -1:
                    trans = Trans.UPDATE_TCP_STATUS;
                    break;
                case 1:
                    trans = Trans.ENTER_ACTV;
                    break;
                case 2:
                    trans = Trans.MAIN_ACTV;
                    break;
                case 3:
                    trans = Trans.OPEN_SHIFT_ACTV;
                    break;
                case 4:
                    trans = Trans.SET_SELECTION_ACTV;
                    break;
                case 5:
                    trans = Trans.SERVICE_BASE;
                    break;
                case 6:
                    trans = Trans.ORDERS_ACTV;
                    break;
                case 7:
                    trans = Trans.DYNAMIC_ACTV;
                    break;
                case 8:
                    trans = Trans.BALANCE_ACTV;
                    break;
                case 9:
                    trans = Trans.HOT_ORDERS_DIALOG;
                    break;
                case 10:
                    trans = Trans.ORDER_BOOK_ACTV;
                    break;
                case 11:
                    trans = Trans.BOOKING_DIALOG;
                    break;
                case 12:
                    trans = Trans.SELECT_ORDERS_AREA_ACTV;
                    break;
                case 13:
                    trans = Trans.DRAWER_MENU;
                    break;
                case 14:
                    trans = Trans.FEEDBAC;
                    break;
                case 15:
                    trans = Trans.SMS_ORDERS_ACTIVITY;
                    break;
                case 16:
                    trans = Trans.BALANCE_MONTH_ACTV;
                    break;
                case 17:
                    trans = Trans.INSPECTION_AUTO_ACTV;
                    break;
                case 18:
                    trans = Trans.SOS_SETTINGS_ACTV;
                    break;
                case 19:
                    trans = Trans.CONFIRM_CLIENT_IN_CAR;
                    break;
                case 20:
                    trans = Trans.FUEL_CARDS;
                    break;
                case 21:
                    trans = Trans.SET_AUTO_INSPECTION_TIME;
                    break;
                case 22:
                    trans = Trans.KEY_GENERATOR;
                    break;
                case 23:
                    trans = Trans.INSTRUCTION;
                    break;
                case 24:
                    trans = Trans.EVENT_KEY_GENERATED;
                    break;
                case 25:
                    trans = Trans.EVENT_KEYGER_LOG;
                    break;
                case 26:
                    trans = Trans.EVENT_KEYGER_INCORRECT_PASS;
                    break;
                case 27:
                    trans = Trans.TAXIMETER_SERVICE;
                    break;
                case 28:
                    trans = Trans.TAXIMETER_SERVICE_SEND_POINTS_PACKAGE;
                    break;
                case 29:
                    trans = Trans.ROUTER;
                    break;
                case 30:
                    trans = Trans.TAXIMETER_SERVICE_GET_TARIFS;
                    break;
                // An unknown id is not an error: it is turned into WITHOUT_PROCESSING, so after
                // mapping it cannot be told apart from a real -2.
                default:
                    trans = Trans.WITHOUT_PROCESSING;
                    break;
            }
            return trans;
        }
    }

    /**
     * Local actions, passed in place of a command code.
     */
    public static class Actions {
        /**
         * The value equals the field's own name, so both spellings refer to the same string.
         */
        public static final String UPDATE_TCP_STATUS_TIMER = "UPDATE_TCP_STATUS_TIMER";
    }

    /**
     * Each command string has the form "CMD[NAME]". The fields are not final, so their values can
     * be replaced at runtime.
     */
    public static class CMD {
        public static String SEND_LOG = "CMD[SEND_LOG]";
        //добавляем секунды без дакбоута
        public static String ADD_DSW = "CMD[ADD_DSW]";
        // убираем секунды без дакбоута
        public static String ERASE_DSW = "CMD[ERASE_DSW]";
    }

    /**
     * Each page string has the form "page_<number>_<name>". Only the strings are fixed here, and
     * the numbers are not tied to Trans ids.
     */
    public static class PageName {
        //balance
        public static final String BALANCE = "page_12_balance";
        //book orders
        public static final String BOOK_ORDERS = "page_17_book_orders";
        //autoinspection
        public static final String AUTO_INSPECTION = "page_25_auto_inspection";
        // fuel cards
        public static final String FUEL_CARDS = "page_26_fuel_cards";
        // work modes geozones
        public static final String GEOZONES_WORK_MODE_EXAMPLES = "page_27_geozones_info";
        // taximeter
        public static final String TAXIMETER = "page_28_taximeter";
    }

    /**
     * No int value repeats among Statuses, LocalStatuses and BaseTaxovichkofStatuses, so codes
     * from all three can share one switch without duplicate case labels. A new code must keep
     * every value distinct.
     */
    public static class Statuses {
        // UPDATE TCP SERVICE
        public static final int NOT_PROCESSING_REQUEST = -409;
        /**
         * The five codes from -409 to -405 form one contiguous negative block, and -404 is taken
         * by BaseTaxovichkofStatuses.DEFAULT just above it.
         */
        public static final int NOT_USE_AES = -407;
        public static final int INCORRECT_PASS = -408;
        public static final int BAN = -406;
        public static final int INCORRECT_SECRET_KEY = -405;

        /**
         * These three codes, and the route and taximeter codes after them, are positive and
         * sparse, so no range check can stand in for listing them one by one.
         */
        public static final int ADDED_ORDER_DEFAULT = 9;
        public static final int ADDED_ORDER_HOT = 46;
        public static final int ADDED_ORDER_TOMORROW = 37;

        public static final int ORDER_ROUTE = 41;

        public static final int TAXIMETER_ORDER_CLOSED = 50;
        public static final int RUN_TAXIMETER = 73;
        public static final int TAXIMETER_ORDER_NOT_FOUND = 74;
        public static final int TAXIMETER_PAUSE_ENABLED = 76;
        public static final int TAXIMETER_PAUSE_DISABLED = 77;
        // Когда таксометр передал все точки
        public static final int COLLECTIONS_OF_LOC_POINTS_SENDED = 116;
        //таксометр подсчитал стоимость заказа
        public static final int TAXIMETER_STATE_AND_TARIFS = 117;
        //таксометр закрыл заказ
        public static final int CLOSE_ORDER_VIA_TAXIMETER = 118;
        public static final int CLIENT_IS_NOT_IN_CAR = 119;

        /**
         * Continues straight on from 116 to 119 above, making 116 to 123 one contiguous block of
         * eight codes.
         */
        public static final int TAXIMETER_FOUND_SEVERAL_ORDERS = 120;
        public static final int TAXIMETER_REQURED_ORDER_NOT_FOUND = 121;
        public static final int TAXIMETER_ORDER_IS_CHECKED = 122;
        public static final int TAXIMETER_NEED_RECALCULATE = 123;

        //локальные статусы
        public static class LocalStatuses {
            //url перейди в заказ через таксометр
            public static final int OPEN_TAXIMETER = -10001;
            /**
             * The local codes sit at -10001 and -10002, far below every other status here, so they
             * cannot collide with the other groups.
             */
            public static final int CLOSE_TAXIMETER_ORDER = -10002;
        }

        //основные статусы таксовичкофа
        public static class BaseTaxovichkofStatuses {
            /**
             * Holds both negative and non-negative codes. Only -13 to -1, 0, 3, 4, 5, 7, 21, 22
             * and the three far-off values -404, -200 and -201 are used.
             */
            public static final int DEFAULT = -404;
            public static final int NO_CONNECTION = -200;
            public static final int ENABLED_MOCK_LOCATION = -201;
            public static final int CAR_IS_NOT_ON_THE_LINE = -5;
            public static final int ARRIVED = 4;
            public static final int NOT_ARRIVED = 3;
            public static final int SELECTION_ORDER = 0;
            public static final int MAX_VIEWED_ORDERS = -3;
            public static final int NO_COORDINATES = -4;
            public static final int REQUEST_GO_TO_HOME = -6;
            public static final int ONLY_NON_CASH = -7;
            // Автоматом переход в статус перерыв если в динамическом цикле получен перерыв
            public static final int BREAK = -8;
            // Автоматом переход в статус сменился
            public static final int SHIFT_CHANGE = -9;
            // Обновить статус Поспал
            public static final int SLEEP = -10;
            // Нужно пройти автоинеспекцю
            public static final int NEED_AUTO_INSPECTION = -11;
            public static final int AUTO_INSPECTION_NOT_PASSED = -12;
            public static final int AUTO_INSPECTION_SENDED = -13;
            /**
             * -2 sits among the other small negative codes but is written out of order here, so -1
             * to -13 have no gaps only when this line and STATE_UNDEFINED are counted in.
             */
            public static final int SHIFT_CLOSED = -2;
            /**
             * BY_ROUTE and BY_ROUTE2 are separate codes, 5 and 7, and 6 is not used in this class.
             */
            public static final int BY_ROUTE = 5;
            public static final int BY_ROUTE2 = 7;
            public static final int STATE_UNDEFINED = -1;
            public static final int CLIENT_NOTIFIED = 21;
            public static final int CLIENT_IN_CAR = 22;
        }
    }
}
