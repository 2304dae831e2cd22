/*
 * Stand-in for the carrier's member web site (https://www.iijmio.jp/), which can't be had here.
 * A plain HTTP server on 127.0.0.1: it keeps the accounts of site-data.json (beside this file),
 * checks ID and password, and computes coupon status and packet logs from that state; switching a
 * line's coupon use changes what the next coupon status shows. The WebView stand-in
 * (browser.ShadowPageWebView) sends the app's loads of https://www.iijmio.jp/ here when the system
 * property miomix.site names this server (http://127.0.0.1:PORT).
 *
 * Protocol (the app's page script assets/miopon.js speaks it):
 *   GET  /auth/login/, /service/setup/hdc/couponstatus/, /service/setup/hdc/onoff/  HTML pages
 *   POST /auth/login/  form id=..&pw=..  200 + session cookie, or 403 for a wrong ID or password
 *   GET  /service/setup/hdc/couponstatus/coupon.json  the CouponResponse JSON
 *   GET  /service/setup/hdc/couponstatus/packet.json  the PacketResponse JSON
 *   POST /service/setup/hdc/onoff/  a CouponSwitchRequest JSON body; 200 {"returnCode":"OK"}
 *   The JSON requests answer 401 without a session cookie, 400 for an unknown service code.
 *
 * Data file: {"accounts":[{"id","password","contracts":[{"hddServiceCode","plan",
 *   "coupons":[{"type","volume" MB,"months" valid: 1 = to the end of this month}],
 *   "lines":[{"hdoServiceCode","number","iccid","voice","sms","couponUse",
 *             "usage":[[withCoupon MB, withoutCoupon MB] per day, the last one today]}]}]}]}
 * Coupons are used up in expiry order by the lines' coupon traffic of the current month.
 */
