package com.melnelio.send_query;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.melnelio.constants.Constants.Trans;
import com.melnelio.db.Settings;
import com.melnelio.model.InspectionAutoPhotoModel;
import com.melnelio.services.ServiceBase;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request format, one for all builders: a query string
 * "type=<command>&pass=<Settings phoneNumber>&udid=<Settings UDID>[&<name>=<value>...]",
 * every added value URL-encoded UTF-8 (urlEncodeUTF8); "&trans=<Trans id>" where a Trans is passed.
 * Sender then adds "&trans=<tag id>" when missing and "&rtr=<transaction id>" for tracked requests.
 * The command (key "type") is the number the caller gives (command, getDynamicRequest page,
 * sendSelectionSettingsRequest, getBalanceRequest, confirmHotOrderRequest, confirmBookingRequest), else:
 * 1 enter, 3 coordinates (base poll), 12 driver info, 13 driver photo, 14 fuel cards, 15 card balance,
 * 16 card refill, 17 SOS security state, 18 set SOS security, 20 auto-inspection time, 21 set it,
 * 22 open shift, 23 car info for inspection, 24 inspection template (multipart), 25 inspection photos
 * (multipart), 29 feedback, 30 alert, 35 log file (multipart), 48 taximeter tariffs/restore,
 * 49 taximeter pause, 50 taximeter check, 51 taximeter close, 52 taximeter points, 54 route distance,
 * 60 street search, 61 house search, 78 key exchange (g, p, A), 79 key callback.
 * Point lists are "lat,lng" joined by ';'. Multipart builders give the same names as form fields
 * (a File value is a file part).
 */
public class Requests {

    public static String enter(Context ctx) { return q("1", "imei", Settings.getString("IMEI", "")); }

    public static String command(Context ctx, String cmd, String tarif, String idOrder, String reason) { return q(cmd, "tarif", tarif, "id_order", idOrder, "reason", reason); }

    public static String command(Context ctx, String cmd, String tarif, String idOrder, String reason, Trans trans) { return command(ctx, cmd, tarif, idOrder, reason) + "&trans=" + trans.getId(); }

    public static String command(Context ctx, String cmd, String tarif, String idOrder, String reason, Map<String, String> addedParams) {
        StringBuilder s = new StringBuilder(command(ctx, cmd, tarif, idOrder, reason));
        for (Map.Entry<String, String> e : addedParams.entrySet()) s.append('&').append(e.getKey()).append('=').append(urlEncodeUTF8(e.getValue()));
        return s.toString();
    }

    public static String command(Context ctx, String cmd, String tarif, String idOrder, String reason, Map<String, String> addedParams, Trans trans) { return command(ctx, cmd, tarif, idOrder, reason, addedParams) + "&trans=" + trans.getId(); }

    public static String sendCoordinates(Context ctx) {
        return q("3", "lat", ServiceBase.getLatDouble(true), "lng", ServiceBase.getLngDouble(true), "speed", ServiceBase.getSpeed(),
                "ord_type", ServiceBase.WorkedData.getAddedOrderType(), "chsrv", ServiceBase.WorkedData.getNeedCheckServer(),
                "pool", ServiceBase.WorkedData.getAddedOrder(), "sos", ServiceBase.SOSState.isEnabledOrRequred() ? 1 : 0);
    }

    public static String getDynamicRequest(Context ctx, String page, String id) { return q(page, "id", id); }

    public static String getDynamicRequest(Context ctx, String page, String id, Trans trans) { return q(page, "id", id, "trans", trans.getId()); }

    public static String generateSecretKey(Context ctx, Trans trans, String g, String p, String A) { return q("78", "g", g, "p", p, "A", A, "trans", trans.getId()); }

    public static String secretKeyCallback(Context ctx, Trans trans) { return q("79", "trans", trans.getId()); }

    public static String restoreTaximeterStateAndGetTarifs(Context ctx, boolean restore, String orderId) { return q("48", "restore", restore ? 1 : 0, "id_order", orderId); }

    public static String setPauseTaximeter(Context ctx, boolean pause, String orderId) { return q("49", "pause", pause ? 1 : 0, "id_order", orderId); }

    public static String checkTaximeterOrder(Context ctx, String orderId, int totalPrice, long distanceMeters, boolean byRouter, List<Location> points) {
        return q("50", "id_order", orderId, "price", totalPrice, "dist", distanceMeters, "by_router", byRouter ? 1 : 0, "points", points(points));
    }

