/*
 * Stand-in for the dispatch server, which cannot be had. It speaks the app's protocol on this
 * machine (127.0.0.1): HTTP GET "/android/taxi_<city>[_off].php?<request>" and the other URLs MServer
 * builds, and the TCP line protocol on a second port; every answer is worked out from the state it
 * loads from a data file (data.json beside this file) and keeps in memory. The key exchange is real
 * (Diffie-Hellman on the app's numbers, then AES), and "/admin?do=..." puts orders, hot orders,
 * bookings and messages into a driver's state so the app gets them on its next poll.
 *
 * In-process: DispatchServer s = DispatchServer.start(0, path); s.port(); s.admin(...); s.stop().
 * Own process: java dispatch.DispatchServer <data.json> [port]  (prints "port <n>").
 */
package dispatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class DispatchServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String MAIN = "/android/taxi_spb.php";

    private final Data data;
    private final HttpServer http;
    private final ServerSocket tcp;
    private final java.util.concurrent.ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "dispatch-http");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> keys = new HashMap<>();        // pass -> AES key
    private final Map<String, String> replies = new LinkedHashMap<String, String>() {  // repeats (same rtr)
        protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 200; }
    };
    private int seq = 1000;
    private volatile boolean running = true;

    private DispatchServer(int port, Path file) throws IOException {
        data = GSON.fromJson(Files.readString(file), Data.class);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, port), 50);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
        tcp = new ServerSocket(0, 50, lo);
        Thread t = new Thread(this::acceptTcp, "dispatch-tcp");
        t.setDaemon(true);
        t.start();
        for (Data.Driver d : data.drivers) {
            for (Data.Op op : d.operations) if (op.dat == null) op.dat = LocalDate.now().minusDays(op.daysAgo).toString();
            if (!d.offers.isEmpty()) d.queue.add(ev(9, d.offers));
            for (JsonObject m : d.messages) {
                for (String k : new String[]{"img1", "img2"}) if (m.has(k)) m.addProperty(k, img(m.get(k).getAsString()));
                message(d, m.has("tp") ? GSON.toJson(m) : m.get("text").getAsString(), data.dispatcherPhone);
            }
        }
    }

    public static DispatchServer start(int port, Path data) throws IOException {
        return new DispatchServer(port, data);
    }

    public int port() { return http.getAddress().getPort(); }

    public int tcpPort() { return tcp.getLocalPort(); }

    public void stop() {
        running = false;
        http.stop(0);
        pool.shutdownNow();
        try { tcp.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json");
        DispatchServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, file);
        System.out.println("port " + s.port());
        System.out.println("tcp " + s.tcpPort());
    }

    // ------------------------------------------------------------------ transports

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = ct != null && ct.startsWith("multipart/");
            if (raw == null && body.length > 0 && !multipart) raw = new String(body, StandardCharsets.UTF_8);
            if (path.startsWith("/admin")) reply(ex, 200, "application/json", admin(Wire.query(raw), body.length > 0 ? new String(body, StandardCharsets.UTF_8) : null));
            else if (path.startsWith("/t/")) reply(ex, 200, "text/html", "ok");
            else if (path.matches("/android/taxi_\\w+_down\\.php")) download(ex, Wire.query(raw).get("userNm"));
            else if (path.startsWith("/android/taxi_spb_inspection/template/")) png(ex, path.substring(path.lastIndexOf('/') + 1), 320, 240);
            else if (path.equals("/android/taxi_spb_inspection.php")) reply(ex, 200, "application/json", inspection(Wire.multipart(body, ct)));
            else if (path.startsWith("/api/api_images_") && multipart) logUpload(ex, Wire.multipart(body, ct));
            else if (path.startsWith("/api/api_images_")) {
                Map<String, String> q = Wire.query(raw);
                png(ex, q.getOrDefault("img", "driver_" + q.getOrDefault("code", "") + q.getOrDefault("id_dr", "")),
                        parse(q.get("w"), 200) > 0 ? parse(q.get("w"), 200) : 200, parse(q.get("h"), 0) > 0 ? parse(q.get("h"), 0) : 200);
            } else if (path.startsWith("/info/")) reply(ex, 200, "text/html", page(path, Wire.query(raw)));
            else if (path.matches("/android/taxi_\\w+\\.php|/api/api_general_(map2|route)\\.php")) reply(ex, 200, "text/plain", wire(path, raw, false));
            else reply(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + (body instanceof byte[] ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static void png(HttpExchange ex, String name, int w, int h) throws IOException {
        reply(ex, 200, "image/png", Wire.png(name, Math.min(w, 1024), Math.min(h, 1024)));
    }

    private void acceptTcp() {
        while (running) {
            try {
                Socket s = tcp.accept();
                Thread t = new Thread(() -> serveTcp(s), "dispatch-tcp-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    /** One line per message each way: "*=" + Crypt + "*". SDC frames ("*lat,lng,..*") are not used by the app. */
    private void serveTcp(Socket s) {
        try (Socket sock = s; BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(sock.getOutputStream(), true)) {
            for (String line; running && (line = in.readLine()) != null; ) {
                line = line.trim();
                if (!line.startsWith("*=") || !line.endsWith("*") || line.length() < 3) continue;
                String r = wire(MAIN, Wire.decrypt(line.substring(2, line.length() - 1)), true);
                if (r == null) return;
                out.println(r);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * A request in the Sender/TCP form: plain "type=..&pass=.." or "*=<AES>&pass=<phone>". The answer
     * is the frame TCPUtils reads, AES-wrapped ("*~") when the request was. null: refused TCP login.
     */
    synchronized String wire(String path, String raw, boolean overTcp) {
        Map<String, String> q = Wire.query(raw);
        String key = null;
        if (q.containsKey("*")) {
            key = keys.get(q.get("pass"));
            String dec = key == null ? null : Wire.aesDecode(key, q.get("*"));
            if (dec == null) return frame(GSON.toJson(o("sts", -405, "trans", parse(q.get("trans"), 22))), null);
            raw = dec;
            q = Wire.query(dec);
            if ("79".equals(q.get("type"))) return frame(GSON.toJson(echo(o("sts", 114), q)), null);
        }
        if (overTcp && !tcpPass(q)) return null;
        // A repeat of a tracked request (same rtr, within 30 s) gets the same answer, not a second action.
        String cacheKey = q.get("pass") + "|" + raw, cached = q.containsKey("rtr") ? replies.get(cacheKey) : null, json;
        long now = System.currentTimeMillis();
        if (cached != null && now - Long.parseLong(cached.substring(0, cached.indexOf(' '))) < 30000) json = cached.substring(cached.indexOf(' ') + 1);
        else {
            JsonObject r = path.contains("general_route") ? route(q) : path.contains("general_map") ? map(q) : command(q);
            json = GSON.toJson(echo(r, q));
            if (q.containsKey("rtr")) replies.put(cacheKey, now + " " + json);
        }
        return frame(json, "78".equals(q.get("type")) ? null : key);
    }

    private static String frame(String json, String key) {
        return "*=" + Wire.crypt(Wire.pct(key == null ? json : "*~" + Wire.aesEncode(key, json))) + "*";
    }

    private static JsonObject echo(JsonObject r, Map<String, String> q) {
        if (q.containsKey("trans") && !r.has("trans")) r.addProperty("trans", parse(q.get("trans"), -2));
        if (q.containsKey("rtr")) r.addProperty("rtr", parse(q.get("rtr"), 0));
        return r;
    }

    /** TCPUtils: passTCP = "hGi53" + day + md5(yyyy-MM-dd) less its 11th char, by today or the login date. */
    private boolean tcpPass(Map<String, String> q) {
        Data.Driver d = driver(q.get("pass"));
        for (String date : new String[]{LocalDate.now().toString(), d == null ? "" : d.loginDate}) {
            if (date.isEmpty()) continue;
            String p = "hGi53" + LocalDate.parse(date).getDayOfMonth() + Wire.md5(date);
            if ("DRIVER_ANDROID".equals(q.get("nameTCP")) && (p.substring(0, 10) + p.substring(11)).equalsIgnoreCase(q.get("passTCP")))
                return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ commands (key "type")

    private JsonObject command(Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        if (type.equals("78")) return keyExchange(q);
        Data.Driver d = driver(q.get("pass"));
        if (type.equals("1")) return d == null ? o("sts", -1, "MMSG", "Водитель не найден") : enter(d);
        if (d == null) return o("sts", -1);
        if (d.mustUpdate && q.containsKey("tarif")) return o("sts", 10);   // a command from an app too old
        String t = q.getOrDefault("tarif", "0"), id = q.getOrDefault("id_order", "0"), v = q.getOrDefault("value", "");
        Data.Order ord = d.order == null ? null : order(d.order);
        switch (type) {
            case "3": return q.containsKey("lat") ? poll(d, q) : take(d, parse(id, 0), d.offered.contains(parse(id, 0)));
            case "25": return take(d, parse(id, 0), d.offered.contains(parse(id, 0)));
            case "2": return setStatus(d, parse(t, 0));
            case "53": return d.status != -2 ? o("sts", 22) : o("sts", 78, "opt_auto", GSON.toJsonTree(d.shiftOptions));
            case "22": return openShift(d, q.getOrDefault("options", ""));
            case "19": return closeShift(d);
            case "40": return t.equals("0") ? startBreak(d) : endBreak(d);
            case "33": return o("sts", 53, "tF", data.dispatcherPhone);
            case "34": return o("sts", 53, "tF", data.supportPhone);
            case "26": return ord == null ? o("sts", 42) : o("sts", 41, "orders", arr(
                    o("A_IN", ord.from, "X", ord.x, "Y", ord.y), o("A_IN", ord.to, "X", ord.toX, "Y", ord.toY)));
            case "77": return ord == null ? o("sts", 43) : o("sts", 112, "phone", ord.clientPhone, "ct", parse(q.get("ct"), 0));
            case "32": return o("sts", 52, "radiusSearch", d.balance, "radiusSearchTM", d.id);
            case "42": return change(d);
            case "55": return d.book == null ? o("sts", 80, "ID", "") : o("sts", 80, "ID", "" + d.book.id, "DAT", d.book.dat, "A_IN", d.book.a_in);
            case "80": return orderBook(d, t, id, q);
            case "47": if (d.status != -5) return o("sts", 22); d.status = 0; return o("sts", 1);
            case "45": return hotPause(d, q.getOrDefault("trans", ""), v);
            case "46": return d.order != null ? o("sts", 48) : take(d, parse(v, 0), d.offered.contains(parse(v, 0)));
            case "57": return book(d, parse(v, 0));
            case "56": { Data.Order b = order(parse(v, 0)); return take(d, parse(v, 0), b != null && d.phone.equals(b.bookedBy)); }
            case "62": d.sosOn = false; return o("sts", 90);
            case "11": case "6": return o("sts", 11);
            case "7": return o("sts", 12);
            case "65": return ord == null || ord.id != parse(id, 0) ? o("sts", 94) : o("sts", 66, "orders", arr(
                    o("ID", "" + ord.id, "DAT", ord.dat, "A_IN", ord.from)), "CReason", GSON.toJsonTree(data.cancelReasons), "TPM", 1);
            case "43": return cancel(d, ord, id, q.getOrDefault("reason", ""));
            case "44": if (ord == null || ord.id != parse(id, 0)) return o("sts", 70, "MMSG", "Заказ не найден");
                ord.payType = parse(t, ord.payType);
                return o("sts", 67, "MMSG", "Тип оплаты заказа " + ord.id + " изменен: " + payName(ord.payType));
            case "31": return closeOrder(d, ord, id, t);
            case "27": return selection(d);
            case "28": d.radius = parse(v, d.radius / 1000) * 1000; return o("sts", 45);
            case "36": for (String c : new String[]{"TEDG", "TCDG", "TBDG"}) if (q.containsKey(c)) d.classes.put(c, parse(q.get(c), -1)); return o("sts", 45);
            case "41": return balance(d, q.getOrDefault("date", LocalDate.now().toString()), "1".equals(q.get("month")));
            case "12": return o("sts", 1, "fio", d.fio, "dr_r", d.rating, "dr_img_code", d.imgCode);
            case "14": return d.fuelCards.isEmpty() ? o("sts", 102) : cards(d);
            case "15": { Data.Card c = card(d, q.get("card_id")); return c == null ? o("sts", 102) : o("sts", 106, "card_id", c.id, "balance", "" + c.balance); }
            case "16": return refill(d, card(d, q.get("card_id")), parse(q.get("sum"), 0));
            case "17": return sosState(d);
            case "18": return setSos(d, "1".equals(q.get("enable")));
            case "20": return o("sts", 108, "time_from", d.inspectionFrom, "time_to", d.inspectionTo);
            case "21": return inspectionTime(d, parse(q.get("time_from"), 0), parse(q.get("time_to"), 0));
            case "23": return d.car.isEmpty() ? o("sts", 96) : with(o("sts", 95), GSON.toJsonTree(d.car).getAsJsonObject());
            case "29": d.feedback.add(o("text", q.getOrDefault("text", ""), "date", now(), "kind", parse(q.get("kind"), 0)));
                return o("sts", 92);
            case "30": d.alerts.add(o("title", q.getOrDefault("title", ""), "text", q.getOrDefault("text", ""), "date", now())); return o("sts", 1);
            case "38": case "39": return dynamic(type, q.getOrDefault("id", "0"));
            case "48": case "49": case "50": case "51": case "52": return taximeter(d, ord, type, q);
            default: return o("sts", 0);
        }
    }

    private JsonObject keyExchange(Map<String, String> q) {
        if (q.get("g") == null || q.get("p") == null || q.get("A") == null) return o("sts", -405);
        BigInteger g = new BigInteger(q.get("g")), p = new BigInteger(q.get("p")), a = new BigInteger(q.get("A"));
        BigInteger b = new BigInteger(256, new SecureRandom());
        keys.put(q.get("pass"), Wire.md5(a.modPow(b, p).toString()));
        return o("sts", 113, "B", g.modPow(b, p).toString());
    }

    private JsonObject enter(Data.Driver d) {
        d.loginDate = LocalDate.now().toString();
        return o("sts", 1, "cts", now(), "last_v", data.lastVersion, "id_dr", "" + d.id,
                "dsw", "127.0.0.1:" + port() + ":" + tcpPort(), "zm", d.zm);
    }

    /** ServiceBase poll: the next queued event (offer, hot orders, booking, message, ...) or sts 1, with the driver's state. */
    private JsonObject poll(Data.Driver d, Map<String, String> q) {
        double lat = parse(q.get("lat"), 0.0), lng = parse(q.get("lng"), 0.0);
        if (lat != 0 || lng != 0) { d.lat = lat; d.lng = lng; }
        if (d.status == -8 && d.breakUsedSec + (System.currentTimeMillis() - d.breakStart) / 1000 >= data.breakMinutesPerDay * 60L) endBreak(d);
        if (parse(q.get("pool"), 0) == 13) {   // the driver asks for an order towards home: the new orders of today
            List<Integer> ids = new java.util.ArrayList<>();
            for (Data.Order o : data.orders) if ("new".equals(o.state) && o.date.isEmpty()) ids.add(o.id);
            d.queue.addFirst(ev(9, ids));
        }
        JsonObject ev = d.queue.poll(), r = ev == null ? o("sts", 1) : materialize(d, ev);
        if (r.get("sts").getAsInt() == 68 && (!d.hotOrders || System.currentTimeMillis() < d.hotPausedUntil)) r = o("sts", 1);
        boolean sos = parse(q.get("sos"), 0) > 0;   // the app's SOS state; a reply that resets it (sts 90) is not re-armed
        if (r.get("sts").getAsInt() != 90) {
            if (sos && !d.sosOn) r.addProperty("sos_en", 1);
            d.sosOn = sos;
        }
        return with(r, o("sa", d.status, "F", data.frequency < 0 ? null : data.frequency, "tac", d.carClass, "tcp", d.tcp ? 1 : 0, "wg", 0,
                "aa", d.inspectionNeeded ? 18 : -1, "tTSO", data.offerSeconds));
    }

    /** Order lists are made when the poll delivers them, so distances and states are current. */
    private JsonObject materialize(Data.Driver d, JsonObject ev) {
        int sts = ev.get("sts").getAsInt();
        if (!ev.has("ids")) return ev;
        JsonArray list = new JsonArray();
        for (JsonElement e : ev.getAsJsonArray("ids")) {
            Data.Order o = order(e.getAsInt());
            if (o == null || !"new".equals(o.state)) continue;
            int dist = distance(d, o);
            if (!d.offered.contains(o.id)) d.offered.add(o.id);
            if (sts == 68) list.add(o("ID", o.id, "DAT", o.dat, "A_IN", o.from, "A_OUT_1", o.to, "DIST", "" + dist));
            else if (sts == 82 || sts == 83) list.add(o("ID", o.id, "DAT", (o.date + " " + o.dat).trim(), "A_IN", o.from, "ord_opt", o.comment, "DIST", "" + dist));
            else list.add(o("ID", "" + o.id, "DAT", o.dat, "A_IN", o.from, "A_OUT_1", o.to, "DIST", dist < 0 ? "?" : String.format(java.util.Locale.US, "%.1f км", dist / 1000.0),
                        "NEED_PORTER", o.comment, "X", o.x, "Y", o.y));
        }
        return list.size() == 0 ? o("sts", 1) : o("sts", sts, "orders", list);
    }

    /** Accepting an offered, hot or booked order: the order details come back as an order message (sts 8). */
    private JsonObject take(Data.Driver d, int id, boolean allowed) {
        Data.Order o = order(id);
        if (o == null || !"new".equals(o.state) || !allowed) return o("sts", 7);
        if (d.order != null) return o("sts", 16);
        o.state = "taken";
        o.driver = d.phone;
        d.order = o.id;
        d.offered.clear();
        d.status = 3;
        return o("sts", 8, "orders", arr(o("ID", "" + (++seq), "DAT", now(), "A_IN", GSON.toJson(details(o)), "DIST", o.clientPhone)));
    }

    private JsonObject details(Data.Order o) {
        return o("tp", 3, "id_ord", "" + o.id, "text", "Заказ №" + o.id + ": " + o.from + " -> " + o.to, "p", o.price + " руб",
                "m", payName(o.payType), "n", o.client, "t", o.dat, "d", LocalDate.now().toString(), "x_in", "" + o.x, "y_in", "" + o.y,
                "warn", o.comment, "t_work", o.taximeter ? 1 : 0, "items", arr(
                        o("n", o.from, "d", "Подача", "i", 1, "t", 0), o("n", o.to, "d", "Назначение", "i", 2, "t", 0)));
    }

    private JsonObject setStatus(Data.Driver d, int s) {
        Data.Order o = d.order == null ? null : order(d.order);
        if (s == -2) return closeShift(d);
        if (d.status == -2) return o("sts", 21);
        if (s == -8) return startBreak(d);
        if (s == 0 && o != null) return o("sts", 48, "orders", arr(o("ID", "" + o.id, "DIST", "" + o.price, "A_OUT_1", o.payType + ":" + o.price + ":" + (o.payType2 < 0 ? "-1" : o.payType2 + ":" + o.price2))));
        long now = System.currentTimeMillis();
        if (o != null && s == 4) o.arrivedAt = now;
        if (o != null && s == 22) { if (o.arrivedAt == 0) o.arrivedAt = now; o.inCarAt = now; }
        d.status = s;
        return o("sts", 1);
    }

    private JsonObject openShift(Data.Driver d, String options) {
        for (String kv : options.split(",")) {
            String[] p = kv.split(":");
            for (Data.Option op : d.shiftOptions) if (p.length == 2 && op.p.equals(p[0]) && op.e == 1) op.v = parse(p[1], op.v);
        }
        if (d.status == -2) d.status = 0;
        return o("sts", 1, "tac", d.carClass);
    }

    private JsonObject closeShift(Data.Driver d) {
        if (d.status == -2) return o("sts", 21);
        if (d.order != null) d.closeShiftAfterOrder = true;
        else d.status = -2;
        return o("sts", 39);
    }

    private JsonObject startBreak(Data.Driver d) {
        if (d.status == -2) return o("sts", 21);
        if (d.order != null || d.status == -8) return o("sts", 63);
        int left = data.breakMinutesPerDay * 60 - d.breakUsedSec;
        if (left <= 0) return o("sts", 61, "tm", -1);
        d.status = -8;
        d.breakStart = System.currentTimeMillis();
        return o("sts", 61, "tm", left);
    }

    private JsonObject endBreak(Data.Driver d) {
        if (d.status != -8) return o("sts", 0);
        d.breakUsedSec += (int) ((System.currentTimeMillis() - d.breakStart) / 1000);
        d.status = 0;
        return o("sts", 62);
    }

    /** "Сдача": what the driver hands in today, the commission of today's cash orders. */
    private JsonObject change(Data.Driver d) {
        int sum = 0;
        boolean any = false;
        for (Data.Op op : d.operations)
            if (op.dat.equals(LocalDate.now().toString()) && op.order != 0 && op.t_m == 0) { sum -= op.sum; any = true; }
        return o("sts", 51, "sdacha", any ? sum : -1);
    }

    private JsonObject orderBook(Data.Driver d, String flag, String id, Map<String, String> q) {
        String msg;
        if (flag.equals("1")) {
            d.book = new Data.Book();
            d.book.id = ++seq;
            d.book.dat = q.getOrDefault("date", "") + " " + (q.containsKey("time") ? q.get("time") : q.getOrDefault("time_from", "") + "-" + q.getOrDefault("time_to", ""));
            d.book.a_in = q.getOrDefault("street", "") + ", " + q.getOrDefault("house", "");
            msg = "Заказ записан в книгу заказов";
        } else if (d.book != null && String.valueOf(d.book.id).equals(id)) {
            d.book = null;
            msg = "Запись отменена";
        } else msg = "Запись не найдена";
        JsonObject r = d.book == null ? o("sts", 80, "ID", "") : o("sts", 80, "ID", "" + d.book.id, "DAT", d.book.dat, "A_IN", d.book.a_in);
        r.addProperty("MMSG", msg);
        return r;
    }

    /** "45": from the hot-orders dialog a pause in minutes (-2 off), from the selection screen on/off, from the menu hot orders only. */
    private JsonObject hotPause(Data.Driver d, String trans, String value) {
        if (trans.equals("9")) {
            int min = parse(value, 0);
            if (min == -2) d.hotOrders = false;
            else d.hotPausedUntil = System.currentTimeMillis() + min * 60000L;
            return o("sts", 17);
        }
        if (trans.equals("4")) { d.hotOrders = !value.equals("-2"); return o("sts", 69); }
        d.hotOrders = true;
        return o("sts", 1);
    }

    private JsonObject book(Data.Driver d, int id) {
        Data.Order o = order(id);
        if (o == null || !"new".equals(o.state) || (o.bookedBy != null && !o.bookedBy.equals(d.phone))) return o("sts", 7);
        o.bookedBy = d.phone;
        return o("sts", 84);
    }

    private JsonObject cancel(Data.Driver d, Data.Order o, String id, String reason) {
        if (o == null || o.id != parse(id, 0)) return o("sts", 70, "MMSG", "Заказ не найден");
        if (reason.trim().isEmpty()) return o("sts", 70, "MMSG", "Укажите причину снятия");
        o.state = "canceled";
        o.comment = reason;
        d.order = null;
        d.status = d.closeShiftAfterOrder ? -2 : 0;
        d.closeShiftAfterOrder = false;
        return o("sts", 67, "MMSG", "Заказ " + o.id + " снят. Причина: " + reason);
    }

    /** "31": the price must be the one the server gave (else 57); the commission goes to the balance. */
    private JsonObject closeOrder(Data.Driver d, Data.Order o, String id, String price) {
        if (o == null || o.id != parse(id, 0)) return o("sts", 70, "MMSG", "Заказ не найден");
        if (parse(price, -1) != o.price) return o("sts", 57);
        finish(d, o, o.price);
        return o("sts", 50);
    }

    private void finish(Data.Driver d, Data.Order o, int price) {
        o.state = "done";
        o.closedPrice = price;
        int fee = price * data.commissionPercent / 100;
        Data.Op op = new Data.Op();
        op.dat = LocalDate.now().toString();
        op.tm = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        op.order = o.id;
        op.sum = o.payType == 0 ? -fee : price - fee;
        op.c_a = price;
        op.t_m = o.payType;
        op.a_in = o.from;
        op.note = "Заказ №" + o.id + ", комиссия " + fee + " руб";
        d.balance += op.sum;
        d.operations.add(op);
        d.order = null;
        if (d.closeShiftAfterOrder) { d.status = -2; d.closeShiftAfterOrder = false; }
    }

    private JsonObject selection(Data.Driver d) {
        JsonObject r = o("sts", 44, "radiusSearch", d.radius, "tac", d.carClass);
        d.classes.forEach(r::addProperty);
        return r;
    }

    /** Operations with the balance after (b) and before (pb) each, counted back from the current balance. */
    private JsonObject balance(Data.Driver d, String date, boolean month) {
        List<Data.Op> ops = new java.util.ArrayList<>(d.operations);
        ops.sort((a, b) -> (a.dat + a.tm).compareTo(b.dat + b.tm));
        JsonArray items = new JsonArray();
        int after = d.balance;
        LocalDate to = LocalDate.parse(date), from = month ? to.minusDays(27) : to;
        for (int i = ops.size() - 1; i >= 0; i--) {
            Data.Op op = ops.get(i);
            LocalDate at = LocalDate.parse(op.dat);
            if (!at.isBefore(from) && !at.isAfter(to))
                items.add(o("id", op.order, "dat", op.dat, "tm", op.tm, "b", after, "pb", after - op.sum, "r_ord", 0, "a_in", op.a_in,
                        "a_in_h", op.a_in_h, "c_a", op.c_a, "c_a_b", 0, "t_m", op.t_m, "t_m_b", -1, "tea", "", "tm_ord", op.tm.replace(":", "").substring(0, 4), "dat_ord", op.dat, "note", op.note));
            after -= op.sum;
        }
        JsonArray chrono = new JsonArray();
        for (int i = items.size() - 1; i >= 0; i--) chrono.add(items.get(i));
        return o("sts", 65, "js", GSON.toJson(o("items", chrono)));
    }

    private JsonObject cards(Data.Driver d) {
        JsonArray a = new JsonArray();
        for (Data.Card c : d.fuelCards) a.add(o("card_id", c.id, "card_number", c.number, "card_cmp_name", c.company));
        return o("sts", 103, "arr_cards", a);
    }

    /** Refill from the driver's balance: refused under the card's minimum balance (105) or over its day limit (107). */
    private JsonObject refill(Data.Driver d, Data.Card c, int sum) {
        if (c == null) return o("sts", 102);
        if (sum <= 0) return o("sts", 0);
        String today = LocalDate.now().toString();
        int done = c.refilled.getOrDefault(today, 0);
        if (done + sum > c.dayLimit) return o("sts", 107, "max_day_limit", c.dayLimit);
        if (d.balance - sum < c.minBalance) return o("sts", 105, "min_balance", c.minBalance, "balance", d.balance);
        c.refilled.put(today, done + sum);
        c.balance += sum;
        addOp(d, -sum, "Пополнение топливной карты " + c.number);
        return o("sts", 104, "card_id", c.id, "balance", "" + c.balance);
    }

    private void addOp(Data.Driver d, int sum, String note) {
        Data.Op op = new Data.Op();
        op.dat = LocalDate.now().toString();
        op.tm = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        op.sum = sum;
        op.note = note;
        d.balance += sum;
        d.operations.add(op);
    }

    private JsonObject sosState(Data.Driver d) {
        if (d.sosSubscribed && !d.sosPaidUntil.isEmpty() && LocalDate.parse(d.sosPaidUntil).isBefore(LocalDate.now())) {
            if (d.sosAutoPay && d.balance >= data.sosFee) paySos(d);
            else d.sosSubscribed = false;
        }
        return o("sts", 98, "auto_pay", d.sosAutoPay ? 1 : 0, "sos_subscr", d.sosSubscribed ? 1 : 0, "date_sos_pay_before", d.sosPaidUntil);
    }

    /** The subscription is paid from the balance (99 when short); switching off only stops the auto-renewal (101). */
    private JsonObject setSos(Data.Driver d, boolean on) {
        if (!on) { d.sosAutoPay = false; return o("sts", 101); }
        if (!d.sosSubscribed) {
            if (d.balance < data.sosFee) return o("sts", 99);
            paySos(d);
            d.sosSubscribed = true;
        }
        d.sosAutoPay = true;
        return sosState(d);
    }

    private void paySos(Data.Driver d) {
        addOp(d, -data.sosFee, "Подписка SOS");
        d.sosPaidUntil = LocalDate.now().plusMonths(1).toString();
    }

    private JsonObject inspectionTime(Data.Driver d, int from, int to) {
        int minutes = (to / 100 * 60 + to % 100) - (from / 100 * 60 + from % 100);
        if (minutes < data.inspection.minIntervalHours * 60) return o("sts", 110, "interval", data.inspection.minIntervalHours);
        if (!d.inspectionChanged.isEmpty() && LocalDate.parse(d.inspectionChanged).plusDays(data.inspection.changePeriodDays).isAfter(LocalDate.now()))
            return o("sts", 111, "period", data.inspection.changePeriodDays);
        d.inspectionFrom = from;
        d.inspectionTo = to;
        d.inspectionChanged = LocalDate.now().toString();
        return o("sts", 109);
    }

    private JsonObject dynamic(String page, String id) {
        List<Data.Page> list = data.pages.getOrDefault(page, List.of());
        if (id.equals("0")) {
            JsonArray a = new JsonArray();
            for (Data.Page p : list) a.add(o("ID", p.id, "A_IN", p.name, "A_OUT_1", p.note));
            return o("sts", 58, "orders", a);
        }
        for (Data.Page p : list) if (String.valueOf(p.id).equals(id)) return o("sts", 59, "url", "info/" + page + "_" + p.id + ".html");
        return o("sts", 0);
    }

    private String page(String path, Map<String, String> q) {
        String name = path.substring(6).replace(".html", ""), html = "Страница не найдена";
        String[] pid = name.split("_");
        for (Data.Page p : data.pages.getOrDefault(pid[0], List.of()))
            if (pid.length > 1 && String.valueOf(p.id).equals(pid[1])) html = "<h2>" + p.name + "</h2>" + p.html;
        String extra = data.instructions.get(q.getOrDefault("p_name", ""));
        return "<html><head><meta charset=\"utf-8\"></head><body>" + (extra != null ? extra : html) + "</body></html>";
    }

    // ------------------------------------------------------------------ taximeter

    private JsonObject taximeter(Data.Driver d, Data.Order o, String type, Map<String, String> q) {
        String id = q.getOrDefault("id_order", "");
        if (o == null || !(id.isEmpty() || id.equals("null") || id.equals(String.valueOf(o.id)))) return o("sts", 74);
        if (!o.taximeter) return o("sts", 33);
        if (d.status != 22 && d.status != 5 && d.status != 7) return o("sts", 119);
        Data.Tariff t = data.tariffs.getOrDefault(o.tariff, data.tariffs.values().iterator().next());
        long now = System.currentTimeMillis(), paused = o.pausedSec + (o.pausedAt > 0 ? (now - o.pausedAt) / 1000 : 0);
        switch (type) {
            case "48": {
                if (o.taxiStart == 0) o.taxiStart = now;
                JsonObject r = with(o("sts", 117, "id_order", "" + o.id, "price_options", o.options,
                        "order_time_with_pauses", (now - o.taxiStart) / 1000), GSON.toJsonTree(t).getAsJsonObject());
                r.add("restore", o("wait_seconds_at_start", o.inCarAt > 0 ? (o.inCarAt - o.arrivedAt) / 1000 : 0,
                        "total_dist", (long) o.taxiDist, "is_paused", o.pausedAt > 0 ? 1 : 0, "total_pauses_sec", paused));
                return r;
            }
            case "49":
                if (q.getOrDefault("pause", "0").equals("1")) { if (o.pausedAt == 0) o.pausedAt = now; return o("sts", 76); }
                if (o.pausedAt > 0) { o.pausedSec += (now - o.pausedAt) / 1000; o.pausedAt = 0; }
                return o("sts", 77);
            case "52":
                for (String p : q.getOrDefault("points", "").split(";")) {
                    String[] ll = p.split(",");
                    if (ll.length < 2) continue;
                    double lat = parse(ll[0], 0.0), lng = parse(ll[1], 0.0);
                    if (o.lastLat != 0) o.taxiDist += meters(o.lastLat, o.lastLng, lat, lng);
                    o.lastLat = lat;
                    o.lastLng = lng;
                }
                return o("sts", 116, "crds_id", q.getOrDefault("crds_id", ""), "txv", t.txv);
            case "50": {
                if (t.calc_by_route == 1 && !"1".equals(q.get("by_router"))) return o("sts", 122, "calc_by_route", 1);
                double km = (q.containsKey("dist") ? parse(q.get("dist"), 0.0) : o.taxiDist) / 1000;
                long wait = (o.inCarAt > 0 ? (o.inCarAt - o.arrivedAt) / 1000 : 0) + paused, time = (now - o.taxiStart) / 1000 - paused;
                int pw = wait > t.free_wait_min * 60 ? (int) (min(wait - t.free_wait_min * 60) * t.price_wait_min) : 0,
                        pk = (int) (km * t.price_km), pm = (int) (min(time) * t.price_min), ps = pw + pk + pm + (int) t.price + o.options;
                int server = Math.round(ps / 10f) * 10, app = parse(q.get("price"), -1);
                boolean own = Math.abs(app - server) > Math.max(20, server / 10);
                o.closedPrice = own ? server : app;
                return o("sts", 122, "calc_by_route", t.calc_by_route, "total_sum", o.closedPrice, "block_sec", data.blockSec, "check_server", own ? 1 : 0,
                        "check", o("price_wait", pw, "price_min", pm, "price_km", pk, "price_opt", o.options, "price", (int) t.price));
            }
            default:
                finish(d, o, o.closedPrice > 0 ? o.closedPrice : o.price);
                d.status = d.status == -2 ? -2 : 0;
                return o("sts", 50);
        }
    }

    private static int min(double sec) {
        return (int) Math.ceil(sec / 60.0);
    }

    /** Route API: the length of the polyline through the given points, in metres. */
    private JsonObject route(Map<String, String> q) {
        String[] pts = q.getOrDefault("points", "").split(";");
        if (pts.length < 2) return o("status", -1);
        double m = 0;
        for (int i = 1; i < pts.length; i++) {
            String[] a = pts[i - 1].split(","), b = pts[i].split(",");
            if (a.length < 2 || b.length < 2) return o("status", -1);
            m += meters(parse(a[0], 0.0), parse(a[1], 0.0), parse(b[0], 0.0), parse(b[1], 0.0));
        }
        return o("status", 1, "route_summary", o("total_distance", (int) Math.round(m)));
    }

    /** Map API: streets by the typed text, or the houses of a street ("street_id"). */
    private JsonObject map(Map<String, String> q) {
        String text = "";
        for (String k : new String[]{"text", "q", "query", "house", "street", "name"}) if (q.containsKey(k)) { text = q.get(k).toLowerCase(); break; }
        JsonArray a = new JsonArray();
        for (Data.Street s : data.streets) {
            if (q.containsKey("street_id")) {
                if (s.id.equals(q.get("street_id")))
                    for (Data.House h : s.houses) if (h.house.toLowerCase().startsWith(text)) a.add(o("house", h.house, "parent", s.name, "lat", h.lat, "lng", h.lng));
            } else if (s.name.toLowerCase().contains(text)) a.add(o("id", s.id, "name", s.name, "parent", s.parent, "lat", s.lat, "lng", s.lng));
        }
        return o("response", a);
    }

    // ------------------------------------------------------------------ multipart endpoints (plain JSON replies)

    synchronized String inspection(Map<String, String> f) {
        Data.Driver d = driver(f.get("pass"));
        if (d == null) for (Data.Driver x : data.drivers) if (String.valueOf(x.id).equals(f.get("id_dr"))) d = x;
        if (d == null) return GSON.toJson(o("status", -1));
        if ("24".equals(f.get("type"))) {
            JsonArray a = new JsonArray();
            for (Data.Slot s : data.inspection.template) a.add(o("pos", s.pos, "comment", s.comment, "url", s.img, "is_selfie", s.is_selfie));
            return GSON.toJson(o("status", 1, "body", o("template", a, "car_state", d.inspectionNeeded ? "state_query" : "")));
        }
        try {
            JsonParser.parseString(f.getOrDefault("data", "")).getAsJsonObject();
        } catch (Exception e) {
            return GSON.toJson(o("status", -1));
        }
        for (Data.Slot s : data.inspection.template) if (parse(f.get("photo_" + s.pos), 0) <= 0) return GSON.toJson(o("status", -2));
        d.inspections.add(o("date", now(), "photos", data.inspection.template.size(), "by_driver", parse(f.get("by_driver"), 1)));
        d.inspectionNeeded = false;
        if (d.status == -11 || d.status == -12) d.status = -2;
        return GSON.toJson(o("status", 1));
    }

    /** A log file from the app (multipart "file", "title"); while the driver's logFailures last, the upload fails. */
    synchronized void logUpload(HttpExchange ex, Map<String, String> f) throws IOException {
        Data.Driver d = driver(f.get("pass"));
        if (d != null && d.logFailures > 0) {
            d.logFailures--;
            reply(ex, 503, "text/plain", "busy");
            return;
        }
        if (d == null || parse(f.get("file"), -1) < 0) { reply(ex, 200, "application/json", GSON.toJson(o("status", -1))); return; }
        d.logs.add(o("title", f.getOrDefault("title", ""), "file", f.getOrDefault("file#file", ""), "size", parse(f.get("file"), 0), "date", now()));
        reply(ex, 200, "application/json", GSON.toJson(o("status", 1)));
    }

    /** A download by its name (userNm): a small body of its own, made from its entry in data.json; an unknown name is not found. */
    private void download(HttpExchange ex, String name) throws IOException {
        String what = name == null ? null : data.downloads.get(name);
        if (what == null) reply(ex, 404, "text/plain", "not found");
        else reply(ex, 200, "application/vnd.android.package-archive", ("stand-in " + what + "\n").repeat(64).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ admin: put events into a driver's state

    /**
     * do=offer|hot|booking|confirm (id=<order id>[,<id>...]), message (text, tp, img1, img2, or a JSON
     * body = the message data), notice (text), booking_cancel (id), go_home (sts 18|19|22), sos_off,
     * take (id: the driver has this order), status (value), inspection (value 1|0), tcp (value 1|0),
     * log_fail (value: so many next log uploads fail), update (value 1|0: main-screen commands answer 10),
     * repeat (poll again at once, sts 64), frequency (value: the poll period in tens of seconds, for all
     * drivers; below 0 the replies carry no F), remove (the driver is no longer known), tariff (name, key, value; a new name starts a
     * new tariff), block_sec (value: the taximeter check's lock), order (JSON body = a new order), show.
     * Each goes into the driver's (phone=...) queue or state.
     */
    public synchronized String admin(Map<String, String> q, String body) {
        String what = q.getOrDefault("do", "show");
        if (what.equals("order")) {
            Data.Order o = GSON.fromJson(body, Data.Order.class);
            data.orders.add(o);
            return GSON.toJson(o("ok", true, "id", o.id));
        }
        if (what.equals("tariff")) {
            Data.Tariff t = data.tariffs.getOrDefault(q.get("name"), new Data.Tariff());
            JsonObject j = GSON.toJsonTree(t).getAsJsonObject();
            j.addProperty(q.get("key"), parse(q.get("value"), 0.0));
            j.addProperty("txv", t.txv + 1);
            data.tariffs.put(q.get("name"), GSON.fromJson(j, Data.Tariff.class));
            return GSON.toJson(o("ok", true));
        }
        if (what.equals("block_sec")) {
            data.blockSec = parse(q.get("value"), data.blockSec);
            return GSON.toJson(o("ok", true));
        }
        Data.Driver d = driver(q.get("phone"));
        if (d == null) return GSON.toJson(o("ok", false, "error", "unknown driver"));
        List<Integer> ids = new java.util.ArrayList<>();
        for (String s : q.getOrDefault("id", "").split(",")) if (!s.isEmpty()) ids.add(parse(s, 0));
        switch (what) {
            case "offer": d.queue.add(ev(parse(q.get("sts"), 9), ids)); break;
            case "hot": d.queue.add(ev(68, ids)); break;
            case "booking": d.queue.add(ev(82, ids)); break;
            case "confirm": d.queue.add(ev(83, ids)); break;
            case "booking_cancel": { Data.Order o = order(ids.isEmpty() ? 0 : ids.get(0));
                if (o != null) o.bookedBy = null;
                d.queue.add(o("sts", 85, "A_IN", "Бронирование заказа " + (o == null ? "" : o.id + " (" + o.from + ")") + " отменено", "CTM", now())); break; }
            case "message": {
                String text = body != null ? body : q.containsKey("tp") ? GSON.toJson(o("tp", parse(q.get("tp"), 0), "text", q.getOrDefault("text", ""),
                        "img1", img(q.get("img1")), "img2", img(q.get("img2")), "d", now())) : q.getOrDefault("text", "");
                message(d, text, q.getOrDefault("from", data.dispatcherPhone));
                break;
            }
            case "notice": d.queue.add(o("sts", 47, "orders", arr(o("A_IN", q.getOrDefault("text", ""))))); break;
            case "go_home": d.queue.add(o("sts", parse(q.get("sts"), 18))); break;
            case "sos_off": d.sosOn = false; d.queue.add(o("sts", 90)); break;
            case "take": d.order = null; take(d, ids.isEmpty() ? 0 : ids.get(0), true); break;
            case "status": d.status = parse(q.get("value"), d.status); break;
            case "inspection": d.inspectionNeeded = "1".equals(q.get("value")); break;
            case "log_fail": d.logFailures = parse(q.get("value"), 0); break;
            case "update": d.mustUpdate = "1".equals(q.get("value")); break;
            case "tcp": d.tcp = "1".equals(q.get("value")); break;
            case "repeat": d.queue.add(o("sts", 64)); break;
            case "frequency": data.frequency = parse(q.get("value"), data.frequency); break;
            case "remove": data.drivers.remove(d); break;
            case "show": break;
            default: return GSON.toJson(o("ok", false, "error", "unknown do=" + what));
        }
        JsonObject r = o("ok", true, "queued", d.queue.size());
        r.add("driver", GSON.toJsonTree(d));
        return GSON.toJson(r);
    }

    /** The driver's state as JSON (for tests). */
    public synchronized JsonObject driverState(String phone) {
        Data.Driver d = driver(phone);
        return d == null ? null : GSON.toJsonTree(d).getAsJsonObject();
    }

    /** An order's state as JSON (for tests). */
    public synchronized JsonObject orderState(int id) {
        Data.Order o = order(id);
        return o == null ? null : GSON.toJsonTree(o).getAsJsonObject();
    }

    private void message(Data.Driver d, String text, String from) {
        d.queue.add(o("sts", 14, "orders", arr(o("ID", "" + (++seq), "DAT", now(), "A_IN", text, "DIST", from))));
    }

    private String img(String name) {
        return name == null ? null : "http://127.0.0.1:" + port() + "/api/api_images_taxi_spb.php?img=" + name;
    }

    private static JsonObject ev(int sts, List<Integer> ids) {
        return o("sts", sts, "ids", GSON.toJsonTree(ids));
    }

    // ------------------------------------------------------------------ helpers

    private Data.Driver driver(String pass) {
        if (pass == null || pass.isEmpty()) return null;
        for (Data.Driver d : data.drivers) if (pass.equals(d.phone) || pass.equalsIgnoreCase(d.login)) return d;
        return null;
    }

    private Data.Order order(int id) {
        for (Data.Order o : data.orders) if (o.id == id) return o;
        return null;
    }

    private static Data.Card card(Data.Driver d, String id) {
        for (Data.Card c : d.fuelCards) if (c.id.equals(id)) return c;
        return null;
    }

    private static int distance(Data.Driver d, Data.Order o) {
        return d.lat == 0 && d.lng == 0 ? -1 : (int) Math.round(meters(d.lat, d.lng, o.x, o.y));
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static String payName(int t) {
        return t == 0 ? "Наличные" : t == 1 ? "Безналичный расчет" : t == 5 ? "Банковская карта" : "Тип оплаты " + t;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static int parse(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static double parse(String s, double def) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }

    private static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return j;
    }

    private static JsonArray arr(JsonObject... items) {
        JsonArray a = new JsonArray();
        for (JsonObject x : items) a.add(x);
        return a;
    }

    private static JsonObject with(JsonObject r, JsonObject more) {
        for (Map.Entry<String, JsonElement> e : more.entrySet()) if (!r.has(e.getKey())) r.add(e.getKey(), e.getValue());
        return r;
    }
}
