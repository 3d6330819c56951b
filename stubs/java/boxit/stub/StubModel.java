// Stand-in for the app's backend (used by the tests and the start command): the in-memory state.
// Accounts, OTP challenges, sessions, courier and cash-back orders, close requests, wallets, ads,
// and the JSON views of them that the app parses (api_spec.md §4-§5). No persistence.
package boxit.stub;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubModel {
    static final ZoneId ZONE = ZoneId.of("Asia/Damascus");
    static final String REF_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    static final String B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    static final String B64URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    final SecureRandom random = new SecureRandom();
    final JSONObject settings = defaultSettings();
    long clockOffset;
    String origin = "https://localhost";

    final Map<String, Account> accounts = new LinkedHashMap<>();      // by phone
    final Map<String, Challenge> challenges = new LinkedHashMap<>();  // by challenge id
    final Map<String, Long> lastOtpAt = new LinkedHashMap<>();        // phone -> epoch s
    final Map<String, String> lastCodes = new LinkedHashMap<>();      // phone -> last code sent
    final Map<String, Signup> signups = new LinkedHashMap<>();        // by signup token
    final Map<String, Session> sessions = new LinkedHashMap<>();      // by session token
    final Map<String, Order> orders = new LinkedHashMap<>();          // by id, oldest first
    final Map<String, CbOrder> cbOrders = new LinkedHashMap<>();      // by id, oldest first
    final List<Ad> ads = new ArrayList<>();
    final Map<String, byte[]> adImages = new LinkedHashMap<>();       // "<24hex>.jpg" -> bytes
    final Map<String, Object[]> transfers = new LinkedHashMap<>();    // "<account id>:<key>" -> {status, body}
    final Map<String, String> menuLinks = new LinkedHashMap<>();      // 48-hex token -> phone
    long nextId = 1, nextRequestNo = 101;

    long now() { return System.currentTimeMillis() / 1000 + clockOffset; }

    static JSONObject defaultSettings() {
        return obj("entry_buttons", new JSONArray(List.of("store", "delegate", "customer")),
                "customer_enabled", true, "store_location_mode", "admin_entered",
                "referral_enabled", true, "ads_enabled", true, "ads_v2", true, "charity_pct", 0.0,
                "ads_paid", false, "ads_price", 0, "ads_max_per_placement", 5,
                "ads_trial_days", 15, "ads_paid_days", 30, "ads_monthly_price", 10000,
                "stage_mode", "legacy", "prep_entered_by", "restaurant", "prep_minutes_max", 180,
                "order_fare_min", 0, "order_fare_max", 0, "poll_after", 20, "state_poll_after", 30,
                "cb_poll_after", 15, "cb_deadline_sec", 300,
                "close_requires_approval", true, "reopen_requires_approval", false,
                "otp_mode", "outbound", "otp_resend_after", 60, "otp_ttl", 600, "otp_attempts", 5,
                "wa_bot", "963900000000", "transfer_min", 100, "transfer_max", 1000000,
                "delivery_hold", 3000, "restaurant_earning", 250, "delegate_earning", 1000,
                "auto_approve_restaurants", false, "latest_code", 53, "min_code", 0,
                "latest_name", "1.4.11",
                "history_enabled", true);   // false: a server from before GET /history (404)
    }

    // ---------------------------------------------------------------- records of the state

    static final class Account {
        long id, createdAt;
        String phone, role, name = "", address = "";
        String approval = "approved", approvalNote = "";
        boolean setupRequired, proposalPending, nameLocked, identityVerified, deleteRequested;
        JSONObject storeLocation, proposal;
        String locationRequest;                    // admin's note when asking for a pin; null = none
        boolean walletEnabled = true, payDeliveryOn, cbEnabled = true, menuEnabled = true;
        long balance;
        final List<JSONObject> ledger = new ArrayList<>();   // oldest first
        final List<JSONObject> payouts = new ArrayList<>();
        String payToken, payAddress, shortCode, referralCode;
        Long referrerId;
        Long closedFrom, untilAt;                  // current or scheduled closure
        String closureReason = "";
        CloseRequest lastRequest;
        Ad live, pending, rejectedLast, lastExpired;
        boolean trialUsed;

        boolean restaurant() { return "restaurant".equals(role); }
    }

    static final class Challenge {
        String id, phone, role, device, code = "", name = "", delivery, inboundState = "pending";
        long createdAt, expiresAt;
        int attemptsLeft;
        boolean used, superseded, fellBack;
    }

    static final class Signup {
        String token, phone, role, device, referral = "";
        long expiresAt;
    }

    record Session(String token, long accountId, String device, long createdAt) {}

    static final class Order {
        String id, idempotencyKey, status = "pool", source = "boxit", captainName = "", note = "";
        String stage = "searching", selvalorStage = "", cbOrderId;
        long restaurantId, requestNo, createdAt, closedAt, readyAt, captainArriveBy, fare, hold;
        long restaurantEarning, delegateEarning;
        Long delegateId;
        int prepMinutes, deliveryEtaMin, captainEtaMin;
        boolean freeDelivery;

        boolean open() { return "pool".equals(status) || "assigned".equals(status); }
    }

    static final class CbOrder {
        String id, payment = "cash", alias = "", note = "", status = "pending";
        long restaurantId, requestNo, goodsTotal, discount, deliveryFare, createdAt, deadlineAt, decidedAt;
        boolean deliveryFree;
        int prepMinutes;
        JSONArray items = new JSONArray();
    }

    static final class CloseRequest {
        long id, createdAt, plannedFrom;
        Long plannedUntil;
        String kind, status = "pending", reviewNote, reasonLabel = "";
        boolean auto;
    }

    static final class Ad {
        long id, accountId, startsAt, expiresAt, priceCharged;
        String placement, kind, title, body = "", color = "orange", image = "", tier, status = "pending";
        String rejectReason;
        boolean imageOnly, renewal;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** Puts a value; a Java null becomes JSON null (org.json would drop the key). */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static Object nullIfEmpty(String s) { return s == null || s.isEmpty() ? JSONObject.NULL : s; }

    static Object nullIfZero(long v) { return v == 0 ? JSONObject.NULL : (Object) v; }

    String randomChars(String alphabet, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    String hex(int n) { return randomChars("0123456789abcdef", n); }

    String digits(int n) { return randomChars("0123456789", n); }

    String setting(String key) { return settings.optString(key, ""); }

    int settingInt(String key) { return settings.optInt(key, 0); }

    boolean settingOn(String key) { return settings.optBoolean(key, false); }

    Account accountById(long id) {
        for (Account a : accounts.values()) if (a.id == id) return a;
        return null;
    }

    Account newAccount(String phone, String role, String name) {
        Account a = new Account();
        a.id = nextId++;
        a.createdAt = now();
        a.phone = phone;
        a.role = role;
        a.name = name == null ? "" : name;
        a.payToken = "JW1." + Long.toString(a.id, 36) + ".w1." + randomChars(B64URL, 16) + "." + randomChars(B64URL, 22);
        a.payAddress = "CB" + randomChars(B58, 36);
        do a.shortCode = digits(8); while (findByShortCode(a.shortCode) != null);
        do a.referralCode = randomChars(REF_ALPHABET, 8); while (findByReferral(a.referralCode) != null);
        accounts.put(phone, a);
        return a;
    }

    Account findByShortCode(String code) {
        for (Account a : accounts.values()) if (code.equals(a.shortCode)) return a;
        return null;
    }

    Account findByReferral(String code) {
        for (Account a : accounts.values()) if (code.equals(a.referralCode)) return a;
        return null;
    }

    Account findByPayToken(String token) {
        for (Account a : accounts.values()) if (token.equals(a.payToken) || token.equals(a.payAddress)) return a;
        return null;
    }

    /** Adds a wallet ledger entry and moves the balance. */
    void ledger(Account a, long amount, String label, String counterparty, String note) {
        a.balance += amount;
        a.ledger.add(obj("id", nextId++, "label", label, "counterparty_name", nullIfEmpty(counterparty),
                "note", nullIfEmpty(note), "amount", amount, "balance_after", a.balance, "created_at", now()));
    }

    long held(Account a) {
        long sum = 0;
        for (Order o : orders.values()) if (o.restaurantId == a.id && o.open()) sum += o.hold;
        return sum;
    }

    long available(Account a) { return a.balance - held(a); }

    static String roleLabel(String role) {
        return switch (role) {
            case "delegate" -> "مندوب";
            case "customer" -> "زبون";
            default -> "مطعم";
        };
    }

    // ---------------------------------------------------------------- time-driven changes

    /** Applies what time has done: expired cash-back deadlines, closures, ads. */
    void tick(Account a) {
        long now = now();
        if (a.untilAt != null && now >= a.untilAt) { a.closedFrom = null; a.untilAt = null; a.closureReason = ""; }
        if (a.live != null && now >= a.live.expiresAt) { a.live.status = "expired"; a.lastExpired = a.live; a.live = null; }
        for (CbOrder c : cbOrders.values())
            if (c.restaurantId == a.id && "pending".equals(c.status) && now > c.deadlineAt) {
                c.status = "expired";
                c.decidedAt = c.deadlineAt;
            }
    }

    // ---------------------------------------------------------------- JSON views

    JSONObject orderJson(Order o) {
        return obj("id", o.id, "idempotency_key", o.idempotencyKey == null ? "" : o.idempotencyKey,
                "status", o.status, "phase", "pool".equals(o.status) ? "publishing" : o.status,
                "source", o.source, "captain_name", nullIfEmpty(o.captainName),
                "cancellable", "pool".equals(o.status) && "boxit".equals(o.source),
                "note", nullIfEmpty(o.note), "stage", o.stage, "request_no", o.requestNo,
                "selvalor_stage", o.selvalorStage, "prep_minutes", nullIfZero(o.prepMinutes),
                "ready_at", nullIfZero(o.readyAt), "delivery_eta_min", nullIfZero(o.deliveryEtaMin),
                "captain_eta_min", nullIfZero(o.captainEtaMin), "captain_arrive_by", nullIfZero(o.captainArriveBy),
                "free_delivery", o.freeDelivery, "order_fare", nullIfZero(o.fare), "created_at", o.createdAt);
    }

    JSONObject cbOrderJson(CbOrder c) {
        return obj("id", c.id, "request_no", c.requestNo, "items", c.items, "goods_total", c.goodsTotal,
                "payment", c.payment, "alias", c.alias, "note", nullIfEmpty(c.note), "discount", c.discount,
                "delivery_free", c.deliveryFree, "delivery_fare", c.deliveryFare, "created_at", c.createdAt,
                "deadline_at", c.deadlineAt, "status", c.status, "prep_minutes", nullIfZero(c.prepMinutes));
    }

    JSONObject payDeliveryJson(Account a) {
        long available = available(a);
        return obj("on", a.payDeliveryOn, "enough", available >= settingInt("delivery_hold"),
                "mode", a.restaurant() && a.walletEnabled ? "on" : "hidden", "hold", settingInt("delivery_hold"), "available", available);
    }

    JSONObject closureJson(Account a) {
        tick(a);
        long now = now();
        boolean closed = a.closedFrom != null && now >= a.closedFrom;
        boolean scheduled = a.closedFrom != null && now < a.closedFrom;
        Object closure = a.closedFrom == null ? JSONObject.NULL
                : obj("closed_from", a.closedFrom, "until_at", a.untilAt, "reason_label", a.closureReason);
        Object request = JSONObject.NULL;
        CloseRequest r = a.lastRequest;
        if (r != null)
            request = obj("id", r.id, "kind", r.kind, "status", r.status, "auto", r.auto,
                    "review_note", nullIfEmpty(r.reviewNote), "reason_label", r.reasonLabel, "created_at", r.createdAt);
        return obj("closed", closed, "scheduled", scheduled,
                "requires_approval", settingOn("close_requires_approval"),
                "reopen_requires_approval", settingOn("reopen_requires_approval"),
                "closure", closure, "request", request);
    }

    JSONObject adsV2Json(Account a) {
        tick(a);
        JSONArray plans = new JSONArray();
        if (!a.trialUsed) plans.put("trial");
        plans.put("paid");
        boolean approved = "approved".equals(a.approval);
        return obj("live", a.live == null ? null : obj("tier", a.live.tier, "image", a.live.image,
                        "days_left", Math.max(0, (a.live.expiresAt - now() + 86399) / 86400)),
                "pending", a.pending == null ? null : obj("tier", a.pending.tier, "days_left", null,
                        "price_charged", a.pending.priceCharged, "renewal", a.pending.renewal),
                "rejected_last", a.rejectedLast == null ? null : obj("tier", a.rejectedLast.tier,
                        "reject_reason", nullIfEmpty(a.rejectedLast.rejectReason)),
                "last_expired", a.lastExpired == null ? null : obj("tier", a.lastExpired.tier),
                "plans", plans, "trial_days", settingInt("ads_trial_days"), "paid_days", settingInt("ads_paid_days"),
                "monthly_price", settings.optLong("ads_monthly_price", 0),
                "free_features", new JSONArray(List.of("صورة واحدة بالصفحة الرئيسية", "مراجعة الإدارة قبل النشر")),
                "paid_features", new JSONArray(List.of("ظهور بالصفحة الرئيسية وصفحة الدخول", "تجديد شهري بنفس الصورة")),
                "trial_used", a.trialUsed,
                "renewable", (a.live != null || a.lastExpired != null) && a.pending == null,
                "can_publish", approved && a.pending == null && a.live == null);
    }

    JSONObject adJson(Ad ad) {
        Account owner = accountById(ad.accountId);
        boolean card = "restaurant_card".equals(ad.kind);
        JSONObject o = obj("id", ad.id, "kind", ad.kind, "title", ad.title, "body", nullIfEmpty(ad.body),
                "color", ad.color, "image_only", ad.imageOnly, "badge", "paid".equals(ad.tier) ? "مميّز" : null,
                "meta", null, "brand_bg", null, "brand_accent", null, "logo", null, "image", nullIfEmpty(ad.image));
        if (card && owner != null) put(o, "restaurant", obj("name", owner.name, "address", owner.address));
        return o;
    }

    /** The block every role gets (api_spec §5.2). */
    JSONObject commonState(Account a) {
        boolean referralOn = settingOn("referral_enabled");
        int referred = 0, referredRestaurants = 0;
        for (Account b : accounts.values())
            if (b.referrerId != null && b.referrerId == a.id) { referred++; if (b.restaurant()) referredRestaurants++; }
        boolean needName = a.name.trim().length() < 2;
        boolean needStore = a.restaurant() && a.address.trim().isEmpty();
        JSONObject s = obj("role", a.role, "server_time", now(), "name", a.name,
                "phone_last4", a.phone.substring(a.phone.length() - 4), "identity_verified", a.identityVerified,
                "profile_needed", obj("name", needName, "store", needStore,
                        "message", needName || needStore ? "أكمل بياناتك من صفحة الملف" : ""),
                "wallet", obj("enabled", a.walletEnabled, "tag", "محفظة كاش باك", "balance", a.balance,
                        "held", held(a), "short_code", a.shortCode),
                "pay_delivery", payDeliveryJson(a),
                "referral", obj("enabled", referralOn, "code", a.referralCode, "referred_count", referred,
                        "bound", a.referrerId != null, "bind_open", referralOn && a.referrerId == null),
                "referred", obj("restaurants", referredRestaurants));
        if (a.restaurant()) put(s, "closure", closureJson(a));
        return s;
    }

    /** The restaurant state (api_spec §5.3); for other roles the common state. */
    JSONObject state(Account a) {
        tick(a);
        JSONObject s = commonState(a);
        if (!a.restaurant()) return put(s, "poll_after", settingInt("state_poll_after"));
        Order active = null, lastClosed = null;
        List<Order> mine = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.restaurantId != a.id) continue;
            if (o.open() && "boxit".equals(o.source)) active = o;
            if (!o.open() && (lastClosed == null || o.closedAt >= lastClosed.closedAt)) lastClosed = o;
            if (o.open() || now() - o.closedAt < 12 * 3600) mine.add(0, o);
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < mine.size() && i < 20; i++) list.put(orderJson(mine.get(i)));
        long earned = 0;
        for (Order o : orders.values()) if (o.restaurantId == a.id) earned += o.restaurantEarning;
        put(s, "poll_after", settingInt("poll_after"));
        put(s, "restaurant", obj("setup_required", a.setupRequired, "approval", a.approval,
                "approval_note", a.approvalNote, "name", a.name, "address", a.address));
        put(s, "active_order", active == null ? null : orderJson(active));
        put(s, "orders", list);
        if (lastClosed != null) put(s, "last_closed", obj("id", lastClosed.id, "status", lastClosed.status));
        put(s, "location_request", a.locationRequest == null ? null : obj("note", nullIfEmpty(a.locationRequest)));
        put(s, "location_proposal_pending", a.proposalPending);
        put(s, "config", obj("stage_mode", setting("stage_mode"), "prep_entered_by", setting("prep_entered_by"),
                "prep_minutes_max", settingInt("prep_minutes_max"), "order_fare_min", settingInt("order_fare_min"),
                "order_fare_max", settingInt("order_fare_max"), "store_location_mode", setting("store_location_mode")));
        put(s, "earnings", obj("total", earned));
        put(s, "ads", obj("enabled", settingOn("ads_enabled"), "can_publish", "approved".equals(a.approval),
                "paid", settingOn("ads_paid"), "price", settings.optLong("ads_price", 0), "duration_days", 7,
                "max_per_placement", settingInt("ads_max_per_placement"), "charity_pct", settings.optDouble("charity_pct", 0)));
        if (settingOn("ads_v2")) put(s, "ads_v2", adsV2Json(a));
        put(s, "menu", obj("enabled", a.menuEnabled));
        return s;
    }

    // ---------------------------------------------------------------- history

    static ZonedDateTime weekStart(long epoch) {
        LocalDate d = Instant.ofEpochSecond(epoch).atZone(ZONE).toLocalDate();
        int back = (d.getDayOfWeek().getValue() + 1) % 7;   // weeks start on Saturday
        return d.minusDays(back).atStartOfDay(ZONE);
    }

    /** One page of GET /history (api_spec §4.16): week 0 is the current week. */
    JSONObject history(Account a, int week) {
        long start = weekStart(now()).minusWeeks(week).toEpochSecond();
        long end = weekStart(now()).minusWeeks(week - 1).toEpochSecond();
        long[] days = new long[7];
        long count = 0, delivered = 0, cancelled = 0, earning = 0, total = 0;
        boolean older = false;
        List<JSONObject> entries = new ArrayList<>();
        for (Order o : orders.values()) {
            boolean mine = a.restaurant() ? o.restaurantId == a.id : o.delegateId != null && o.delegateId == a.id;
            if (!mine) continue;
            long earn = a.restaurant() ? o.restaurantEarning : o.delegateEarning;
            total += earn;
            if (o.createdAt < start) { older = true; continue; }
            if (o.createdAt >= end) continue;
            count++;
            if ("delivered".equals(o.status)) delivered++;
            if ("cancelled".equals(o.status) || "expired".equals(o.status)) cancelled++;
            earning += earn;
            days[(int) Math.min(6, (o.createdAt - start) / 86400)] += earn;
            entries.add(obj("type", "order", "id", o.id, "status", o.status, "request_no", o.requestNo,
                    "earning", earn, "created_at", o.createdAt));
        }
        for (JSONObject p : a.payouts) {
            long at = p.optLong("created_at");
            if (at < start) { older = true; continue; }
            if (at < end) entries.add(p);
        }
        entries.sort((x, y) -> Long.compare(y.optLong("created_at"), x.optLong("created_at")));   // newest first
        JSONArray dayList = new JSONArray();
        for (int i = 0; i < 7; i++)
            dayList.put(obj("date", Instant.ofEpochSecond(start).atZone(ZONE).toLocalDate().plusDays(i).toString(), "earning", days[i]));
        LocalDate from = Instant.ofEpochSecond(start).atZone(ZONE).toLocalDate();
        String label = week == 0 ? "هذا الأسبوع" : week == 1 ? "الأسبوع الماضي"
                : "أسبوع " + from.getDayOfMonth() + "/" + from.getMonthValue() + " – "
                  + from.plusDays(6).getDayOfMonth() + "/" + from.plusDays(6).getMonthValue();
        return obj("week", obj("index", week, "label", label, "from", start, "to", end),
                "totals", obj("orders", count, "delivered", delivered, "cancelled", cancelled, "earning", earning),
                "days", dayList, "entries", new JSONArray(entries), "has_older", older, "earnings", obj("total", total));
    }
}