    public static String closeOrder(Context ctx, String orderId) { return q("51", "id_order", orderId); }

    public static String sendTaximeterPoints(Context ctx, List<Location> points, String packageId, String orderId) { return q("52", "id_order", orderId, "crds_id", packageId, "points", points(points)); }

    public static String getStreets(Context ctx, String street) { return q("60", "street", street); }

    public static String getBuild(Context ctx, String streetId, String house) { return q("61", "street_id", streetId, "house", house); }

    public static String getRouteDistance(List<String> points) { return q("54", "points", TextUtils.join(";", points)); }

    public static String sendAlert(Context ctx, String title, String text, String flag) { return q("30", "title", title, "text", text, "flag", flag); }

    public static Map<String, Object> sendLogFile(File file, String title) { return m("35", "title", title, "file", file); }

    public static String getBalanceRequest(Context ctx, String cmd, String date, Trans trans, boolean month) { return q(cmd, "date", date, "month", month ? 1 : 0, "trans", trans.getId()); }

    public static String confirmHotOrderRequest(Context ctx, String cmd, String value) { return q(cmd, "value", value); }

    public static String confirmBookingRequest(Context ctx, String cmd, String value) { return q(cmd, "value", value); }

    public static String feedbackDriver(Context ctx, String text, int kind, Trans trans) { return q("29", "text", text, "kind", kind, "trans", trans.getId()); }

    public static String getDriverInfo(Context ctx) { return q("12"); }

    public static String getImageDriver(String code, String driverId) { return q("13", "code", code, "id_dr", driverId); }

    public static String getFuelCards(Context ctx) { return q("14"); }

    public static String getFuelCardBalance(Context ctx, String cardId) { return q("15", "card_id", cardId); }

    public static String refillFuelCardBalance(Context ctx, String cardId, String sum) { return q("16", "card_id", cardId, "sum", sum); }

    public static String getSOSSecurityState(Context ctx) { return q("17"); }

    public static String setSOSSecurityState(Context ctx, boolean enable) { return q("18", "enable", enable ? 1 : 0); }

    public static String getSavedTimeAutoInspection(Context ctx) { return q("20"); }

    public static String setAutoInspectionTime(Context ctx, int timeFrom, int timeTo) { return q("21", "time_from", timeFrom, "time_to", timeTo); }

    public static String openShiftRequest(Context ctx, String options) { return q("22", "options", options); }

    public static String sendSelectionSettingsRequest(Context ctx, String cmd, String value) { return q(cmd, "value", value); }

    public static String getAutoInfoWithAutoInspectionCallback(Context ctx, Trans trans) { return q("23", "trans", trans.getId()); }

    public static Map<String, Object> getAutoInspectionState(String driverId) { return m("24", "id_dr", driverId); }

    /**
     * Form fields "data" (the car/driver JSON), "by_driver" (1 unless the server asked for the
     * inspection) and, per taken photo, "photo_<position>" (file) and "comment_<position>".
     */
    public static Map<String, Object> sendInspectionPhotos(List<InspectionAutoPhotoModel> photos, String json, boolean byDriver) {
        Map<String, Object> m = m("25", "data", json, "by_driver", byDriver ? 1 : 0);
        for (InspectionAutoPhotoModel p : photos)
            if (p.hasImage()) { m.put("photo_" + p.getPosition(), new File(p.getPath())); m.put("comment_" + p.getPosition(), p.getComment()); }
        return m;
    }

    public static String MD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String urlEncodeUTF8(String text) {
        try {
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String urlDecodeUTF8(String text) {
        try {
            return text == null ? "" : URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String q(String type, Object... kv) {
        StringBuilder s = new StringBuilder("type=" + urlEncodeUTF8(type) + "&pass=" + Settings.getString("phoneNumber", "")
                + "&udid=" + urlEncodeUTF8(Settings.getString("UDID", "")));
        for (int i = 0; i < kv.length; i += 2) s.append('&').append(kv[i]).append('=').append(urlEncodeUTF8(kv[i + 1] == null ? null : String.valueOf(kv[i + 1])));
        return s.toString();
    }

    private static Map<String, Object> m(String type, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("pass", Settings.getString("phoneNumber", ""));
        m.put("udid", Settings.getString("UDID", ""));
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String points(List<Location> points) {
        StringBuilder s = new StringBuilder();
        for (Location l : points) s.append(s.length() > 0 ? ";" : "").append(l.getLatitude()).append(',').append(l.getLongitude());
        return s.toString();
    }
}