package site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SiteServer {
    public static final String DEFAULT_DATA = "stubs/host/site/site-data.json";
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    private static final String COUPON_PAGE = "/service/setup/hdc/couponstatus/";
    private static final String ONOFF_PAGE = "/service/setup/hdc/onoff/";
    private static final String LOGIN_PAGE = "/auth/login/";

    private final JsonArray accounts;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final HttpServer server;

    public SiteServer(int port, String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        accounts = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("accounts");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0: any free one) and returns it. */
    public static SiteServer start(int port, String dataFile) throws IOException {
        SiteServer s = new SiteServer(port, dataFile);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the site alone: arguments [port [data file]]. */
    public static void main(String[] args) throws IOException {
        SiteServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("member site stand-in at " + s.url() + " (-Dmiomix.site=" + s.url() + ")");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        boolean post = "POST".equals(ex.getRequestMethod());
        if (!post && (path.equals(LOGIN_PAGE) || path.equals(COUPON_PAGE) || path.equals(ONOFF_PAGE))) {
            reply(ex, 200, "text/html", "<html><head><title>IIJmio</title></head><body><h1 id=\"title\">"
                    + (path.equals(LOGIN_PAGE) ? "Login" : "High-speed data coupon") + "</h1></body></html>");
        } else if (post && path.equals(LOGIN_PAGE)) {
            Map<String, String> form = parseForm(body);
            JsonObject account = find(form.get("id"), form.get("pw"));
            if (account == null) {
                reply(ex, 403, "application/json", "{\"returnCode\":\"User Authorization Failure\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, account);
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + token + "; Path=/");
            reply(ex, 200, "application/json", "{\"returnCode\":\"OK\"}");
        } else if (path.equals(COUPON_PAGE + "coupon.json") || path.equals(COUPON_PAGE + "packet.json")
                || (post && path.equals(ONOFF_PAGE))) {
            JsonObject account = sessions.get(cookie(ex, "SESSION"));
            if (account == null) {
                reply(ex, 401, "application/json", "{\"returnCode\":\"User Authorization Failure\"}");
            } else if (post) {
                boolean ok = switchCoupon(account, JsonParser.parseString(body).getAsJsonObject());
                reply(ex, ok ? 200 : 400, "application/json", "{\"returnCode\":\"" + (ok ? "OK" : "User Error") + "\"}");
            } else {
                reply(ex, 200, "application/json", (path.endsWith("coupon.json") ? coupons(account) : packets(account)).toString());
            }
        } else {
            reply(ex, 404, "text/html", "<html><body>Not Found</body></html>");
        }
    }

    private JsonObject find(String id, String pw) {
        for (JsonElement a : accounts) {
            JsonObject o = a.getAsJsonObject();
            if (o.get("id").getAsString().equals(id) && o.get("password").getAsString().equals(pw)) {
                return o;
            }
        }
        return null;
    }

    /** The date of each usage entry: the last one is today. */
    private static LocalDate dayOf(JsonArray usage, int i) {
        return LocalDate.now().minusDays(usage.size() - 1 - i);
    }

    private JsonObject coupons(JsonObject account) {
        LocalDate today = LocalDate.now();
        JsonArray infos = new JsonArray();
        for (JsonElement ce : account.getAsJsonArray("contracts")) {
            JsonObject c = ce.getAsJsonObject();
            int used = 0;
            JsonArray hdo = new JsonArray();
            for (JsonElement le : c.getAsJsonArray("lines")) {
                JsonObject l = le.getAsJsonObject();
                JsonArray usage = l.getAsJsonArray("usage");
                for (int i = 0; i < usage.size(); i++) {
                    LocalDate d = dayOf(usage, i);
                    if (d.getYear() == today.getYear() && d.getMonth() == today.getMonth()) {
                        used += usage.get(i).getAsJsonArray().get(0).getAsInt();
                    }
                }
                JsonObject h = new JsonObject();
                for (String k : new String[]{"hdoServiceCode", "number", "iccid", "voice", "sms", "couponUse"}) {
                    h.add(k, l.get(k));
                }
                h.addProperty("regulation", false);
                h.add("coupon", new JsonArray());
                hdo.add(h);
            }
            // coupons are listed (and used up) in expiry order
            List<JsonObject> granted = new ArrayList<>();
            c.getAsJsonArray("coupons").forEach(k -> granted.add(k.getAsJsonObject()));
            granted.sort(Comparator.comparingInt(k -> k.get("months").getAsInt()));
            JsonArray coupon = new JsonArray();
            int left = 0;
            for (JsonObject k : granted) {
                int volume = k.get("volume").getAsInt();
                int take = Math.min(volume, used);
                used -= take;
                left += volume - take;
                JsonObject o = new JsonObject();
                o.add("type", k.get("type"));
                o.addProperty("volume", volume - take);
                LocalDate expire = today.plusMonths(k.get("months").getAsInt() - 1);
                o.addProperty("expire", expire.withDayOfMonth(expire.lengthOfMonth()).format(YMD));
                coupon.add(o);
            }
            JsonObject info = new JsonObject();
            info.add("hddServiceCode", c.get("hddServiceCode"));
            info.add("plan", c.get("plan"));
            if (c.get("plan").getAsString().startsWith("Eco")) {
                info.addProperty("remains", left);
            }
            info.add("coupon", coupon);
            info.add("hdoInfo", hdo);
            infos.add(info);
        }
        JsonObject r = new JsonObject();
        r.addProperty("returnCode", "OK");
        r.add("couponInfo", infos);
        return r;
    }

    private JsonObject packets(JsonObject account) {
        JsonArray infos = new JsonArray();
        for (JsonElement ce : account.getAsJsonArray("contracts")) {
            JsonObject c = ce.getAsJsonObject();
            JsonArray hdo = new JsonArray();
            for (JsonElement le : c.getAsJsonArray("lines")) {
                JsonArray usage = le.getAsJsonObject().getAsJsonArray("usage");
                JsonArray logs = new JsonArray();
                for (int i = 0; i < usage.size(); i++) {
                    JsonObject p = new JsonObject();
                    p.addProperty("date", dayOf(usage, i).format(YMD));
                    p.add("withCoupon", usage.get(i).getAsJsonArray().get(0));
                    p.add("withoutCoupon", usage.get(i).getAsJsonArray().get(1));
                    logs.add(p);
                }
                JsonObject h = new JsonObject();
                h.add("hdoServiceCode", le.getAsJsonObject().get("hdoServiceCode"));
                h.add("packetLog", logs);
                hdo.add(h);
            }
            JsonObject info = new JsonObject();
            info.add("hddServiceCode", c.get("hddServiceCode"));
            info.add("plan", c.get("plan"));
            info.add("hdoInfo", hdo);
            infos.add(info);
        }
        JsonObject r = new JsonObject();
        r.addProperty("returnCode", "OK");
        r.add("packetLogInfo", infos);
        return r;
    }

    /** Sets couponUse of every line the request names; nothing changes if one is unknown. */
    private boolean switchCoupon(JsonObject account, JsonObject request) {
        Map<JsonObject, Boolean> changes = new HashMap<>();
        for (JsonElement ie : request.getAsJsonArray("couponInfo")) {
            for (String list : new String[]{"hdoInfo", "hduInfo"}) {
                JsonArray entries = ie.getAsJsonObject().getAsJsonArray(list);
                if (entries == null) continue;
                for (JsonElement ee : entries) {
                    JsonObject e = ee.getAsJsonObject();
                    JsonElement code = e.get(list.equals("hdoInfo") ? "hdoServiceCode" : "hduServiceCode");
                    JsonObject line = line(account, code == null ? null : code.getAsString());
                    if (line == null) return false;
                    changes.put(line, e.get("couponUse").getAsBoolean());
                }
            }
        }
        changes.forEach((line, on) -> line.addProperty("couponUse", on));
        return true;
    }

    private static JsonObject line(JsonObject account, String code) {
        for (JsonElement ce : account.getAsJsonArray("contracts")) {
            for (JsonElement le : ce.getAsJsonObject().getAsJsonArray("lines")) {
                if (le.getAsJsonObject().get("hdoServiceCode").getAsString().equals(code)) {
                    return le.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
