// Stand-in for the app's backend (used by the tests and the start command): the /api/boxit
// endpoints. Each handler applies the rules of api_spec.md §7 to the in-memory StubModel and
// returns the JSON object the app parses, or throws Fail for an error reply (§1.4).
package boxit.stub;

import static boxit.stub.StubModel.obj;
import static boxit.stub.StubModel.put;

import boxit.stub.StubModel.Account;
import boxit.stub.StubModel.Ad;
import boxit.stub.StubModel.CbOrder;
import boxit.stub.StubModel.Challenge;
import boxit.stub.StubModel.CloseRequest;
import boxit.stub.StubModel.Order;
import boxit.stub.StubModel.Session;
import boxit.stub.StubModel.Signup;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches each /api/boxit call, first by exact path and then by regex for order,
 * cash-back-order and close-request ids, to a handler. The handler checks the bearer session, plus
 * the restaurant role or wallet flag where needed, and validates the JSON body. It then changes
 * the shared StubModel and returns the reply object, or throws Fail carrying the status and error
 * body. Time comes from the model's now(), which the control side can move forward. The class
 * takes no locks itself; BackendStub calls handle inside synchronized(model).
 */
final class StubApi {
    static final Pattern PAY_TOKEN = Pattern.compile(
            "JW1\\.[0-9a-z]{1,11}\\.[0-9a-z]{1,9}\\.[A-Za-z0-9_-]{16}\\.[A-Za-z0-9_-]{22}|CB[1-9A-HJ-NP-Za-km-z]{36}");
    static final Pattern HM = Pattern.compile("([01]\\d|2[0-3]):([0-5]\\d)");
    static final String[] CLOSE_REASONS = {"sold_out", "holiday", "emergency", "other"};
    static final String[] CLOSE_LABELS = {"خلصت الكمية", "عطلة", "ظرف طارئ", "غير ذلك"};

    /** An error reply: status plus the body the app reads (code, error, retry_after, ...). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        Fail(int status, String code, String error) {
            this(status, obj("code", code, "error", error));
        }

        Fail(int status, JSONObject body) {
            super(body.optString("code"));
            this.status = status;
            this.body = body;
        }

        Fail with(String key, Object value) {
            put(body, key, value);
            return this;
        }
    }

    private final StubModel m;
    StubMedia.Apk apk;

    StubApi(StubModel model) { m = model; }

    /**
     * Handles one call to /api/boxit + path. body is the parsed JSON object of a POST (never
     * null for POST), header reads a request header.
     */
    JSONObject handle(String method, String path, Map<String, String> query, Function<String, String> header, JSONObject body) {
        boolean get = "GET".equals(method);
        Matcher id;
        switch (path) {
            case "/config": return get ? config() : notAllowed();
            case "/ads": return get ? adList(query.get("placement"), header) : postAd(header, body);
            case "/ads/image": return get ? notAllowed() : postAd(header, body);
            case "/ads/renew": return get ? notAllowed() : renewAd(restaurant(header));
            case "/otp/request": return get ? notAllowed() : otpRequest(body);
            case "/otp/status": return get ? notAllowed() : otpStatus(body);
            case "/otp/verify": return get ? notAllowed() : otpVerify(body);
            case "/signup/complete": return get ? notAllowed() : signupComplete(body);
            case "/state": return get ? m.state(auth(header)) : notAllowed();
            case "/orders": return get ? notAllowed() : createOrder(restaurant(header), header.apply("Idempotency-Key"), body);
            case "/restaurant/cb-orders": return get ? cbOrders(restaurant(header)) : notAllowed();
            case "/restaurant/close-requests": return get ? obj("closure", m.closureJson(restaurant(header)))
                    : closeRequest(restaurant(header), body);
            case "/restaurant/reopen": return get ? notAllowed() : reopen(restaurant(header));
            case "/store-location": return get ? notAllowed() : storeLocation(restaurant(header), body);
            case "/profile": return get ? notAllowed() : profile(auth(header), body);
            case "/wallet": return get ? walletView(wallet(header)) : notAllowed();
            case "/wallet/my-code": return get ? myCode(wallet(header)) : notAllowed();
            case "/wallet/resolve": return get ? notAllowed() : resolve(wallet(header), body);
            case "/wallet/transfers": return get ? notAllowed() : transfer(wallet(header), header.apply("Idempotency-Key"), body);
            case "/pay-delivery": return get ? notAllowed() : payDelivery(auth(header), body);
            case "/history": return get ? history(auth(header), query.get("week")) : notAllowed();
            case "/menu/link": return get ? notAllowed() : menuLink(restaurant(header));
            case "/referral/bind": return get ? notAllowed() : bindReferral(auth(header), body);
            case "/logout": return get ? notAllowed() : logout(header);
            case "/account/delete-request": return get ? notAllowed() : deleteRequest(auth(header));
            case "/app-version": auth(header); return get ? appVersion() : notAllowed();
            case "/app/latest": return get ? appVersion() : notAllowed();
            default: break;
        }
        if (get) throw notFound();
        if ((id = Pattern.compile("/orders/([0-9a-f]{32})/(cancel|prep)").matcher(path)).matches())
            return id.group(2).equals("cancel") ? cancelOrder(restaurant(header), id.group(1))
                    : prepMinutes(restaurant(header), id.group(1), body);
        if ((id = Pattern.compile("/restaurant/cb-orders/([0-9a-f]{32})/(approve|reject)").matcher(path)).matches())
            return decideCbOrder(restaurant(header), id.group(1), id.group(2).equals("approve"), body);
        if ((id = Pattern.compile("/restaurant/close-requests/([0-9]{1,18})/cancel").matcher(path)).matches())
            return cancelCloseRequest(restaurant(header), Long.parseLong(id.group(1)));
        throw notFound();
    }

