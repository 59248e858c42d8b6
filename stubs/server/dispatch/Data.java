/*
 * Stand-in for the dispatch server, which cannot be had: the state it keeps, loaded from data.json
 * with Gson (field names are the file's keys). Fields that data.json leaves out start as set here;
 * the ones marked "runtime" are the server's own bookkeeping while it runs.
 */
package dispatch;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Data {
    int lastVersion = 60, frequency = 3, offerSeconds = 60, commissionPercent = 10, breakMinutesPerDay = 60,
            sosFee = 249, blockSec = 60;
    String dispatcherPhone = "", supportPhone = "";
    List<String> cancelReasons = new ArrayList<>();
    Map<String, Tariff> tariffs = new LinkedHashMap<>();
    Inspection inspection = new Inspection();
    List<Street> streets = new ArrayList<>();
    /** Info pages by page number ("38" heat map, "39" help); instructions by page name (p_name). */
    Map<String, List<Page>> pages = new HashMap<>();
    Map<String, String> instructions = new HashMap<>();
    /** The files that /android/taxi_*_down.php serves, by the userNm asked: what each one is. */
    Map<String, String> downloads = new HashMap<>();
    List<Driver> drivers = new ArrayList<>();
    List<Order> orders = new ArrayList<>();

    static class Tariff {
        double price, price_km, price_min, price_wait_min, free_wait_min = 5;
        int calc_by_route;
        long txv = 1;
    }

    static class Inspection {
        int minIntervalHours = 4, changePeriodDays = 3;
        List<Slot> template = new ArrayList<>();
    }

    static class Slot {
        int pos, is_selfie;
        String comment = "", img = "";
    }

    static class Street {
        String id, name, parent = "";
        double lat, lng;
        List<House> houses = new ArrayList<>();
    }

    static class House {
        String house;
        double lat, lng;
    }

    static class Page {
        int id;
        String name = "", note = "", html = "";
    }

    /** A balance operation; dat is filled from daysAgo when the file leaves it out. */
    static class Op {
        int daysAgo, order, sum, c_a, t_m = -1;
        String dat, tm = "00:00:00", a_in = "", a_in_h = "", note = "";
    }

    static class Option {
        String p, n;
        int v, e;
    }

    static class Card {
        String id, number, company = "";
        int balance, minBalance, dayLimit;
        Map<String, Integer> refilled = new HashMap<>();   // runtime: sum refilled per day
    }

    static class Book {
        int id;
        String dat, a_in;
    }

    static class Driver {
        String phone, login, fio = "", rating = "0", imgCode = "", sosPaidUntil = "", inspectionChanged = "";
        int id, status = -2, carClass = 9, radius = 5000, balance, zm, inspectionFrom = 900, inspectionTo = 1800;
        boolean hotOrders = true, tcp, inspectionNeeded, sosSubscribed, sosAutoPay;
        Map<String, Integer> classes = new LinkedHashMap<>();
        List<Op> operations = new ArrayList<>();
        List<Option> shiftOptions = new ArrayList<>();
        List<Card> fuelCards = new ArrayList<>();
        Map<String, String> car = new LinkedHashMap<>();
        Book book;
        List<Integer> offers = new ArrayList<>();           // offered on the first polls
        List<JsonObject> messages = new ArrayList<>();      // sent on the first polls: {"text"} or message data with "tp"
        // runtime
        Deque<JsonObject> queue = new ArrayDeque<>();
        List<Integer> offered = new ArrayList<>();
        List<JsonObject> feedback = new ArrayList<>(), inspections = new ArrayList<>(), logs = new ArrayList<>(), alerts = new ArrayList<>();
        int logFailures;                                    // the next log uploads that fail (a bad connection)
        boolean mustUpdate;                                 // main-screen commands answer 10: update the app
        Integer order;
        int breakUsedSec;
        long breakStart, hotPausedUntil;
        double lat, lng;
        boolean sosOn, closeShiftAfterOrder;
        String loginDate = "";
    }

    static class Order {
        int id, price, payType, options;
        int price2, payType2 = -1;   // a second payment, none when payType2 is -1
        String dat = "", date = "", from = "", to = "", client = "", clientPhone = "", tariff = "", comment = "";
        double x, y, toX, toY;
        boolean taximeter;
        // runtime
        String state = "new", driver, bookedBy;
        long arrivedAt, inCarAt, taxiStart, pausedAt, pausedSec;
        double taxiDist, lastLat, lastLng;
        int closedPrice;
    }
}
