/*
 * Static helpers that turn server JSON into the app's model objects; each reads one array or
 * object under a fixed key and maps its fields. The methods differ in how they treat missing keys
 * and failures: most return the items built before an exception, while parseDynamicItem,
 * parseSMSData and parseTaximeterTarifs can return null. Reads with opt methods supply defaults
 * where get reads would throw. No state is shared between calls.
 */
package com.melnelio.parser;

import com.google.android.gms.maps.model.LatLng;
import com.melnelio.model.BalanceItemModel;
import com.melnelio.model.DynamicModel;
import com.melnelio.model.FuelCardsModel;
import com.melnelio.model.HotOrderModel;
import com.melnelio.model.InspectionAutoPhotoModel;
import com.melnelio.model.ObjectModel;
import com.melnelio.model.OpenShiftOptionModel;
import com.melnelio.model.OrderModel;
import com.melnelio.model.RestoreTaximeterModel;
import com.melnelio.model.SMSAddressModel;
import com.melnelio.model.SMSDataModel;
import com.melnelio.model.TaximeterTarifsModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Reads the "orders" array. A missing key gives an empty list, and a JSONException, such as a
     * missing field, ends the loop and returns the orders already added.
     */
    public static List<OrderModel> parseOrders(JSONObject jObj, String typeSend) {
        List<OrderModel> data = new ArrayList<>();
        try {
            if (jObj.has("orders")) {
                JSONArray jsonItem = jObj.getJSONArray("orders");
                for (int i = 0; i < jsonItem.length(); i++) {
                    JSONObject c = jsonItem.getJSONObject(i);
                    String ID = c.getString("ID");
                    String DAT = c.getString("DAT");
                    String A_IN = c.getString("A_IN");
                    String A_OUT_1 = c.getString("A_OUT_1");
                    String DIST = c.getString("DIST");
                    String NEED_PORTER = c.getString("NEED_PORTER");
                    double x_ = c.getDouble("X");
                    double y_ = c.getDouble("Y");
                    // The first argument joins the date and the distance; the second joins the
                    // pickup and the first destination with "->". ID must be a decimal string,
                    // because the NumberFormatException from Integer.parseInt is not a
                    // JSONException and reaches the caller.
                    data.add(new OrderModel(DAT + "  ~расстояние " + DIST, A_IN + "->" + A_OUT_1, NEED_PORTER, x_, y_, typeSend, Integer.parseInt(ID)));
                }
            }

        } catch (JSONException e) {

        }
        return data;
    }

    /**
     * Returns an empty list when "orders" is missing, but null when any entry lacks ID, A_IN or
     * A_OUT_1, so callers must check for null.
     */
    public static List<DynamicModel> parseDynamicItem(JSONObject json) {
        List<DynamicModel> data = new ArrayList<>();
        try {
            if (json.has("orders")) {
                JSONArray jsonItem = json.getJSONArray("orders");
                for (int i = 0; i < jsonItem.length(); i++) {
                    JSONObject c = jsonItem.getJSONObject(i);
                    int id = c.getInt("ID");
                    String name = c.getString("A_IN");
                    String note = c.getString("A_OUT_1");
                    data.add(new DynamicModel(name, note, id));
                }
            }
        } catch (JSONException e) {
            data = null;
        }
        return data;
    }

    /**
     * Unlike parseOrders, this requires "orders": without it the list comes back empty. A_IN and
     * ord_opt default to empty strings, while a missing DIST, DAT or ID ends parsing with the
     * items built so far.
     */
    public static List<HotOrderModel> getBookingOrders(JSONObject json) {
        List<HotOrderModel> data = new ArrayList<>();
        try {
            JSONArray jsonItem = json.getJSONArray("orders");
            for (int i = 0; i < jsonItem.length(); i++) {
                JSONObject c = jsonItem.getJSONObject(i);
                String DIST = c.getString("DIST");
                // "-1" passes through unchanged; other values are divided by 1000 and labelled, so
                // "2500" becomes "~2.5км" and "3000" becomes "~3.0км".
                if (!DIST.equals("-1")) {
                    double km = Double.parseDouble(DIST) / 1000;
                    DIST = "~" + km + "км";
                }
                data.add(
                        new HotOrderModel(
                                c.optString("A_IN"),
                                c.optString("ord_opt"),
                                DIST,
                                c.getString("DAT"),
                                c.getInt("ID")
                        )
                );
            }
        } catch (JSONException e) {

        }
        return data;
    }

    /**
     * Formats distance the same way as getBookingOrders, but reads A_IN and A_OUT_1 with
     * getString, so an entry missing either one stops parsing there.
     */
    public static List<HotOrderModel> getHotOrders(JSONObject json) {
        List<HotOrderModel> data = new ArrayList<>();
        try {
            JSONArray jsonItem = json.getJSONArray("orders");
            for (int i = 0; i < jsonItem.length(); i++) {
                JSONObject c = jsonItem.getJSONObject(i);
                String DIST = c.getString("DIST");
                if (!DIST.equals("-1")) {
                    double km = Double.parseDouble(DIST) / 1000;
                    DIST = "~" + km + "км";
                }
                data.add(
                        new HotOrderModel(
                                c.getString("A_IN"),
                                c.getString("A_OUT_1"),
                                DIST,
                                c.getString("DAT"),
                                c.getInt("ID")
                        )
                );
            }
        } catch (JSONException e) {

        }
        return data;
    }

    /**
     * Catches every Exception, so any failure returns the streets read so far. A missing lat or
     * lng gives NaN from optDouble, and a missing name, parent or id gives an empty string.
     */
    public static List<ObjectModel> getStreets(JSONObject jObj) {
        List<ObjectModel> data = new ArrayList<>();
        try {
            JSONArray array = jObj.getJSONArray("response");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ObjectModel model = new ObjectModel(
                        new LatLng(obj.optDouble("lat"), obj.optDouble("lng")),
                        obj.optString("name"),
                        obj.optString("parent"),
                        obj.optString("id")
                );
                data.add(model);
            }

        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Builds entries from "house" with no id, and parent defaults to an empty string. As in
     * getStreets, any failure returns the houses read so far.
     */
    public static List<ObjectModel> getBuild(JSONObject jObj) {
        List<ObjectModel> data = new ArrayList<>();
        try {
            JSONArray array = jObj.getJSONArray("response");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ObjectModel model = new ObjectModel(
                        new LatLng(obj.optDouble("lat"), obj.optDouble("lng")),
                        obj.optString("house"),
                        obj.optString("parent", ""),
                        null
                );
                data.add(model);
            }

        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Parses the raw string itself, so malformed text yields an empty list instead of throwing.
     */
    public static List<OpenShiftOptionModel> getShiftOptions(String json) {
        List<OpenShiftOptionModel> data = new ArrayList<>();
        try {
            JSONObject jObj = new JSONObject(json);
            if (jObj.has("opt_auto")) {
                JSONArray opt_auto = jObj.getJSONArray("opt_auto");
                for (int i = 0; i < opt_auto.length(); i++) {
                    JSONObject c = opt_auto.getJSONObject(i);
                    OpenShiftOptionModel model = new OpenShiftOptionModel();
                    // Each flag is true only for the value 1; an absent key counts as 0 and gives
                    // false.
                    model.setChecked(c.optInt("v", 0) == 1);
                    model.setEditable(c.optInt("e", 0) == 1);
                    model.setParametr(c.optString("p"));
                    model.setName(c.optString("n"));
                    data.add(model);
                }
            }

        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Returns null if the text is not a JSON object or if "items" is not an array of objects;
     * missing scalar fields fall back to defaults instead.
     */
    public static SMSDataModel parseSMSData(String jsonObject) {
        SMSDataModel model;
        try {
            JSONObject jObj = new JSONObject(jsonObject);
            model = new SMSDataModel();
            // Image fields default to null, unlike most text fields here, which default to empty
            // strings.
            model.setImg1(jObj.optString("img1", null));
            model.setImg2(jObj.optString("img2", null));
            model.setPrice1(jObj.optString("p"));
            model.setPrice2(jObj.optString("p_b"));
            model.setPayment1(jObj.optString("m"));
            model.setPayment2(jObj.optString("m_b"));
            model.setDriverPrice(jObj.optString("m_d"));
            model.setContactName(jObj.optString("n", ""));
            model.setTime(jObj.optString("t", ""));
            model.setDate(jObj.optString("d", ""));
            model.setType(jObj.optInt("tp", 0));
            // Prefers "text", then falls back to "txt", then to an empty string.
            model.setText(jObj.optString("text",jObj.optString("txt", "")));
            model.setLat(jObj.optString("x_in", ""));
            model.setLng(jObj.optString("y_in", ""));
            model.setWarmingMess(jObj.optString("warn"));
            model.setIdOrder(jObj.optString("id_ord"));
            model.setOrderByTaximeter(jObj.optInt("t_work", 0) == 1);
            // Stays null when the response has no "items" key, so the model's address list is then
            // null rather than empty; an absent text zoom becomes -1.
            List<SMSAddressModel> addresses = null;
            if (jObj.has("items")) {
                addresses = new ArrayList<>();
                JSONArray ar = jObj.getJSONArray("items");
                for (int i = 0; i < ar.length(); i++) {
                    SMSAddressModel addressModel = new SMSAddressModel();
                    JSONObject adr = ar.getJSONObject(i);
                    addressModel.setName(adr.optString("n", ""));
                    addressModel.setDescr(adr.optString("d", ""));
                    addressModel.setI(adr.optInt("i", 0));
                    addressModel.setType(adr.optInt("t", 0));
                    addressModel.setColorName(adr.optString("cn", null));
                    addressModel.setColorDescr(adr.optString("cd", null));
                    addressModel.setTextZoom(adr.optInt("z", -1));
                    addresses.add(addressModel);
                }

            }
            model.setAddreses(addresses);


            return model;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing "items" key gives an empty list; on any exception the stack trace is printed and
     * the items built so far are returned.
     */
    public static List<BalanceItemModel> parseBalance(JSONObject jObj) {
        List<BalanceItemModel> data = new ArrayList<>();
        try {
            if (jObj.has("items")) {
                JSONArray jsonItem = jObj.getJSONArray("items");
                for (int i = 0; i < jsonItem.length(); i++) {
                    JSONObject obj = jsonItem.getJSONObject(i);
                    BalanceItemModel model = new BalanceItemModel();
                    model.setId(obj.optInt("id", 0));
                    model.setDate(obj.optString("dat"));
                    model.setTime(obj.optString("tm"));
                    model.setBalance(obj.optInt("b", 0));
                    // The difference between "b" and "pb", each 0 if absent: b of 500 and pb of
                    // 350 give 150.
                    model.setDiffBalance(obj.optInt("b", 0) - obj.optInt("pb", 0));
                    model.setOrderIsRecalculate(obj.optInt("r_ord", 0) == 1);
                    model.setOrderAdr(obj.optString("a_in"));
                    model.setOrderAdrHouse(obj.optString("a_in_h"));
                    model.setOrderPrice(obj.optInt("c_a"));
                    model.setOrderPrice2(obj.optInt("c_a_b"));
                    // Payment types default to -1 when absent, while the prices default to 0.
                    model.setOrderPaymentType(obj.optInt("t_m", -1));
                    model.setOrderPaymentType2(obj.optInt("t_m_b", -1));
                    model.setOrderTea(obj.optString("tea"));
                    model.setOrderTime(obj.optString("tm_ord"));
                    model.setOrderDate(obj.optString("dat_ord"));
                    model.setNote(obj.optString("note"));
                    data.add(model);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static List<FuelCardsModel> parseFuelCards(JSONObject jObj) {
        List<FuelCardsModel> data = new ArrayList<>();
        try {
            if (jObj.has("arr_cards")) {
                JSONArray arr_cards = jObj.getJSONArray("arr_cards");
                for (int i = 0; i < arr_cards.length(); i++) {
                    JSONObject obj = arr_cards.getJSONObject(i);
                    FuelCardsModel model = new FuelCardsModel();
                    model.setCardId(obj.optString("card_id", ""));
                    // The card number is stored as the card name.
                    model.setCardName(obj.optString("card_number", ""));
                    model.setCompanyName(obj.optString("card_cmp_name", ""));
                    data.add(model);
                }
            }
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Reads body.template; if either level is missing, the exception is caught and the list is
     * empty. Entries keep the array order and are not sorted by pos.
     */
    public static List<InspectionAutoPhotoModel> parseAutoInspectionTemplate(JSONObject jsonObject) {
        List<InspectionAutoPhotoModel> data = new ArrayList<>();
        try {
            JSONArray template = jsonObject.getJSONObject("body").getJSONArray("template");
            for (int i = 0; i < template.length(); i++) {
                JSONObject obj = template.getJSONObject(i);
                InspectionAutoPhotoModel model = new InspectionAutoPhotoModel();
                model.setPosition(obj.optInt("pos"));
                model.setComment(obj.optString("comment"));
                model.setStubImagePath(obj.optString("url"));
                // A selfie is required only when is_selfie is 1.
                model.setFaceRequred(obj.optInt("is_selfie", 0) == 1);
                data.add(model);
            }
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Every scalar read uses an opt method with a default, so a model comes back for almost any
     * object. Null is returned only when an exception escapes, for example when "restore" is not
     * an object.
     */
    public static TaximeterTarifsModel parseTaximeterTarifs(JSONObject jsonObject) {
        try {
            TaximeterTarifsModel model = new TaximeterTarifsModel();
            model.setPriceOptions(jsonObject.optDouble("price_options", 0.0));
            model.setPriceMin(jsonObject.optDouble("price_min", 0.0));
            model.setPriceKm(jsonObject.optDouble("price_km", 0.0));
            model.setPriceWaitMin(jsonObject.optDouble("price_wait_min", 0.0));
            model.setPrice(jsonObject.optDouble("price", 0.0));
            // The server sends minutes, and the value is stored as seconds, with 5 minutes when
            // absent: 3 becomes 180.0, and an absent key gives 300.0.
            model.setFreeWaitSec(jsonObject.optDouble("free_wait_min", 5.0) * 60.00);
            model.setVersion(jsonObject.optLong("txv", 0));
            model.setOrderId(jsonObject.optString("id_order"));

            // Always attached, even without "restore". orderTimeWithPauses comes from the top
            // level; the other fields keep the values the new instance starts with unless
            // "restore" is present.
            RestoreTaximeterModel restore = new RestoreTaximeterModel();
            restore.setOrderTimeWithPauses(jsonObject.optLong("order_time_with_pauses"));
            if (jsonObject.has("restore")) {
                JSONObject rJO = jsonObject.getJSONObject("restore");
                restore.setWaitSecondsAtStart(rJO.optLong("wait_seconds_at_start"));
                restore.setDistance(rJO.optLong("total_dist"));
                // Paused only when is_paused is exactly 1, and a missing key gives -1 and so
                // false. total_time also defaults to -1, while the other restore values default to
                // 0.
                restore.setPaused(rJO.optInt("is_paused", -1) == 1);
                restore.setTotalPaused(rJO.optLong("total_pauses_sec"));
                restore.setTotalTime(rJO.optLong("total_time", -1));
            }
            model.setRestoreTaximeterModel(restore);
            return model;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
