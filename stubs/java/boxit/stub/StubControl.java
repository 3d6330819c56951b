// Stand-in for the app's backend (used by the tests and the start command): the control side.
// Acts as the other parties a job waits on (admin, captains, customers, the WhatsApp user).
// Each action is reachable as POST /_stub/<name> with a JSON body and as a BackendStub method.
package boxit.stub;

import static boxit.stub.StubModel.obj;
import static boxit.stub.StubModel.put;

import boxit.stub.StubApi.Fail;
import boxit.stub.StubModel.Account;
import boxit.stub.StubModel.Ad;
import boxit.stub.StubModel.CbOrder;
import boxit.stub.StubModel.Challenge;
import boxit.stub.StubModel.Order;
import boxit.stub.StubModel.Session;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubControl {
    /** Accounts that exist from the start (unless started without seeding). */
    static final String RESTAURANT = "+963911000001", DELEGATE = "+963922000002", CUSTOMER = "+963933000003";

    private final StubModel m;
    private final StubApi api;

    StubControl(StubModel model, StubApi api) {
        m = model;
        this.api = api;
    }

    /** Runs one control action; the body holds its arguments. */
    JSONObject run(String name, JSONObject b) {
        return switch (name) {
            case "seed-account" -> seedAccount(b);
            case "session" -> obj("token", session(account(b), b.optString("device", "stub-device")));
            case "end-sessions" -> { Account a = account(b); m.sessions.values().removeIf(x -> x.accountId() == a.id); yield ok(a); }
            case "approve-restaurant" -> approveRestaurant(account(b), b.optBoolean("set_location", true));
            case "reject-restaurant" -> { Account a = account(b); a.approval = "rejected"; a.approvalNote = b.optString("note", ""); yield ok(a); }
            case "approve-location" -> approveLocation(account(b));
            case "request-location" -> { Account a = account(b); a.locationRequest = b.optString("note", ""); yield ok(a); }
            case "assign-order" -> assignOrder(b);
            case "order-stage" -> orderStage(b);
            case "deliver-order" -> deliverOrder(b);
            case "expire-order" -> expireOrder(b);
            case "add-cb-order" -> addCbOrder(b);
            case "inbound-whatsapp" -> inboundWhatsapp(b);
            case "decide-close-request" -> decideCloseRequest(b);
            case "decide-ad" -> decideAd(b);
            case "credit-wallet" -> { Account a = account(b); m.ledger(a, b.optLong("amount"), b.optString("label", "شحن رصيد"), null, b.optString("note", "")); yield ok(a); }
            case "add-payout" -> addPayout(b);
            case "advance-clock" -> { m.clockOffset += b.optLong("seconds"); yield obj("ok", true, "server_time", m.now()); }
            case "settings" -> settings(b);
            case "state" -> m.state(account(b));
            default -> throw new Fail(404, "not_found", "no control action " + name);
        };
    }

    Account account(JSONObject b) {
        Account a = m.accounts.get(b.optString("phone", ""));
        if (a == null) throw new Fail(404, "account_not_found", "no account " + b.optString("phone"));
        return a;
    }

    JSONObject ok(Account a) { return obj("ok", true, "state", m.state(a)); }

    String session(Account a, String device) {
        String token = api.token(32);
        m.sessions.put(token, new Session(token, a.id, device, m.now()));
        return token;
    }

    /** Creates or updates an account; keys not given keep their values (or defaults). */
    JSONObject seedAccount(JSONObject b) {
        String phone = b.optString("phone", "");
        if (!phone.matches("\\+[1-9][0-9]{7,14}")) throw new Fail(400, "invalid_phone", "phone must be +E.164");
        Account a = m.accounts.get(phone);
        if (a == null) {
            a = m.newAccount(phone, StubApi.normalizeRole(b.optString("role", "restaurant")), "");
            a.name = a.restaurant() ? "مطعم تجريبي" : "مستخدم تجريبي";
            if (a.restaurant()) { a.address = "دمشق"; a.storeLocation = obj("lat", 33.5138, "lng", 36.2765); }
        }
        if (b.has("role")) a.role = StubApi.normalizeRole(b.optString("role"));
        a.name = b.optString("name", a.name);
        a.address = b.optString("address", a.address);
        a.approval = b.optString("approval", a.approval);
        a.approvalNote = b.optString("approval_note", a.approvalNote);
        a.setupRequired = b.optBoolean("setup_required", a.setupRequired);
        a.walletEnabled = b.optBoolean("wallet_enabled", a.walletEnabled);
        a.nameLocked = b.optBoolean("name_locked", a.nameLocked);
        a.cbEnabled = b.optBoolean("cb_enabled", a.cbEnabled);
        a.menuEnabled = b.optBoolean("menu_enabled", a.menuEnabled);
        a.payDeliveryOn = b.optBoolean("pay_delivery", a.payDeliveryOn);
        if (b.has("balance") && b.optLong("balance") != a.balance)
            m.ledger(a, b.optLong("balance") - a.balance, "شحن رصيد", null, null);
        return obj("ok", true, "phone", a.phone, "pay_token", a.payToken, "pay_address", a.payAddress,
                "short_code", a.shortCode, "referral_code", a.referralCode, "state", m.state(a));
    }

    void seedDefaults() {
        if (m.accounts.containsKey(RESTAURANT)) return;
        seedAccount(obj("phone", RESTAURANT, "role", "restaurant", "name", "مطعم الشام", "address", "دمشق - المزة", "balance", 50000));
        seedAccount(obj("phone", DELEGATE, "role", "delegate", "name", "كابتن سامر", "balance", 10000));
        seedAccount(obj("phone", CUSTOMER, "role", "customer", "name", "أحمد", "balance", 20000));
        Account r = m.accounts.get(RESTAURANT);
        Ad text = api.newAd(r, "free", 0);
        text.placement = "entry";
        text.kind = "text";
        text.title = "توصيل مجاني هالأسبوع";
        text.body = "اطلب من مطعم الشام والتوصيل علينا";
        text.color = "green";
        Ad card = api.newAd(r, "free", 0);
        card.placement = "home";
        card.kind = "restaurant_card";
        card.title = "مطعم الشام";
        card.body = "أطيب شاورما بالمزة";
        card.image = m.hex(24) + ".png";
        for (Ad ad : new Ad[] {text, card}) { ad.status = "live"; ad.startsAt = m.now(); ad.expiresAt = m.now() + 365 * 86400L; }
    }

    JSONObject approveRestaurant(Account a, boolean setLocation) {
        a.approval = "approved";
        a.approvalNote = "";
        if (setLocation) {
            a.storeLocation = a.proposal != null ? a.proposal : obj("lat", 33.5138, "lng", 36.2765);
            a.setupRequired = false;
            a.proposalPending = false;
        }
        return ok(a);
    }

    JSONObject approveLocation(Account a) {
        if (a.proposal == null) throw new Fail(409, "no_proposal", "no proposed location");
        a.storeLocation = a.proposal;
        a.setupRequired = false;
        a.proposalPending = false;
        a.locationRequest = null;
        return ok(a);
    }

    /** The order named by "id", or else the open courier order of the restaurant "phone". */
    Order order(JSONObject b) {
        Order o = m.orders.get(b.optString("id", ""));
        if (o == null && b.has("phone")) {
            Account a = account(b);
            for (Order x : m.orders.values()) if (x.restaurantId == a.id && x.open()) o = x;
        }
        if (o == null) throw new Fail(404, "order_not_found", "no such order");
        return o;
    }

    JSONObject orderReply(Order o) {
        return obj("ok", true, "order", m.orderJson(o));
    }

    JSONObject assignOrder(JSONObject b) {
        Order o = order(b);
        if (!"pool".equals(o.status)) throw new Fail(409, "state_changed", "order is " + o.status);
        Account delegate = b.has("delegate_phone") ? m.accounts.get(b.optString("delegate_phone")) : null;
        if (b.has("delegate_phone") && (delegate == null || !"delegate".equals(delegate.role)))
            throw new Fail(404, "account_not_found", "no delegate " + b.optString("delegate_phone"));
        int eta = b.optInt("eta_min", 7);
        o.status = "assigned";
        o.stage = "on_way";
        o.delegateId = delegate == null ? null : delegate.id;
        o.captainName = b.optString("captain_name", delegate != null ? delegate.name : "كابتن سامر");
        o.captainEtaMin = eta;
        o.captainArriveBy = m.now() + eta * 60L;
        return orderReply(o);
    }

    JSONObject orderStage(JSONObject b) {
        Order o = order(b);
        if (!"assigned".equals(o.status)) throw new Fail(409, "state_changed", "order is " + o.status);
        String stage = b.optString("stage", "");
        switch (stage) {
            case "on_way" -> { }
            case "arrived" -> o.captainEtaMin = 0;
            case "picked_up" -> {
                o.captainEtaMin = 0;
                o.deliveryEtaMin = b.optInt("delivery_eta_min", 20);
                if (!o.selvalorStage.isEmpty()) o.selvalorStage = "delivering";
            }
            default -> throw new Fail(400, "invalid_stage", "stage must be on_way, arrived or picked_up");
        }
        o.stage = stage;
        if (b.has("selvalor_stage")) o.selvalorStage = b.optString("selvalor_stage");
        return orderReply(o);
    }

    JSONObject deliverOrder(JSONObject b) {
        Order o = order(b);
        if ("delivered".equals(o.status)) return orderReply(o);
        if (!o.open()) throw new Fail(409, "state_changed", "order is " + o.status);
        if ("pool".equals(o.status)) assignOrder(obj("id", o.id));
        Account r = m.accountById(o.restaurantId);
        o.status = "delivered";
        o.stage = "delivered";
        if (!o.selvalorStage.isEmpty()) o.selvalorStage = "delivered";
        o.closedAt = m.now();
        o.captainEtaMin = 0;
        o.deliveryEtaMin = 0;
        if (o.hold > 0) m.ledger(r, -o.hold, "توصيل مدفوع من الرصيد", o.captainName, "طلب " + o.requestNo);
        o.hold = 0;
        o.restaurantEarning = m.settingInt("restaurant_earning");
        if (o.restaurantEarning > 0) m.ledger(r, o.restaurantEarning, "ربح طلب", null, "طلب " + o.requestNo);
        Account d = o.delegateId == null ? null : m.accountById(o.delegateId);
        if (d != null) {
            o.delegateEarning = m.settingInt("delegate_earning");
            m.ledger(d, o.delegateEarning, "ربح توصيل", r.name, "طلب " + o.requestNo);
        }
        return orderReply(o);
    }

    JSONObject expireOrder(JSONObject b) {
        Order o = order(b);
        if (!"pool".equals(o.status)) throw new Fail(409, "state_changed", "order is " + o.status);
        o.status = "expired";
        o.stage = "expired";
        if (!o.selvalorStage.isEmpty()) o.selvalorStage = "undelivered";
        o.closedAt = m.now();
        o.hold = 0;
        return orderReply(o);
    }

    /** A customer's cash-back order for restaurant "phone" (prices in minor units). */
    JSONObject addCbOrder(JSONObject b) {
        Account a = account(b);
        if (!a.restaurant()) throw new Fail(409, "role_forbidden", "not a restaurant");
        CbOrder c = new CbOrder();
        c.id = m.hex(32);
        c.restaurantId = a.id;
        c.requestNo = m.nextRequestNo++;
        JSONArray items = b.optJSONArray("items");
        if (items == null) items = new JSONArray().put(obj("qty", 2, "name", "شاي", "price_minor", 50000));
        long total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            int qty = Math.max(1, it.optInt("qty", 1));
            long line = it.has("line_minor") ? it.optLong("line_minor") : qty * it.optLong("price_minor", 0);
            total += line;
            c.items.put(obj("qty", qty, "name", it.optString("name", ""), "line_minor", line));
        }
        c.goodsTotal = b.optLong("goods_total", total);
        c.payment = "wallet".equals(b.optString("payment")) ? "wallet" : "cash";
        c.alias = b.optString("alias", "زبون");
        c.note = b.optString("note", "");
        c.discount = Math.max(0, b.optLong("discount", 0));
        c.deliveryFree = b.optBoolean("delivery_free", false);
        c.deliveryFare = b.optLong("delivery_fare", 5000);
        c.createdAt = m.now();
        c.deadlineAt = c.createdAt + b.optLong("deadline_sec", m.settingInt("cb_deadline_sec"));
        m.cbOrders.put(c.id, c);
        return obj("ok", true, "id", c.id, "order", m.cbOrderJson(c));
    }

    /** The user's WhatsApp message reaches the bot: from the challenge's phone it verifies it. */
    JSONObject inboundWhatsapp(JSONObject b) {
        String id = b.optString("challenge_id", "");
        Matcher hex = Pattern.compile("[0-9a-f]{32}").matcher(b.optString("text", ""));
        if (id.isEmpty() && hex.find()) id = hex.group();
        Challenge c = m.challenges.get(id);
        if (c == null || c.used || c.superseded || m.now() >= c.expiresAt)
            throw new Fail(409, "challenge_invalid", "no live challenge " + id);
        String from = b.optString("from_phone", c.phone).trim();
        if (!from.startsWith("+")) from = "+" + from;
        c.inboundState = from.equals(c.phone) ? "verified" : "mismatch";
        return obj("ok", true, "state", c.inboundState);
    }

    JSONObject decideCloseRequest(JSONObject b) {
        Account a = account(b);
        if (a.lastRequest == null || !"pending".equals(a.lastRequest.status))
            throw new Fail(409, "no_pending_request", "no pending close/reopen request");
        api.decideClose(a, b.optBoolean("approve", true), b.optString("note", null), false);
        return ok(a);
    }

    /** Admin review of an ad: "ad_id", or the pending ad of restaurant "phone". */
    JSONObject decideAd(JSONObject b) {
        Ad ad = null;
        for (Ad x : m.ads) if (x.id == b.optLong("ad_id", -1)) ad = x;
        if (ad == null && b.has("phone")) {
            Account a = account(b);
            if (a.pending != null) ad = a.pending;
            else for (Ad x : m.ads) if (x.accountId == a.id && "pending".equals(x.status)) ad = x;
        }
        if (ad == null || !"pending".equals(ad.status)) throw new Fail(404, "ad_not_found", "no pending ad");
        Account a = m.accountById(ad.accountId);
        boolean v2 = ad == a.pending;
        long now = m.now();
        if (v2) a.pending = null;
        if (b.optBoolean("approve", true)) {
            int days = v2 ? ("paid".equals(ad.tier) ? m.settingInt("ads_paid_days") : m.settingInt("ads_trial_days")) : 7;
            if (v2 && ad.renewal && a.live != null) {
                a.live.expiresAt += days * 86400L;
                ad.status = "merged";
            } else {
                ad.status = "live";
                ad.startsAt = now;
                ad.expiresAt = now + days * 86400L;
                if (v2) { a.live = ad; a.rejectedLast = null; a.lastExpired = null; }
            }
        } else {
            ad.status = "rejected";
            ad.rejectReason = b.optString("reason", "");
            if (ad.priceCharged > 0) m.ledger(a, ad.priceCharged, "استرداد إعلان", null, null);
            if (v2) a.rejectedLast = ad;
        }
        return ok(a);
    }

    JSONObject addPayout(JSONObject b) {
        Account a = account(b);
        a.payouts.add(obj("type", "payout", "amount", b.optLong("amount"), "orders_count", b.optInt("orders_count", 0),
                "created_at", m.now()));
        return ok(a);
    }

    JSONObject settings(JSONObject b) {
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            put(m.settings, k, b.opt(k));
        }
        return obj("ok", true, "settings", m.settings);
    }
}
