/*
 * Groups several request steps into one Runnable selected by kind. Kind 0 performs the blocking
 * cb-orders poll and posts a kind 3 job with the result to self.handler. Kind 3 applies that
 * result and always reports to the AlertHandler. Kinds 1 and 2 apply wallet and closure replies to
 * BoxitApp. Kinds 1 to 3 first compare requestId with app.generation, so replies to superseded
 * requests change no state.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import app.api.ApiException;
import app.api.BoxitApi;
import app.util.AppUtils;
import app.util.DispatchState;
import app.util.PayLinks;

import java.util.ArrayList;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundJob implements Runnable {
    public final BoxitApp app;
    public final int kind; // 0: load cb orders, 1: wallet replies, 2: closure reply, 3: cb orders result
    /**
     * Snapshot of app.generation when the request started.
     */
    public final long requestId;
    /**
     * The meaning of data and extra depends on kind: token and AlertHandler for 0, ReopenHandler
     * and reply JSON for 1, reply JSON and a message Function for 2, DispatchState and
     * AlertHandler for 3.
     */
    public final Object data;
    public final Object extra;

    /**
     * Used by kind 0 to hand back its result, which may be null.
     */
    public BackgroundJob(BoxitApp app, long requestId, AlertHandler handler, DispatchState result) {
        kind = 3;
        this.app = app;
        this.requestId = requestId;
        extra = handler;
        data = result;
    }

    /**
     * Generic constructor for the given kind; data and extra must match the casts run applies for
     * that kind.
     */
    public BackgroundJob(BoxitApp app, long requestId, Object data, Object extra, int kind) {
        this.kind = kind;
        this.app = app;
        this.requestId = requestId;
        this.data = data;
        this.extra = extra;
    }

    /**
     * Kind 0 constructor; the token is passed as the fourth argument of deviceApi.request.
     */
    public BackgroundJob(BoxitApp app, String token, long requestId, AlertHandler handler) {
        kind = 0;
        this.app = app;
        data = token;
        this.requestId = requestId;
        extra = handler;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BoxitApp self = app;
                DispatchState result = null;
                try {
                    result = BoxitApi.parsePoll(self.deviceApi.request("GET", "/restaurant/cb-orders", null, (String) data, null));
                } catch (Exception e) {
                    // Only an ApiException carries a status, so any other exception takes the
                    // fallback path.
                    ApiException apiException = (e instanceof ApiException) ? (ApiException) e : null;
                    // 401/403 leave the result null
                    if (apiException == null || (apiException.status != 401 && apiException.status != 403)) {
                        // Otherwise a placeholder marked pendingReply and waiting is returned. Its
                        // phase is Math.max(5, retryAfter) on 429, so retryAfter 2 gives 5, and 30
                        // for every other failure.
                        result = new DispatchState();
                        result.pendingReply = true;
                        result.waiting = true;
                        result.phase = apiException != null && apiException.status == 429
                                ? Math.max(5, apiException.retryAfter) : 30;
                    }
                }
                // The result returns through self.handler as a kind 3 job with the same requestId.
                self.handler.post(new BackgroundJob(self, this.requestId, (AlertHandler) extra, result));
                break;
            }
            case 1: {
                ReopenHandler handler = (ReopenHandler) data;
                JSONObject reply = (JSONObject) extra;
                BoxitApp self = app;
                long currentRequestId = requestId;
                if (currentRequestId == self.generation) {
                    self.busy = false;
                    // handler.kind picks the reply type: 0 is the receive code, 3 is balance and
                    // history, and anything else is a transfer recipient.
                    switch (handler.kind) {
                        case 0: {
                            BoxitApp self2 = handler.app;

                            String qrUrl = reply.optString("qr_url", "");
                            String token = PayLinks.extractToken(qrUrl);
                            final JSONObject response = reply;
                            final String helperLink = response.optString("address", "");
                            final String helperUrl = response.optString("address_url", "");
                            // A short code in address replaces the qr_url token only when it
                            // matches shortCodePattern and address_url also yields a token;
                            // address_url then becomes the QR content.
                            if (helperLink != null
                                    && PayLinks.shortCodePattern.matcher(helperLink).matches()
                                    && PayLinks.extractToken(helperUrl) != null) {
                                token = helperLink;
                                qrUrl = helperUrl;
                            }
                            // Without a token, bitWriter and receiveToken keep their earlier values.
                            if (token == null) {
                                self2.message = "تعذر قراءة رد الخادم — أعد المحاولة";
                                self2.isError = true;
                            } else {
                                try {
                                    self2.bitWriter = AppUtils.encodeQrCode(qrUrl);
                                } catch (IllegalArgumentException ex) {
                                    self2.message = "الرمز أطول من المتوقع — أعد المحاولة";
                                    self2.isError = true;
                                    // This break leaves the inner switch, so receiveToken stays
                                    // unchanged and notifyListeners still runs.
                                    break;
                                }
                                self2.receiveToken = token;
                                String status = "هاد رمزك الدائم — خلّي المرسل يصوّره، أو انسخه وابعتله ياه";
                                self2.message = status;
                                self2.isError = false;
                            }
                            break;
                        }
                        case 3: {
                            BoxitApp self2 = handler.app;
                            ArrayList entries = self2.walletStatement;
                            JSONObject response = reply;
                            long balance = response.optLong("balance", 0L);
                            // Negative balances are shown as 0.
                            long maxOrZero = Math.max(0L, balance);
                            self2.walletBalance = maxOrZero;
                            JSONObject limits = response.optJSONObject("limits");
                            if (limits != null) {
                                // minAmount is at least 1 and maxAmount at least minAmount;
                                // min 0 and max 0 become 1 and 1. Missing keys keep the current
                                // values.
                                long min = Math.max(1L, limits.optLong("min", self2.minAmount));
                                self2.minAmount = min;
                                self2.maxAmount = Math.max(min, limits.optLong("max", self2.maxAmount));
                            }
                            // The list is rebuilt from scratch, capped at 50 entries, and null
                            // items are skipped.
                            entries.clear();
                            JSONArray list = response.optJSONArray("entries");
                            if (list != null) {
                                for (int i = 0; i < list.length() && i < 50; i++) {
                                    JSONObject item = list.optJSONObject(i);
                                    if (item != null) {
                                        long amount = item.optLong("amount", 0L);
                                        String counterparty = item.isNull("counterparty_name") ? "" : item.optString("counterparty_name", "");
                                        String note = item.isNull("note") ? "" : item.optString("note", "");
                                        // Label plus optional counterparty and note, joined by " ·
                                        // ", then a new line with the amount and the balance
                                        // after; only positive amounts get a "+" prefix.
                                        entries.add(item.optString("label", "") + (counterparty.isEmpty() ? "" : " · " + counterparty) + (note.isEmpty() ? "" : " · " + note) + "\n" + (amount > 0 ? "+" : "") + AppUtils.formatThousands(amount) + " — الرصيد بعده " + AppUtils.formatThousands(item.optLong("balance_after", 0L)));
                                    }
                                }
                            }
                            // A non-error status that starts with the same prefix as
                            // StateUpdater's in-progress message is cleared once the data arrives.
                            if (!self2.isError && self2.message.startsWith("جارٍ")) {
                                self2.message = "";
                            }
                            break;
                        }
                        default: {
                            BoxitApp self2 = handler.app;

                            final String linkToken = reply.optString("token", "");
                            JSONObject receiver = reply.optJSONObject("recipient");
                            // Needs a token accepted by PayLinks.isToken and a recipient object;
                            // otherwise an error is shown and the transfer fields keep their
                            // values.
                            if (!PayLinks.isToken(linkToken) || receiver == null) {
                                self2.message = "تعذر قراءة رد الخادم — أعد المحاولة";
                                self2.isError = true;
                            } else {
                                self2.walletToken = linkToken;
                                // Any via value other than code becomes qr.
                                self2.walletVia = reply.optString("via", "qr").equals("code") ? "code" : "qr";
                                self2.recipientName = receiver.optString("name", "");
                                self2.recipientLabel = receiver.optString("role_label", "");
                                self2.message = "المستلم: " + self2.recipientName + (self2.recipientLabel.isEmpty() ? "" : " (" + self2.recipientLabel + ")") + " — اكتب المبلغ ثم أكّد";
                                self2.isError = false;
                            }
                            break;
                        }
                    }
                    // notifyListeners runs after every wallet branch, including error paths.
                    self.notifyListeners();
                }
                break;
            }
            case 2: {
                JSONObject reply = (JSONObject) data;
                Function messageFor = (Function) extra;
                BoxitApp self3 = app;
                long currentRequestId = requestId;
                if (currentRequestId == self3.generation) {
                    self3.actionInFlight = false;
                    // Closure state changes only when the reply holds a closure object. The
                    // closure_seen pref records formatOrderKey of the request id, which defaults
                    // to 0, and its status.
                    JSONObject closureReply = reply.optJSONObject("closure");
                    if (closureReply != null) {
                        self3.closureData = closureReply;
                        JSONObject item = closureReply.optJSONObject("request");
                        if (item != null) {
                            self3.api.setPref("closure_seen",
                                    AppUtils.formatOrderKey(item.optLong("id", 0), item.optString("status", "")));
                        }
                    }
                    // The status text comes from the caller's Function applied to the whole reply.
                    self3.message = (String) messageFor.apply(reply);
                    self3.isError = false;
                    self3.notifyListeners();
                    self3.refreshState();
                }
                break;
            }
            default: {
                DispatchState reply = (DispatchState) data;
                AlertHandler handler = (AlertHandler) extra;
                BoxitApp self4 = app;
                long currentRequestId = requestId;
                if (currentRequestId == self4.generation) {
                    // Kind 0 leaves the result null on 401 or 403, which clears the orders and the
                    // waiting flag.
                    if (reply == null) {
                        self4.alertActive = false;
                        self4.pendingRequests = new ArrayList();
                        self4.notifyListeners();
                    } else if (!reply.pendingReply) {
                        long now = reply.eventTime;
                        if (now > 0) {
                            // The offset is server seconds minus local seconds; server 1005 and
                            // local 1000 give 5, which CountdownTicker adds back to local time.
                            self4.serverTimeOffset = now - (System.currentTimeMillis() / 1000);
                        }
                        self4.alertActive = reply.waiting;
                        self4.pendingRequests = (ArrayList) reply.store;
                        self4.notifyListeners();
                    }
                    // The handler is always called: with the result when the request is current,
                    // and with null below when it is stale.
                    handler.onAlertResult(reply);
                    break;
                }
                handler.onAlertResult(null);
                break;
            }
        }
    }

}
