// Stand-in for the app's backend, used by the tests and the start command. A small working
// replacement of the Boxit server (api_spec.md): HTTPS on this machine with a certificate made at
// start, real in-memory state, the API under /api/boxit, map config, tiles, ad images, the update
// APK, and a control side (/_stub/...) that acts as the admin, captains and customers.
package boxit.stub;

import static boxit.stub.StubModel.obj;

import boxit.stub.StubApi.Fail;
import boxit.stub.StubModel.Account;
import boxit.stub.StubModel.Challenge;
import boxit.stub.StubModel.Order;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {
    /** Accounts seeded by {@link #start(int)}: an approved, set-up restaurant, a delegate, a customer. */
    public static final String RESTAURANT_PHONE = StubControl.RESTAURANT;
    public static final String DELEGATE_PHONE = StubControl.DELEGATE;
    public static final String CUSTOMER_PHONE = StubControl.CUSTOMER;

    /** One request the stand-in received (control calls under /_stub/ are not logged). */
    public record Received(long atMillis, String method, String path, Map<String, String> headers,
                           String body, int status, String reply) {
        /** A request header, name case-insensitive. */
        public String header(String name) { return headers.get(name); }

        /** The request body as JSON ({} when empty or not JSON). */
        public JSONObject json() {
            try {
                return body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        /** The reply body as JSON ({} when not JSON). */
        public JSONObject replyJson() {
            try {
                return new JSONObject(reply);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JSONObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Pattern TILE = Pattern.compile("/tiles/(\\d{1,2})/(\\d{1,9})/(\\d{1,9})\\.png");
    private static final Pattern AD_IMAGE = Pattern.compile("/api/ad-image/([0-9a-f]{24})\\.(jpg|png)");

    private final StubModel model = new StubModel();
    private final StubApi api = new StubApi(model);
    private final StubControl control = new StubControl(model, api);
    private final List<Received> log = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;
    private ExecutorService pool;

    private BackendStub() {}

    // ---------------------------------------------------------------- lifecycle

    /** Starts on 127.0.0.1:port (0 = a free port) with the default accounts and ads seeded. */
    public static BackendStub start(int port) { return start(port, true); }

    /** Starts on 127.0.0.1:port; seedDefaults=false starts with no accounts and no ads. */
    public static BackendStub start(int port, boolean seedDefaults) {
        BackendStub stub = new BackendStub();
        if (seedDefaults) stub.control.seedDefaults();
        try {
            stub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stub.server.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext()));
        stub.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "boxit-stub");
            t.setDaemon(true);
            return t;
        });
        stub.server.setExecutor(stub.pool);
        stub.server.createContext("/", stub::exchange);
        stub.server.start();
        stub.model.origin = stub.origin();
        return stub;
    }

    /** "https://localhost:<port>" - the value for boxit.backend, boxit.images and boxit.updates. */
    public String origin() { return "https://localhost:" + port(); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** An SSL context that trusts the stand-in's certificate (and the JDK's usual ones). */
    public static SSLContext clientContext() { return StubTls.clientContext(); }

    /** Makes this JVM (SSLContext default, HttpsURLConnection default) trust the stand-in too. */
    public static void trustForThisJvm() { StubTls.trustForThisJvm(); }

    /** Start command: BackendStub [port (default 8443)] [update APK path]. Prints the origin. */
    public static void main(String[] args) throws InterruptedException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        if (args.length > 1) stub.setUpdateApk(Path.of(args[1]));
        System.out.println(stub.origin());
        System.out.println("[boxit-stub] accounts: restaurant " + RESTAURANT_PHONE + ", delegate " + DELEGATE_PHONE
                + ", customer " + CUSTOMER_PHONE + "; control: POST " + stub.origin() + "/_stub/<action>");
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- control (same as /_stub/<action>)

    /** Runs a control action by name with JSON arguments, exactly as POST /_stub/<action> does. */
    public JSONObject control(String action, JSONObject args) {
        synchronized (model) {
            return control.run(action, args);
        }
    }

    public JSONObject seedAccount(String phone, String role, String name) {
        return control("seed-account", obj("phone", phone, "role", role, "name", name));
    }

    /** Keys: phone, role, name, address, approval, approval_note, setup_required, balance, wallet_enabled, name_locked, cb_enabled, menu_enabled, pay_delivery. */
    public JSONObject seedAccount(JSONObject spec) { return control("seed-account", spec); }

    /** A fresh session token for an account, as if it had signed in. */
    public String sessionFor(String phone) { return control("session", obj("phone", phone)).optString("token"); }

    /** The admin signs the account out on every device: its session tokens stop working. */
    public void endSessions(String phone) { control("end-sessions", obj("phone", phone)); }

    public void approveRestaurant(String phone) { control("approve-restaurant", obj("phone", phone)); }

    public void rejectRestaurant(String phone, String note) { control("reject-restaurant", obj("phone", phone, "note", note)); }

    public void approveLocation(String phone) { control("approve-location", obj("phone", phone)); }

    public void requestLocation(String phone, String note) { control("request-location", obj("phone", phone, "note", note)); }

    public void assignOrder(String orderId, String captainName) { assignOrder(orderId, captainName, null); }

    /** A captain takes the order; delegatePhone (may be null) names the delegate account. */
    public void assignOrder(String orderId, String captainName, String delegatePhone) {
        JSONObject args = obj("id", orderId, "captain_name", captainName);
        if (delegatePhone != null) StubModel.put(args, "delegate_phone", delegatePhone);
        control("assign-order", args);
    }

    /** stage: on_way, arrived or picked_up. */
    public void setOrderStage(String orderId, String stage) { control("order-stage", obj("id", orderId, "stage", stage)); }

    public void deliverOrder(String orderId) { control("deliver-order", obj("id", orderId)); }

    public void expireOrder(String orderId) { control("expire-order", obj("id", orderId)); }

    /** A customer's cash-back order (2 × tea) for the restaurant; returns its id. */
    public String addCbOrder(String restaurantPhone) { return addCbOrder(obj("phone", restaurantPhone)); }

    /** Keys: phone, items [{qty, name, price_minor|line_minor}], payment, alias, note, discount, delivery_fare, delivery_free, deadline_sec. */
    public String addCbOrder(JSONObject spec) { return control("add-cb-order", spec).optString("id"); }

    /** The user's WhatsApp message for the challenge arrives from fromPhone; returns verified or mismatch. */
    public String inboundWhatsapp(String challengeId, String fromPhone) {
        return control("inbound-whatsapp", obj("challenge_id", challengeId, "from_phone", fromPhone)).optString("state");
    }

    public void decideCloseRequest(String phone, boolean approve, String note) {
        control("decide-close-request", obj("phone", phone, "approve", approve, "note", note));
    }

    /** Reviews the restaurant's pending ad (v2 or legacy); a rejection refunds what it cost. */
    public void decideAd(String phone, boolean approve, String reason) {
        control("decide-ad", obj("phone", phone, "approve", approve, "reason", reason));
    }

    public void creditWallet(String phone, long amount) { control("credit-wallet", obj("phone", phone, "amount", amount)); }

    public void addPayout(String phone, long amount, int ordersCount) {
        control("add-payout", obj("phone", phone, "amount", amount, "orders_count", ordersCount));
    }

    /** Moves the server clock forward (OTP expiry, rate limits, deadlines, closures, ads). */
    public void advanceClock(long seconds) { control("advance-clock", obj("seconds", seconds)); }

    /** Changes one server setting (see StubModel.defaultSettings for the keys). */
    public void setSetting(String key, Object value) { control("settings", obj(key, value)); }

    /** A copy of the current settings. */
    public JSONObject settings() {
        synchronized (model) {
            return obj("settings", model.settings).optJSONObject("settings");
        }
    }

    /** The APK offered by /app-version and /app/latest, served at /app/sample-app.apk. */
    public void setUpdateApk(Path apk) {
        StubMedia.Apk file = apk == null ? null : StubMedia.Apk.of(apk);
        synchronized (model) {
            api.apk = file;
        }
    }

    // ---------------------------------------------------------------- accessors

    /** The last 6-digit code "sent over WhatsApp" to this phone, or null. */
    public String lastCode(String phone) {
        synchronized (model) {
            return model.lastCodes.get(phone);
        }
    }

    /** The id of the newest OTP challenge for this phone, or null. */
    public String lastChallengeId(String phone) {
        synchronized (model) {
            String id = null;
            for (Challenge c : model.challenges.values()) if (c.phone.equals(phone)) id = c.id;
            return id;
        }
    }

    /** The state this account would get from GET /state. */
    public JSONObject stateOf(String phone) { return control("state", obj("phone", phone)); }

    /** A courier order as the app sees it, or null. */
    public JSONObject order(String id) {
        synchronized (model) {
            Order o = model.orders.get(id);
            return o == null ? null : model.orderJson(o);
        }
    }

    /** The id of the restaurant's newest courier order (any status), or null. */
    public String lastOrderId(String phone) {
        synchronized (model) {
            Account a = model.accounts.get(phone);
            String id = null;
            for (Order o : model.orders.values()) if (a != null && o.restaurantId == a.id) id = o.id;
            return id;
        }
    }

    public long balance(String phone) {
        synchronized (model) {
            Account a = model.accounts.get(phone);
            return a == null ? 0 : a.balance;
        }
    }

    /** Every request received, oldest first. */
    public List<Received> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Requests with this method (null = any) whose path without query equals path, e.g. "/api/boxit/orders". */
    public List<Received> requests(String method, String path) {
        List<Received> out = new ArrayList<>();
        for (Received r : requests())
            if ((method == null || method.equals(r.method())) && r.path().split("\\?")[0].equals(path)) out.add(r);
        return out;
    }

    /** The newest matching request, or null. */
    public Received lastRequest(String method, String path) {
        List<Received> all = requests(method, path);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public void clearRequests() { log.clear(); }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readNBytes(4_000_000), StandardCharsets.UTF_8);
            Reply reply;
            try {
                reply = route(method, path, query(rawQuery), ex, body);
            } catch (Fail f) {
                reply = Reply.json(f.status, f.body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, obj("code", "server_error", "error", "خطأ في الخادم — حاول لاحقاً"));
            }
            if (!path.startsWith("/_stub/")) {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
                String text = reply.type().startsWith("application/json")
                        ? new String(reply.body(), StandardCharsets.UTF_8) : "<" + reply.body().length + " bytes>";
                log.add(new Received(System.currentTimeMillis(), method, rawQuery == null ? path : path + "?" + rawQuery,
                        Collections.unmodifiableMap(headers), body, reply.status(), text));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        } catch (IOException e) {
            // the client went away; nothing to do
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JSONObject jsonBody(String body) {
        if (body.isBlank()) return new JSONObject();
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new Fail(400, "invalid_json", "صيغة الطلب غير صحيحة");
        }
    }

    private Reply route(String method, String path, Map<String, String> query, HttpExchange ex, String body) {
        boolean get = "GET".equals(method);
        if (path.startsWith("/api/boxit/")) {
            // Setting "outage" true: the backend is down for maintenance and answers every call with 503.
            synchronized (model) {
                if (model.settingOn("outage")) throw new Fail(503, "unavailable", "الخدمة متوقفة مؤقتاً — حاول بعد شوي");
            }
            JSONObject json = get ? new JSONObject() : jsonBody(body);
            synchronized (model) {
                return Reply.json(200, api.handle(method, path.substring("/api/boxit".length()), query,
                        name -> ex.getRequestHeaders().getFirst(name), json));
            }
        }
        if (path.startsWith("/_stub/")) {
            String action = path.substring("/_stub/".length());
            if (get && action.equals("requests")) {
                org.json.JSONArray list = new org.json.JSONArray();
                for (Received r : requests())
                    list.put(obj("method", r.method(), "path", r.path(), "headers", new JSONObject(r.headers()),
                            "body", r.body(), "status", r.status()));
                return Reply.json(200, obj("requests", list));
            }
            if (get && action.equals("last-code"))
                return Reply.json(200, obj("phone", query.get("phone"), "code", lastCode(query.get("phone")),
                        "challenge_id", lastChallengeId(query.get("phone"))));
            if (get && action.equals("settings")) return Reply.json(200, settings());
            if (get) return Reply.json(200, control(action, new JSONObject(query)));
            return Reply.json(200, control(action, jsonBody(body)));
        }
        if (!get) throw StubApi.notFound();
        if (path.equals("/api/map-config"))
            return Reply.json(200, obj("tileUrl", origin() + "/tiles/{z}/{x}/{y}.png", "attribution", "© Boxit stand-in"));
        Matcher m = TILE.matcher(path);
        if (m.matches())
            return new Reply(200, "image/png", StubMedia.tile(Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        if ((m = AD_IMAGE.matcher(path)).matches()) {
            byte[] stored;
            synchronized (model) {
                stored = model.adImages.get(m.group(1) + "." + m.group(2));
            }
            if (stored != null) return new Reply(200, m.group(2).equals("png") ? "image/png" : "image/jpeg", stored);
            return new Reply(200, "image/png", StubMedia.adImage(m.group(1)));
        }
        if (path.equals("/app/sample-app.apk")) {
            StubMedia.Apk apk;
            synchronized (model) {
                apk = api.apk;
            }
            if (apk == null) throw StubApi.notFound();
            return new Reply(200, "application/vnd.android.package-archive", apk.bytes());
        }
        throw StubApi.notFound();
    }
}