    // ---------------------------------------------------------------- common checks

    static Fail notFound() { return new Fail(404, "not_found", "الخدمة غير موجودة"); }

    static JSONObject notAllowed() { throw new Fail(405, "method_not_allowed", "طريقة الطلب غير مدعومة"); }

    static Fail bad(String code, String error) { return new Fail(400, code, error); }

    static Fail conflict(String code, String error) { return new Fail(409, code, error); }

    Account auth(Function<String, String> header) {
        String h = header.apply("Authorization");
        Session s = h != null && h.startsWith("Bearer ") ? m.sessions.get(h.substring(7).trim()) : null;
        Account a = s == null ? null : m.accountById(s.accountId());
        if (a == null) throw new Fail(401, "session_invalid", "انتهت الجلسة — سجّل الدخول من جديد");
        return a;
    }

    Account restaurant(Function<String, String> header) {
        Account a = auth(header);
        if (!a.restaurant()) throw new Fail(403, "role_forbidden", "هذه الخدمة للمطاعم فقط");
        return a;
    }

    Account wallet(Function<String, String> header) {
        Account a = auth(header);
        if (!a.walletEnabled) throw new Fail(403, "wallet_disabled", "المحفظة غير مفعّلة لحسابك");
        return a;
    }

    static String normalizeRole(String role) {
        return "delegate".equals(role) || "customer".equals(role) ? role : "restaurant";
    }

    /** A whole number from a JSON number or a digit string; null when absent, null or "". */
    static Long number(JSONObject b, String key, String code) {
        if (!b.has(key) || b.isNull(key)) return null;
        Object v = b.opt(key);
        if (v instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())) return n.longValue();
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) return null;
        if (!s.matches("-?[0-9]{1,15}")) throw bad(code, "قيمة رقمية غير صحيحة");
        return Long.parseLong(s);
    }

    static boolean validName(String name) {
        StringBuilder w = new StringBuilder();
        for (char c : name.toCharArray()) w.append(c >= '٠' && c <= '٩' ? (char) ('0' + c - '٠') : c);
        String s = w.toString().trim();
        return s.length() >= 2 && s.length() <= 60 && !s.contains("@")
                && !s.replaceAll("[\\s\\p{Cf}().,/:;_،٫٬·‐-―−\\-]", "").matches(".*[0-9]{7}.*");
    }

    static JSONObject validLocation(JSONObject loc) {
        if (loc == null || !(loc.opt("lat") instanceof Number) || !(loc.opt("lng") instanceof Number)) return null;
        double lat = loc.optDouble("lat"), lng = loc.optDouble("lng");
        return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? loc : null;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        m.random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- config and ads lists

    JSONObject config() {
        return obj("entry_buttons", m.settings.optJSONArray("entry_buttons"),
                "customer_enabled", m.settingOn("customer_enabled"),
                "store_location_mode", m.setting("store_location_mode"),
                "gps", obj("max_accuracy_m", 100, "max_age_sec", 120, "reject_mock", true),
                "referral", obj("enabled", m.settingOn("referral_enabled")),
                "ads_enabled", m.settingOn("ads_enabled"), "charity_pct", m.settings.optDouble("charity_pct", 0));
    }

    JSONObject adList(String placement, Function<String, String> header) {
        if (!"home".equals(placement) && !"entry".equals(placement))
            throw bad("invalid_placement", "مكان الإعلان غير معروف");
        if ("home".equals(placement)) auth(header);
        JSONArray list = new JSONArray();
        if (m.settingOn("ads_enabled"))
            for (int i = m.ads.size() - 1; i >= 0 && list.length() < 20; i--) {
                Ad ad = m.ads.get(i);
                Account owner = m.accountById(ad.accountId);
                if (owner != null) m.tick(owner);
                if (owner != null && "live".equals(ad.status) && m.now() < ad.expiresAt
                        && (ad.placement.equals(placement) || "both".equals(ad.placement)))
                    list.put(m.adJson(ad));
            }
        return obj("ads", list);
    }

    // ---------------------------------------------------------------- OTP and sign-up

    JSONObject otpRequest(JSONObject b) {
        String phone = b.optString("phone", "").trim();
        if (!phone.matches("\\+[1-9][0-9]{7,14}")) throw bad("invalid_phone", "رقم الهاتف غير صحيح");
        String device = b.optString("device_key", "");
        if (device.isEmpty()) throw bad("invalid_request", "معرّف الجهاز مفقود");
        long now = m.now();
        int wait = m.settingInt("otp_resend_after");
        boolean outbound = "outbound".equals(b.optString("delivery", ""));
        Challenge prev = null;
        for (Challenge c : m.challenges.values()) if (c.phone.equals(phone) && !c.superseded) prev = c;
        // The "send me the code instead" fallback may follow an inbound challenge at once.
        boolean fallback = outbound && prev != null && "inbound".equals(prev.delivery) && !prev.used && now < prev.expiresAt;
        Long last = m.lastOtpAt.get(phone);
        if (!fallback && last != null && now - last < wait)
            throw new Fail(429, "rate_limited", "طلبت رمزاً قبل قليل — انتظر شوي وجرّب").with("retry_after", wait - (now - last));
        if (prev != null) prev.superseded = true;
        Challenge c = new Challenge();
        c.id = m.hex(32);
        c.phone = phone;
        c.role = normalizeRole(b.optString("role", ""));
        c.device = device;
        c.name = b.optString("restaurant_name", b.optString("display_name", ""));
        c.createdAt = now;
        c.expiresAt = now + m.settingInt("otp_ttl");
        c.attemptsLeft = m.settingInt("otp_attempts");
        m.challenges.put(c.id, c);
        m.lastOtpAt.put(phone, now);
        JSONObject reply = obj("challenge_id", c.id, "resend_after", wait, "known", m.accounts.containsKey(phone));
        String mode = m.setting("otp_mode");
        if ("gateway_disabled".equals(mode)) {
            c.delivery = "none";
            return put(reply, "delivery", "gateway_disabled");
        }
        if ("inbound".equals(mode) && b.optBoolean("inbound_ok", false) && !outbound) {
            c.delivery = "inbound";
            String bot = m.setting("wa_bot");
            String text = "رمز دخول Boxit: " + c.id;
            String link = "https://wa.me/" + bot + "?text=" + URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
            put(reply, "inbound", obj("link", link, "text", text, "wa_number", "+" + bot));
            put(reply, "fallback_send", true);
            return put(reply, "delivery", "inbound");
        }
        c.delivery = "whatsapp";
        c.code = m.digits(6);
        m.lastCodes.put(phone, c.code);
        // No WhatsApp message is sent. The code is only printed and kept in the model's lastCodes,
        // where BackendStub.lastCode and /_stub/last-code read it.
        System.out.println("[boxit-stub] WhatsApp to " + phone + ": Boxit code " + c.code + " (challenge " + c.id + ")");
        return put(reply, "delivery", "whatsapp");
    }

    boolean live(Challenge c, String device) {
        return c != null && !c.used && !c.superseded && m.now() < c.expiresAt && c.device.equals(device);
    }

    JSONObject otpStatus(JSONObject b) {
        Challenge c = m.challenges.get(b.optString("challenge_id", ""));
        if (c != null && c.used && c.device.equals(b.optString("device_key", ""))) return obj("state", "done");
        return obj("state", live(c, b.optString("device_key", "")) ? c.inboundState : "expired");
    }

    JSONObject otpVerify(JSONObject b) {
        Challenge c = m.challenges.get(b.optString("challenge_id", ""));
        String device = b.optString("device_key", "");
        if (!live(c, device)) throw bad("challenge_invalid", "انتهت صلاحية الطلب — اطلب رمزاً جديداً");
        Fail tooMany = new Fail(429, "too_many_attempts", "محاولات كثيرة — اطلب رمزاً جديداً بعد قليل")
                .with("retry_after", m.settingInt("otp_resend_after"));
        if (c.attemptsLeft <= 0) throw tooMany;
        String code = b.optString("code", "");
        if (code.isEmpty() && b.optBoolean("inbound", false)) {
            if (!"inbound".equals(c.delivery) || !"verified".equals(c.inboundState))
                throw conflict("inbound_not_verified", "ما وصلتنا رسالتك من رقمك بعد");
        } else if (c.code.isEmpty() || !c.code.equals(code)) {
            if (--c.attemptsLeft <= 0) throw tooMany;
            throw bad("invalid_code", "الرمز غير صحيح").with("attempts_left", c.attemptsLeft);
        }
        c.used = true;
        String asked = b.optString("role", "");
        String role = asked.isEmpty() ? c.role : normalizeRole(asked);
        Account a = m.accounts.get(c.phone);
        if (a != null) {
            if (!a.role.equals(role))
                throw new Fail(403, "role_mismatch", "هذا الرقم مسجّل كحساب " + StubModel.roleLabel(a.role));
            a.identityVerified = true;
            return signedIn(a, device);
        }
        Signup s = new Signup();
        s.token = token(24);
        s.phone = c.phone;
        s.role = role;
        s.device = device;
        String embedded = b.optString("referral", "");
        Matcher jrf = Pattern.compile("JRF1:([A-Z2-9]{8}):.*").matcher(embedded);
        s.referral = jrf.matches() ? jrf.group(1) : b.optString("referral_code", "").trim().toUpperCase();
        s.expiresAt = m.now() + 1800;
        m.signups.put(s.token, s);
        return obj("needs_signup", true, "signup_token", s.token, "role", role);
    }

    JSONObject signupComplete(JSONObject b) {
        Signup s = m.signups.get(b.optString("signup_token", ""));
        String device = b.optString("device_key", "");
        if (s == null || m.now() >= s.expiresAt || !s.device.equals(device))
            throw bad("signup_expired", "انتهت مهلة التسجيل — ابدأ من جديد");
        String name = b.optString("name", "").trim();
        if (!validName(name)) throw bad("invalid_name", "الاسم لازم يكون بين 2 و60 حرف وبدون أرقام هواتف");
        String address = b.optString("address", "").trim();
        if (address.length() > 160) throw bad("invalid_address", "العنوان أطول من 160 حرف");
        m.signups.remove(s.token);
        Account a = m.accounts.get(s.phone);
        if (a == null) {
            a = m.newAccount(s.phone, s.role, name);
            a.identityVerified = true;
            if (a.restaurant()) {
                a.approval = m.settingOn("auto_approve_restaurants") ? "approved" : "pending";
                a.setupRequired = true;
                a.address = address;
                JSONObject loc = validLocation(b.optJSONObject("location"));
                if (loc != null) { a.proposal = loc; a.proposalPending = true; }
            }
            Account referrer = s.referral.isEmpty() || !m.settingOn("referral_enabled") ? null : m.findByReferral(s.referral);
            if (referrer != null && referrer != a) a.referrerId = referrer.id;
        }
        return signedIn(a, device);
    }

    JSONObject signedIn(Account a, String device) {
        String token = token(32);   // 43 chars of base64url
        m.sessions.put(token, new Session(token, a.id, device, m.now()));
        JSONObject reply = obj("token", token, "state", m.state(a));
        if (a.restaurant() && a.setupRequired && !a.proposalPending && !"admin_entered".equals(m.setting("store_location_mode")))
            put(reply, "location_needed", obj("message", "ثبّت موقع مطعمك من شاشة الموقع"));
        return reply;
    }

    JSONObject logout(Function<String, String> header) {
        auth(header);
        m.sessions.remove(header.apply("Authorization").substring(7).trim());
        return obj("ok", true);
    }

    JSONObject deleteRequest(Account a) {
        a.deleteRequested = true;
        return obj("message", "وصل طلب حذف حسابك للإدارة — رح نتواصل معك");
    }

    // ---------------------------------------------------------------- courier orders

    Order findOrder(Account a, String id) {
        Order o = m.orders.get(id);
        if (o == null || o.restaurantId != a.id) throw new Fail(404, "order_not_found", "الطلب غير موجود");
        return o;
    }

    int prep(JSONObject b, boolean required) {
        Long p = number(b, "prep_minutes", "invalid_prep_minutes");
        int max = Math.min(180, m.settingInt("prep_minutes_max"));
        if (p == null && required) throw bad("prep_minutes_required", "اكتب وقت التحضير بالدقائق");
        if (p != null && (p < 1 || p > max)) throw bad("invalid_prep_minutes", "وقت التحضير لازم يكون بين 1 و" + max + " دقيقة");
        return p == null ? 0 : p.intValue();
    }

    JSONObject createOrder(Account a, String key, JSONObject b) {
        if (key == null || !key.matches("[0-9a-f-]{36}"))
            throw bad("invalid_idempotency_key", "مفتاح الطلب غير صالح");
        for (Order o : m.orders.values())
            if (o.restaurantId == a.id && key.equals(o.idempotencyKey)) return obj("order", m.orderJson(o), "state", m.state(a));
        if (!"approved".equals(a.approval)) throw new Fail(403, "not_approved", "حسابك بانتظار موافقة الإدارة");
        if (a.setupRequired) throw conflict("setup_required", "موقع المطعم لسا ما تثبّت");
        if (m.closureJson(a).optBoolean("closed")) throw conflict("restaurant_closed", "مطعمك مسكّر — افتحه أولاً");
        // Several courier orders may run at once: the app offers another one while one is open.
        String note = b.optString("note", "").trim();
        if (note.length() > 200) throw bad("invalid_note", "الملاحظة أطول من 200 حرف");
        boolean selvalor = "selvalor4".equals(m.setting("stage_mode"));
        int prep = prep(b, selvalor && "restaurant".equals(m.setting("prep_entered_by")));
        Long fare = number(b, "order_fare", "invalid_fare");
        long min = m.settingInt("order_fare_min"), max = m.settingInt("order_fare_max");
        // The fare stays optional when a minimum is set; the minimum bounds a fare that is given.
        if (fare != null && (fare < Math.max(min > 0 ? 1 : 0, min) || (max > 0 && fare > max)))
            throw bad("invalid_fare", "الأجرة لازم تكون بين " + Math.max(1, min) + " و" + (max > 0 ? max : "∞"));
        Order o = newOrder(a, "boxit", note, prep, fare == null ? 0 : fare);
        o.idempotencyKey = key;
        long hold = m.settingInt("delivery_hold");
        if (a.payDeliveryOn && a.walletEnabled && m.available(a) >= hold) { o.freeDelivery = true; o.hold = hold; }
        return obj("order", m.orderJson(o), "state", m.state(a));
    }

    Order newOrder(Account a, String source, String note, int prep, long fare) {
        Order o = new Order();
        o.id = m.hex(32);
        o.restaurantId = a.id;
        o.source = source;
        o.requestNo = m.nextRequestNo++;
        o.createdAt = m.now();
        o.note = note;
        o.fare = fare;
        boolean selvalor = "selvalor4".equals(m.setting("stage_mode"));
        o.selvalorStage = selvalor ? (prep > 0 ? "preparing" : "waiting") : "";
        if (prep > 0) { o.prepMinutes = prep; o.readyAt = o.createdAt + prep * 60L; }
        m.orders.put(o.id, o);
        return o;
    }

    JSONObject cancelOrder(Account a, String id) {
        Order o = findOrder(a, id);
        if ("delivered".equals(o.status)) throw conflict("already_delivered", "الطلب تسلّم — ما فيك تلغيه");
        if (o.open()) {
            if (!"pool".equals(o.status) || !"boxit".equals(o.source))
                throw conflict("state_changed", "الكابتن استلم الطلب — ما عاد فيك تلغيه");
            o.status = "cancelled";
            o.stage = "cancelled";
            o.closedAt = m.now();
            o.hold = 0;
        }
        return obj("order", m.orderJson(o), "state", m.state(a));
    }

    JSONObject prepMinutes(Account a, String id, JSONObject b) {
        Order o = findOrder(a, id);
        int prep = prep(b, true);
        if (!o.open() || !"boxit".equals(o.source) || o.prepMinutes > 0 || "delivering".equals(o.selvalorStage))
            throw conflict("state_changed", "ما عاد فيك تغيّر وقت التحضير لهالطلب");
        o.prepMinutes = prep;
        o.readyAt = m.now() + prep * 60L;
        if (!o.selvalorStage.isEmpty()) o.selvalorStage = "preparing";
        return obj("order", m.orderJson(o));
    }

    // ---------------------------------------------------------------- cash-back orders

    JSONObject cbOrders(Account a) {
        m.tick(a);
        JSONArray pending = new JSONArray(), recent = new JSONArray();
        List<CbOrder> decided = new ArrayList<>();
        for (CbOrder c : m.cbOrders.values()) {
            if (c.restaurantId != a.id) continue;
            if ("pending".equals(c.status)) { if (pending.length() < 20) pending.put(m.cbOrderJson(c)); }
            else if ("approved".equals(c.status) && m.now() - c.decidedAt < 86400) decided.add(0, c); // the app prints every one of recent
        }
        decided.sort((x, y) -> Long.compare(y.decidedAt, x.decidedAt));
        for (int i = 0; i < decided.size() && i < 20; i++) recent.put(m.cbOrderJson(decided.get(i)));
        return obj("enabled", a.cbEnabled && "approved".equals(a.approval), "linked", a.cbEnabled,
                "poll_after", m.settingInt("cb_poll_after"), "server_time", m.now(), "orders", pending, "recent", recent);
    }

    JSONObject decideCbOrder(Account a, String id, boolean approve, JSONObject b) {
        m.tick(a);
        CbOrder c = m.cbOrders.get(id);
        if (c == null || c.restaurantId != a.id) throw new Fail(404, "order_not_found", "الطلب غير موجود");
        if ("expired".equals(c.status)) throw conflict("deadline_passed", "انتهت مهلة التأكيد");
        if (!"pending".equals(c.status)) throw conflict("state_changed", "الطلب انحسم من قبل");
        int prep = approve ? prep(b, false) : 0;
        c.status = approve ? "approved" : "rejected";
        c.decidedAt = m.now();
        c.prepMinutes = prep;
        if (approve) newOrder(a, "cashback", c.alias, prep, c.deliveryFree ? 0 : c.deliveryFare).cbOrderId = c.id;
        return obj("order", m.cbOrderJson(c));
    }

    // ---------------------------------------------------------------- closure

    static long at(ZonedDateTime day, String hm) {
        LocalTime t = LocalTime.parse(hm);
        return day.toLocalDate().atTime(t).atZone(StubModel.ZONE).toEpochSecond();
    }

    JSONObject closeRequest(Account a, JSONObject b) {
        m.tick(a);
        String start = b.optString("start", ""), until = b.optString("until", ""), reason = b.optString("reason", "");
        String startHm = b.optString("start_hm", ""), untilHm = b.optString("until_hm", "");
        String text = b.optString("reason_text", "").trim();
        int r = List.of(CLOSE_REASONS).indexOf(reason);
        if (!List.of("now", "at").contains(start) || ("at".equals(start) && !HM.matcher(startHm).matches())
                || !List.of("manual", "today", "tomorrow").contains(until)
                || (!"manual".equals(until) && !HM.matcher(untilHm).matches())
                || r < 0 || ("other".equals(reason) && text.length() < 2) || text.length() > 120)
            throw bad("invalid_request", "بيانات طلب الإغلاق ناقصة أو غلط");
        if (a.lastRequest != null && "pending".equals(a.lastRequest.status))
            throw conflict("request_pending", "عندك طلب بانتظار موافقة الإدارة");
        long now = m.now();
        ZonedDateTime today = Instant.ofEpochSecond(now).atZone(StubModel.ZONE);
        long from = "now".equals(start) ? now : at(today, startHm);
        if (from < now) from += 86400;
        Long to = null;
        if (!"manual".equals(until)) {
            ZonedDateTime day = Instant.ofEpochSecond(from).atZone(StubModel.ZONE);
            to = at("tomorrow".equals(until) ? day.plusDays(1) : day, untilHm);
            if (to <= from) to += 86400;
        }
        CloseRequest q = new CloseRequest();
        q.id = m.nextId++;
        q.kind = "close";
        q.createdAt = now;
        q.plannedFrom = from;
        q.plannedUntil = to;
        q.reasonLabel = CLOSE_LABELS[r] + (text.isEmpty() ? "" : " — " + text);
        a.lastRequest = q;
        boolean auto = !m.settingOn("close_requires_approval");
        if (auto) decideClose(a, true, null, true);
        return obj("auto", auto, "closure", m.closureJson(a));
    }

    /** Admin's (or the automatic) decision on the pending close/reopen request. */
    void decideClose(Account a, boolean approve, String note, boolean auto) {
        CloseRequest q = a.lastRequest;
        q.status = approve ? "approved" : "rejected";
        q.auto = auto;
        q.reviewNote = note;
        if (!approve) return;
        if ("reopen".equals(q.kind)) {
            a.closedFrom = null;
            a.untilAt = null;
            a.closureReason = "";
        } else {
            a.closedFrom = q.plannedFrom;
            a.untilAt = q.plannedUntil;
            a.closureReason = q.reasonLabel;
        }
    }

    JSONObject cancelCloseRequest(Account a, long id) {
        CloseRequest q = a.lastRequest;
        if (q == null || q.id != id) throw new Fail(404, "request_not_found", "الطلب غير موجود");
        if (!"pending".equals(q.status)) throw conflict("state_changed", "الطلب انحسم من قبل");
        q.status = "cancelled";
        return obj("closure", m.closureJson(a));
    }

    JSONObject reopen(Account a) {
        m.tick(a);
        if (a.closedFrom == null) return obj("reopened", true, "closure", m.closureJson(a));
        if (a.lastRequest != null && "pending".equals(a.lastRequest.status))
            throw conflict("request_pending", "عندك طلب بانتظار موافقة الإدارة");
        CloseRequest q = new CloseRequest();
        q.id = m.nextId++;
        q.kind = "reopen";
        q.createdAt = m.now();
        q.reasonLabel = "فتح المطعم";
        a.lastRequest = q;
        boolean auto = !m.settingOn("reopen_requires_approval");
        if (auto) decideClose(a, true, null, true);
        return obj("reopened", auto, "closure", m.closureJson(a));
    }

    // ---------------------------------------------------------------- location and profile

    JSONObject storeLocation(Account a, JSONObject b) {
        JSONObject loc = validLocation(b.optJSONObject("location"));
        if (loc == null) throw bad("invalid_location", "الموقع غير صالح");
        a.locationRequest = null;
        if ("device_auto".equals(m.setting("store_location_mode"))) {
            a.storeLocation = loc;
            a.setupRequired = false;
            a.proposalPending = false;
            return obj("message", "تم تثبيت موقع المطعم ✅", "state", m.state(a));
        }
        a.proposal = loc;
        a.proposalPending = true;
        return obj("message", "أُرسل موقع المطعم — بانتظار موافقة الإدارة", "state", m.state(a));
    }

    JSONObject profile(Account a, JSONObject b) {
        String name = b.optString("name", "").trim();
        if (a.nameLocked && !name.equals(a.name)) throw conflict("name_locked", "الاسم مقفل — تواصل مع الإدارة لتغييره");
        if (!validName(name)) throw bad("invalid_name", "الاسم لازم يكون بين 2 و60 حرف وبدون أرقام هواتف");
        String address = b.optString("address", "").trim();
        if (address.length() > 160) throw bad("invalid_address", "العنوان أطول من 160 حرف");
        a.name = name;
        if (!address.isEmpty()) a.address = address;
        JSONObject loc = validLocation(b.optJSONObject("location"));
        if (loc != null && a.restaurant() && a.setupRequired) { a.proposal = loc; a.proposalPending = true; }
        return obj("message", "تم حفظ بياناتك ✅", "state", m.state(a));
    }

    // ---------------------------------------------------------------- wallet

    JSONObject walletView(Account a) {
        JSONArray entries = new JSONArray();
        for (int i = a.ledger.size() - 1; i >= 0 && entries.length() < 50; i--) entries.put(a.ledger.get(i));
        return obj("balance", a.balance, "held", m.held(a), "available", m.available(a), "tag", "محفظة كاش باك",
                "limits", obj("min", m.settingInt("transfer_min"), "max", m.settingInt("transfer_max")), "entries", entries);
    }

    JSONObject myCode(Account a) {
        // Both links point at a fixed example host rather than a real payment site.
        return obj("qr_url", "https://pay-host.example/j/pay/" + a.payToken, "address", a.payAddress,
                "address_url", "https://pay-host.example/j/pay/" + a.payAddress, "short_code", a.shortCode);
    }

    static String extractToken(String text) {
        String t = text.trim();
        int at = t.indexOf("/j/pay/");
        if (at >= 0) t = t.substring(at + 7);
        if (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return PAY_TOKEN.matcher(t).matches() ? t : null;
    }

    JSONObject resolve(Account a, JSONObject b) {
        String payload = b.optString("payload", "").trim(), shortCode = b.optString("short_code", "").trim();
        Account r;
        String via;
        if (!shortCode.isEmpty()) {
            if (!shortCode.matches("[0-9]{8}")) throw bad("invalid_short_code", "الرمز لازم يكون 8 أرقام");
            r = m.findByShortCode(shortCode);
            via = "code";
        } else {
            String token = extractToken(payload);
            if (token == null) throw bad("invalid_payload", "الرمز غير صالح");
            r = m.findByPayToken(token);
            via = "qr";
        }
        if (r == null) throw new Fail(404, "recipient_not_found", "ما لقينا صاحب هالرمز");
        if (r == a) throw bad("self_transfer", "ما فيك تحوّل لحالك");
        if (!r.walletEnabled) throw conflict("recipient_unavailable", "محفظة المستلم غير مفعّلة");
        return obj("token", r.payToken, "via", via, "recipient", obj("name", r.name, "role_label", StubModel.roleLabel(r.role)));
    }

    JSONObject transfer(Account a, String key, JSONObject b) {
        if (key == null || !key.matches("[0-9a-f-]{36}")) throw bad("invalid_idempotency_key", "مفتاح التحويل غير صالح");
        String slot = a.id + ":" + key;
        Object[] done = m.transfers.get(slot);
        if (done != null) {
            if ((int) done[0] == 200) return (JSONObject) done[1];
            throw new Fail((int) done[0], (JSONObject) done[1]);
        }
        try {
            JSONObject reply = doTransfer(a, b);
            m.transfers.put(slot, new Object[] {200, reply});
            return reply;
        } catch (Fail f) {
            if (f.status >= 400 && f.status < 500 && f.status != 408 && f.status != 429)
                m.transfers.put(slot, new Object[] {f.status, f.body});
            throw f;
        }
    }

    JSONObject doTransfer(Account a, JSONObject b) {
        String token = b.optString("token", "");
        Account r = PAY_TOKEN.matcher(token).matches() ? m.findByPayToken(token) : null;
        if (r == null) throw new Fail(404, "recipient_not_found", "ما لقينا المستلم");
        if (r == a) throw bad("self_transfer", "ما فيك تحوّل لحالك");
        if (!r.walletEnabled) throw conflict("recipient_unavailable", "محفظة المستلم غير مفعّلة");
        Long amount = number(b, "amount", "invalid_amount");
        long min = m.settingInt("transfer_min"), max = m.settingInt("transfer_max");
        if (amount == null || amount < min || amount > max)
            throw bad("amount_out_of_range", "المبلغ لازم يكون بين " + min + " و" + max).with("limits", obj("min", min, "max", max));
        String note = b.optString("note", "").trim();
        if (note.length() > 120) throw bad("invalid_note", "الملاحظة أطول من 120 حرف");
        if (m.available(a) < amount) throw conflict("insufficient_balance", "رصيدك ما بيكفي");
        m.ledger(a, -amount, "تحويل مرسل", r.name, note);
        m.ledger(r, amount, "تحويل مستلم", a.name, note);
        return obj("balance", a.balance, "transfer", obj("id", m.nextId++, "amount", amount, "to_name", r.name,
                "via", "code".equals(b.optString("via")) ? "code" : "qr", "created_at", m.now()));
    }

    JSONObject payDelivery(Account a, JSONObject b) {
        if (!a.restaurant()) throw new Fail(403, "role_forbidden", "هذه الخدمة للمطاعم فقط");
        if (!a.walletEnabled) throw new Fail(403, "wallet_disabled", "المحفظة غير مفعّلة لحسابك");
        if (!(b.opt("on") instanceof Boolean)) throw bad("invalid_request", "قيمة on مطلوبة");
        a.payDeliveryOn = b.optBoolean("on");
        return put(m.payDeliveryJson(a), "pay_delivery", m.payDeliveryJson(a));
    }

    JSONObject history(Account a, String week) {
        if (!m.settingOn("history_enabled")) throw notFound();
        if ("customer".equals(a.role)) throw new Fail(404, "history_unavailable", "السجل غير متاح بعد");
        if (week == null || !week.matches("[0-9]{1,3}")) throw bad("invalid_request", "رقم الأسبوع غير صالح");
        return m.history(a, Integer.parseInt(week));
    }

    // ---------------------------------------------------------------- ads (restaurant side)

    /** max: 300 000 bytes for the v2 ad (CompressTask), 800 000 for the older form (ResultViews.loadJpegBytes). */
    String storeImage(String base64, String ext, int max) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw bad("invalid_image", "الصورة غير صالحة");
        }
        if (data.length == 0 || data.length > max) throw bad("invalid_image", "حجم الصورة غير مقبول");
        String name = m.hex(24) + "." + ext;
        m.adImages.put(name, data);
        return name;
    }

    JSONObject postAd(Function<String, String> header, JSONObject b) {
        Account a = restaurant(header);
        if (!"approved".equals(a.approval)) throw new Fail(403, "not_approved", "حسابك بانتظار موافقة الإدارة");
        m.tick(a);
        if (b.has("plan")) return postAdV2(a, b);
        String placement = b.optString("placement", ""), kind = b.optString("kind", "");
        String title = b.optString("title", "").trim(), body = b.optString("body", "").trim();
        if (!List.of("home", "entry").contains(placement) || !List.of("text", "restaurant_card").contains(kind)
                || title.length() < 2 || title.length() > 40 || body.length() > 120)
            throw bad("invalid_ad", "بيانات الإعلان غير صحيحة");
        if ((title + " " + body).matches("(?is).*(https?://|www\\.|[0-9]{9,}).*"))
            throw bad("invalid_ad", "ممنوع روابط أو أرقام هواتف بالإعلان");
        long price = m.settingOn("ads_paid") ? m.settings.optLong("ads_price", 0) : 0;
        if (price > 0 && m.available(a) < price) throw conflict("insufficient_balance", "رصيدك ما بيكفي لإعلان مدفوع");
        Ad ad = newAd(a, price > 0 ? "paid" : "free", price);
        ad.placement = placement;
        ad.kind = kind;
        ad.title = title;
        ad.body = body;
        ad.color = List.of("orange", "white", "blue", "green").contains(b.optString("color")) ? b.optString("color") : "orange";
        if (b.has("image_base64")) ad.image = storeImage(b.optString("image_base64"), "jpg", 800_000);
        return obj("ad", obj("id", ad.id, "status", ad.status));
    }

    Ad newAd(Account a, String tier, long price) {
        Ad ad = new Ad();
        ad.id = m.nextId++;
        ad.accountId = a.id;
        ad.tier = tier;
        ad.priceCharged = price;
        if (price > 0) m.ledger(a, -price, "إعلان مدفوع", null, null);
        m.ads.add(ad);
        return ad;
    }

    JSONObject postAdV2(Account a, JSONObject b) {
        String plan = b.optString("plan", "");
        JSONArray plans = m.adsV2Json(a).optJSONArray("plans");
        if (!plans.toString().contains("\"" + plan + "\"")) throw bad("invalid_plan", "الخطة غير متاحة");
        if (a.pending != null) throw conflict("ad_pending", "عندك إعلان بانتظار المراجعة");
        if (a.live != null) throw conflict("ad_live", "إعلانك منشور حالياً — جدّده بدل ما تنشر جديد");
        String image = storeImage(b.optString("image_base64", ""), "jpg", 300_000);
        long price = "paid".equals(plan) ? m.settings.optLong("ads_monthly_price", 0) : 0;
        if (m.available(a) < price) throw conflict("insufficient_balance", "رصيدك ما بيكفي للخطة المدفوعة");
        Ad ad = newAd(a, plan, price);
        ad.placement = "both";
        ad.kind = "restaurant_card";
        ad.title = a.name.length() >= 2 ? a.name.substring(0, Math.min(40, a.name.length())) : "مطعم";
        ad.image = image;
        ad.imageOnly = true;
        if ("trial".equals(plan)) a.trialUsed = true;
        a.pending = ad;
        return obj("ads", m.adsV2Json(a));
    }

    JSONObject renewAd(Account a) {
        m.tick(a);
        if (a.pending != null) throw conflict("ad_pending", "عندك طلب بانتظار المراجعة");
        Ad base = a.live != null ? a.live : a.lastExpired;
        if (base == null) throw conflict("nothing_to_renew", "ما عندك إعلان لتجدده");
        long price = m.settings.optLong("ads_monthly_price", 0);
        if (m.available(a) < price) throw conflict("insufficient_balance", "رصيدك ما بيكفي للتجديد");
        Ad ad = newAd(a, "paid", price);
        ad.placement = "both";
        ad.kind = base.kind;
        ad.title = base.title;
        ad.image = base.image;
        ad.imageOnly = base.imageOnly;
        ad.renewal = true;
        a.pending = ad;
        return obj("ads", m.adsV2Json(a));
    }

    // ---------------------------------------------------------------- menu, referral, versions

    JSONObject menuLink(Account a) {
        if (!a.menuEnabled) throw new Fail(403, "menu_disabled", "لوحة المنيو غير مفعّلة لمطعمك");
        String t = m.hex(48);
        m.menuLinks.put(t, a.phone);
        return obj("url", "/m-admin/enter?t=" + t);
    }

    JSONObject bindReferral(Account a, JSONObject b) {
        if (!m.settingOn("referral_enabled")) throw new Fail(403, "referral_disabled", "برنامج الإحالة متوقف");
        String code = b.optString("code", "").trim().toUpperCase();
        if (!code.matches("[" + StubModel.REF_ALPHABET + "]{8}")) throw bad("invalid_referral", "كود الإحالة غير صالح");
        Account r = m.findByReferral(code);
        if (r == null) throw new Fail(404, "referral_not_found", "ما لقينا هالكود");
        if (r == a) throw bad("self_referral", "ما فيك تربط حسابك بكودك");
        if (a.referrerId != null) throw conflict("already_bound", "حسابك مربوط بكود من قبل");
        a.referrerId = r.id;
        return obj("bound", true, "state", m.state(a));
    }

    JSONObject appVersion() {
        StubMedia.Apk file = apk;
        // With no update APK set, this returns a fixed version record with an empty url and sha256
        // and size 0, instead of the latest_code and latest_name settings.
        if (file == null)
            return obj("latest_code", 52, "min_code", m.settingInt("min_code"), "latest_name", "1.4.10",
                    "url", "", "sha256", "", "size", 0);
        return obj("latest_code", m.settingInt("latest_code"), "min_code", m.settingInt("min_code"),
                "latest_name", m.setting("latest_name"), "url", "/app/sample-app.apk",
                "sha256", file.sha256(), "size", file.size());
    }
}
