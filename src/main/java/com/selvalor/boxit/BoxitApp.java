/*
 * Holds the app's shared state as the Application object: session, phone sign-in and OTP flow,
 * restaurant courier dispatch, wallet transfers, referral data and device location. Public methods
 * validate input, set the message and isError pair, call notifyListeners, and hand network work to
 * the single-thread executor as task objects. Each task gets a snapshot of sessionToken and
 * generation, so a result that arrives after a sign-out or reset can be told apart. Repeating work
 * (refresh, OTP status check, update check) runs on the main-looper handler only while a listener
 * is attached. onCreate restores the encrypted session token, role, routing and unfinished
 * onboarding from prefs, and currentScreen and widgetStatus derive what to show from these fields.
 */
package com.selvalor.boxit;

import app.api.ApiClient;
import app.api.ApiException;
import app.api.BoxitApi;
import app.callbacks.ActionReceiver;
import app.callbacks.ApiRequestTask;
import app.callbacks.AppActionTask;
import app.callbacks.ReceiverRegistry;
import app.callbacks.BackgroundTask;
import app.callbacks.WidgetRefreshCallback;
import app.callbacks.ChallengeRequest;
import app.callbacks.CloseRequestTask;
import app.callbacks.ErrorHandlerTask;
import app.callbacks.ReferralTask;
import app.callbacks.JsonSource;
import app.callbacks.JsonTask;
import app.callbacks.NetworkTask;
import app.callbacks.OnboardingFinisher;
import app.callbacks.OrderDecisionRequest;
import app.callbacks.ChannelHelper;
import app.callbacks.ReopenHandler;
import app.callbacks.ServerCallTask;
import app.callbacks.SignupRequest;
import app.callbacks.SignupTask;
import app.callbacks.StatusMessageMapper;
import app.callbacks.VoidCallback;
import app.callbacks.WalletLoader;
import app.callbacks.WalletResolver;
import app.util.ActiveOrder;
import app.util.AppUtils;
import app.util.BitWriter;
import app.util.UpdateInfo;
import app.util.ComposeState;
import app.util.CountdownTimer;
import app.util.DispatchConfig;
import app.util.DispatchState;
import app.util.OrdinalUtils;
import app.util.PayLinks;
import app.util.RoutingConfig;
import app.util.SessionSaver;
import app.util.StatusEvent;
import app.util.TimedLocation;
import app.util.ToggleState;
import app.util.UrlRules;
import app.util.WidgetStatus;

import android.app.Application;
import android.app.Service;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is public, and the constructor gives string fields empty defaults instead of null.
 * Most checks in this class therefore test isEmpty, and a null string would throw there.
 */
public final class BoxitApp extends Application {

    /**
     * Paired with message. True marks message as an error, false as progress or success text.
     * Every user-facing path sets both before calling notifyListeners.
     */
    public boolean isError;
    public boolean updateReady;
    public long lastCheckTime;
    public boolean phoneLoginStep;
    public int attemptCount;
    public boolean needsLocation;
    public long lastRetryTime;
    public boolean locationRequested;
    public boolean locationPrompted;
    public int unreadCount;
    public boolean locationStale;
    public int alertCount;
    public WidgetRefreshCallback backgroundWatch;
    public boolean alertActive;
    public boolean decisionInFlight;
    public long lastAlertTime;
    public int retryCount;
    public boolean walletEnabled;
    public boolean busy;
    public boolean needsName;
    public boolean needsStore;
    public boolean needsAttention;
    public boolean needsProfile;
    public boolean skipStoreLocation;
    /**
     * Most recent location fix. AppUtils.classifyLocation grades it against routing, and only a
     * result of 1 counts as usable for sending: sendLocation requires it and onLocationResult
     * clears isError only for it.
     */
    public TimedLocation lastLocation;
    public boolean walletOn;
    public boolean locating;
    public boolean walletEnough;
    public boolean locationGranted;
    public boolean walletPromptShown;
    public long holdAmount;
    public boolean referralEnabled;
    /**
     * Main pref store. It holds role, state, onboarding, order_fare, closure_seen, login_step and
     * the update keys read in this class.
     */
    public BoxitApi api;
    public SessionSaver sessionSaver;
    /**
     * Second BoxitApi built over api in onCreate. It holds the pending dispatch intent and the
     * five-part wallet_intent record that saveWalletIntent writes and startTransfer reads.
     */
    public BoxitApi intentStore;
    public boolean referralProgram;
    public BitWriter bitWriter;
    /**
     * Stays null when onCreate cannot store the device id. Nearly every network entry point
     * returns early while it is null, so the app then works offline only.
     */
    public BoxitApi deviceApi;
    public boolean referralBound;
    /**
     * Null means signed out, and hasSession checks nothing else. onCreate only restores a value
     * that decrypts to a 43-character token.
     */
    public String sessionToken;
    public boolean referralBindOpen;
    /**
     * Request epoch. clearSession and resetOnboarding increment it. Tasks receive a snapshot, and
     * onVerifyFailed drops any callback whose snapshot no longer matches.
     */
    public long generation;
    public DispatchState dispatch;
    public ComposeState compose;
    public boolean resetFlag;
    public boolean profileLoaded;
    public JSONObject closureData;
    public boolean adSubmitting;
    public boolean actionInFlight;
    public long lastSyncTime;
    public long adsLoadedAt;
    /**
     * Deadline on the elapsedRealtime clock. isBlocked compares against it, so changing the wall
     * clock does not shorten it.
     */
    public long blockedUntil;
    public JSONObject walletData;
    public boolean hasPendingWallet;
    public boolean requestPending;
    public boolean playAlert;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued network tasks run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Its enabled flag is true while at least one listener is attached. It gates refreshState,
     * schedulePoll, syncDispatch (unless backgroundWatch is set) and the network part of
     * scheduleOtpCheck.
     */
    public final ToggleState toggle;
    /**
     * Raw list of VoidCallback instances. notifyListeners casts every element to VoidCallback, so
     * nothing else may be added.
     */
    public final ArrayList listeners;
    /**
     * Rate-limit countdown. endTime is on the elapsedRealtime clock, altEndTime on the wall clock
     * and switchTime records the boot-relative start. saveOnboarding persists all three so the
     * limit survives a restart.
     */
    public final CountdownTimer countdown;
    public String enteredName;
    public String phone;
    public String challenge;
    public String message;
    public String label;
    public String stamp;
    public String orderFare;
    public String signupToken;
    public String roleHint;
    public String signupCode;
    public String signupName;
    public int signupStep;
    public String role;
    public boolean knownUser;
    public String newRole;
    public String waText;
    public String waLink;
    public String waNumber;
    public String challengeStatus;
    public boolean waFallback;
    public boolean waSent;
    public long waSentAt;
    /**
     * The same instance is always posted and removed. removeCallbacks can then cancel a pending
     * OTP status check before it is scheduled again.
     */
    public final AppActionTask otpExpiry;
    public String lastPlace;
    public RoutingConfig routing;
    public String profileName;
    public String phoneLast4;
    public String embeddedReferral;
    public String referralCode;
    public String activeReferral;
    /** The share link built from activeReferral ("" when there is none); the top-bar share icon shows only with it. */
    public String shareLink;
    public ArrayList pendingItems;
    public ArrayList adList;
    public int adLimit;
    public ArrayList adItems;
    public double charityPct;
    /**
     * Reused poll task. addListener, refreshState and schedulePoll post this one instance, and
     * removeListener cancels it.
     */
    public final AppActionTask refreshTask;
    public UpdateInfo updateInfo;
    public String updateMessage;
    public final AppActionTask updateCheckTask;
    public ArrayList pendingRequests;
    public String composeMode;
    public String walletTag;
    /**
     * -1 means unknown, not zero. applyState and clearSession restore -1 whenever the server sends
     * no wallet object.
     */
    public long walletBalance;
    public long walletHeld;
    public String walletMode;
    public long lastWidgetRefresh;
    public long lastPollTime;
    public long walletAvailable;
    /**
     * -1 means no order selected. clearSession resets it together with the other wallet fields.
     */
    public long selectedOrderId;
    /**
     * Inclusive bounds handed to AppUtils.parseBoundedLong when the user enters a wallet amount.
     */
    public long minAmount;
    public long maxAmount;
    public final ArrayList walletStatement;
    public String receiveToken;
    public String walletToken;
    public String walletVia;
    public String recipientName;
    public String recipientLabel;
    public String closureMessage;
    /**
     * Drawer and ad flags from the state poll: menu.enabled, ads.paid, ads.price and ads.enabled
     * with publish rights.
     */
    public boolean menuEnabled;
    public boolean adEnabled;
    public boolean adsPaid;
    public long adPrice;
    /**
     * Ad status object (ads_v2 from the poll, or ads from a submit or renew reply). Null means no ad.
     */
    public JSONObject ads;
    /**
     * Server epoch seconds minus local epoch seconds, from the cb-orders reply. 0 means unknown.
     */
    public long serverTimeOffset;
    /**
     * Role and location notices from onVerifySuccess. The welcome dialog shows them once, then
     * empties this.
     */
    public String welcomeMessage;
    /**
     * Counters of applied dispatch events: an active order selected, and a cancel. The widget
     * compares them with the values it saw when it opened.
     */
    public int requestCount;
    public int cancelCount;
    /**
     * Consecutive state-poll failures. A good poll resets it, and the error shows from the third.
     */
    public int pollFailures;
    /**
     * configLoaded is set once /config has been applied, configFailed when the request failed.
     */
    public boolean configLoaded;
    public boolean configFailed;
    /**
     * In-flight flags of the profile save and the pay-delivery switch.
     */
    public boolean profileSaving;
    public boolean payDeliveryBusy;
    public boolean profileDismissed;
    public boolean nameEditable;
    /**
     * Deadlines and stamps on the elapsedRealtime clock for the store-location prompt and the
     * automatic login location. 0 means none.
     */
    public long nextPromptAt;
    public long promptAnsweredAt;
    public long lastAutoLocationAt;
    public boolean locationRetry;
    public boolean settingsAvailable;
    /**
     * Draft of the prep-minutes input, and the restaurant name from state.restaurant.name.
     */
    public String prepTime;
    public String restaurantName;
    /**
     * The address argument of signup, kept so the address input can be filled again.
     */
    public String signupAddress;
    public String loginToken;
    public String countdownText;
    public Object roleDetails;
    public boolean referralLinking;
    public boolean roleLocked;
    public boolean requestAlertsPaused;
    /**
     * Set while the APK download started from the update banner is running.
     */
    public boolean downloading;

    /**
     * Sets the defaults that clearSession later restores. routing starts from the admin default
     * until onCreate reads the saved entry.
     */
    public BoxitApp() {
        ToggleState ts = new ToggleState();
        ts.count = 20;
        toggle = ts;
        listeners = new ArrayList<>();
        countdown = new CountdownTimer();
        enteredName = "";
        phone = "";
        challenge = "";
        message = "";
        label = "";
        stamp = "";
        orderFare = "";
        signupToken = "";
        roleHint = "";
        signupCode = "";
        signupName = "";
        signupStep = 0;
        role = "";
        knownUser = true;
        newRole = "";
        waText = "";
        waLink = "";
        waNumber = "";
        challengeStatus = "";
        waFallback = false;
        waSent = false;
        waSentAt = 0L;
        // Each AppActionTask gets a different integer code. Keeping the instances as fields lets
        // the handler cancel them before posting them again.
        otpExpiry = new AppActionTask(this, 3);
        lastPlace = "";
        routing = RoutingConfig.createAdminDefault();
        profileName = "";
        phoneLast4 = "";
        embeddedReferral = "";
        referralCode = "";
        activeReferral = "";
        shareLink = "";
        pendingItems = new ArrayList<>();
        adList = new ArrayList<>();
        adLimit = 5;
        adItems = new ArrayList<>();
        charityPct = 0.0;
        refreshTask = new AppActionTask(this, 4);
        updateInfo = UpdateInfo.DEFAULT;
        updateMessage = "";
        updateCheckTask = new AppActionTask(this, 5);
        pendingRequests = new ArrayList<>();
        composeMode = "";
        walletTag = "";
        walletBalance = -1L;
        walletHeld = 0L;
        walletMode = "on";
        lastWidgetRefresh = 0L;
        lastPollTime = 0L;
        walletAvailable = -1L;
        selectedOrderId = -1L;
        minAmount = 1L;
        maxAmount = 5000000L;
        walletStatement = new ArrayList<>();
        receiveToken = "";
        walletToken = "";
        walletVia = "qr";
        recipientName = "";
        recipientLabel = "";
        closureMessage = "";
        welcomeMessage = "";
        nameEditable = true;
        settingsAvailable = true;
        prepTime = "";
        restaurantName = "";
        signupAddress = "";
        loginToken = "";
        countdownText = "";
    }

    /**
     * Writes the unfinished sign-in as JSON to the onboarding pref, using the same keys onCreate
     * reads back when there is no session. It returns false instead of throwing if building the
     * JSON or writing the pref fails.
     */
    public final boolean saveOnboarding() {
        CountdownTimer timer = countdown;
        try {
            JSONObject onboardingState = BoxitApi.jsonOf("name", enteredName, "phone", phone, "challenge", challenge, "referral", referralCode, "new_role", newRole);
            onboardingState.put("known", knownUser);
            onboardingState.put("wa_link", waLink);
            onboardingState.put("wa_text", waText);
            onboardingState.put("wa_number", waNumber);
            onboardingState.put("wa_fallback", waFallback);
            // The countdown is stored under elapsed, wall and boot. A 429 wait written by
            // onVerifyFailed is therefore still in force after the process restarts.
            onboardingState.put("elapsed", timer.endTime);
            onboardingState.put("wall", timer.altEndTime);
            onboardingState.put("boot", timer.switchTime);
            return api.setPref("onboarding", onboardingState.toString());
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Stores a courier request as a dispatch intent, but only when DispatchState.computeMode
     * returns 1. syncDispatch then sends it. If the mode is not 1 or saving fails, it picks one
     * error: missing prep time, then a rejected amount, then a generic failure.
     */
    public final void requestCourier(String note, String prepInput, String fare) {
        DispatchState dispatchState = this.dispatch;
        String intentId = UUID.randomUUID().toString();
        if (dispatchState.computeMode(prepInput, fare == null ? "" : fare) == 1) {
            // Prep minutes are parsed only when the config requires prep time, with maxPrepMinutes
            // passed as the limit. A result of 0 means missing or invalid and is stored as an
            // empty field.
            int delayMinutes = AppUtils.isSelvalor4Restaurant((DispatchConfig) dispatchState.state)
                    ? AppUtils.parseDelayMinutes(((DispatchConfig) dispatchState.state).maxPrepMinutes, prepInput) : 0;
            DispatchConfig config = (DispatchConfig) dispatchState.state;
            int amount;
            // The fare is parsed only when config.attempts is positive. Otherwise amount stays 0
            // and the fare field is stored empty.
            if (config != null && config.minFare > 0) {
                amount = AppUtils.parseAmount(fare, config);
            } else {
                amount = 0;
            }
            // The note becomes part 2, delay part 3 and amount part 4 of the intent. syncDispatch
            // reads them back and accepts at most 3 prep digits and 7 fare digits.
            if (((BoxitApi) dispatchState.store).saveIntentDetails(intentId, "", AppUtils.trimAndLimit(note),
                    delayMinutes > 0 ? String.valueOf(delayMinutes) : "", amount > 0 ? String.valueOf(amount) : "")) {
                // Unlocking makes syncDispatch send this intent as event code 2. A locked state
                // would send code 3.
                dispatchState.locked = false;
                label = AppUtils.trimAndLimit(note);
                message = "\u062c\u0627\u0631\u064d \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628\u2026";
                isError = false;
                notifyListeners();
                syncDispatch();
                return;
            }
        }
        // Reached both when computeMode is not 1 and when saving the intent failed, so the generic
        // message covers storage failure.
        DispatchConfig config = (DispatchConfig) this.dispatch.state;
        message = AppUtils.isSelvalor4Restaurant(config) && AppUtils.parseDelayMinutes(config.maxPrepMinutes, prepInput) == 0
                ? "\u0627\u0643\u062a\u0628 \u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632 \u0628\u0627\u0644\u062f\u0642\u0627\u0626\u0642 (\u0661\u2013"
                + config.maxPrepMinutes + ") \u0642\u0628\u0644 \u0627\u0644\u0633\u062d\u0628"
                : AppUtils.hasInvalidAmount(fare, config) ? AppUtils.feeValidationError(fare, config)
                : "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0623\u0648 \u062a\u063a\u064a\u0631\u062a \u062d\u0627\u0644\u0629 \u0627\u0644\u0637\u0644\u0628";
        isError = true;
        notifyListeners();
    }

    /**
     * Starts the poll task immediately, but only while signed in and a listener is attached.
     * Otherwise nothing is scheduled.
     */
    public final void refreshState() {
        if (hasSession() && toggle.enabled) {
            handler.post(refreshTask);
        }
    }

    /**
     * Both flags become false when profile_needed is missing, so a response without it clears any
     * earlier requirement.
     */
    public final void parseProfileNeeds(JSONObject json) {
        JSONObject needed = json.optJSONObject("profile_needed");
        needsName = needed != null && needed.optBoolean("name", false);
        needsStore = needed != null && needed.optBoolean("store", false);
        if (needed == null) {
            return;
        }
        needed.optString("message", "");
    }

    /**
     * Sends the store location only when lastLocation is graded 1 for the current
     * elapsedRealtimeNanos. Otherwise it calls onLocationResult with the existing fix so the user
     * sees why it was refused. With no fix at all it does nothing.
     */
    public final void sendLocation(String type) {
        if (hasSession() && deviceApi != null
                && AppUtils.locationQuality(lastLocation, SystemClock.elapsedRealtimeNanos(), routing) == 1) {
            String token = sessionToken;
            long requestGeneration = generation;
            JSONObject payload = BoxitApi.locationToJson(lastLocation, SystemClock.elapsedRealtimeNanos());
            message = "\u062c\u0627\u0631\u064d \u0625\u0631\u0633\u0627\u0644 \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u062a\u062c\u0631\u2026";
            isError = false;
            notifyListeners();
            // Token and generation are captured before the task is queued, so the task works with
            // the session that existed when the request was made.
            ApiRequestTask task = new ApiRequestTask(this, payload, type, token, requestGeneration, 1);
            executor.execute(task);
            return;
        }
        TimedLocation location = lastLocation;
        if (location != null) {
            onLocationResult(location);
        }
    }

    /**
     * adSubmitting blocks a second submission until it is cleared. clearSession always resets it.
     * Only the image is checked for null.
     */
    public final void sendAd(String imageBase64, String plan) {
        if (hasSession() && deviceApi != null && !adSubmitting && imageBase64 != null) {
            String token = sessionToken;
            long requestGeneration = generation;
            adSubmitting = true;
            message = "\u062c\u0627\u0631\u064d \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u2026";
            isError = false;
            notifyListeners();
            NetworkTask networkTask = new NetworkTask(this, imageBase64, plan, token, requestGeneration);
            executor.execute(networkTask);
        }
    }

    /**
     * activeReferral is set only when the referral object says enabled and a code can be
     * extracted. In every other case it is empty, so later isEmpty checks mean no usable referral.
     */
    public final void parseReferral(JSONObject json) {
        JSONObject referralObj = json.optJSONObject("referral");
        referralEnabled = referralObj != null && referralObj.optBoolean("enabled", false);
        String code = referralObj == null ? "" : AppUtils.extractReferenceCode(referralObj.optString("code", ""));
        activeReferral = referralEnabled && code != null ? code : "";
        shareLink = "";
        if (!activeReferral.isEmpty()) {
            shareLink = AppUtils.buildReferenceLink(activeReferral, role);
        }
        if (referralObj != null) {
            Math.max(0, referralObj.optInt("referred_count", 0));
        }
        // bound and bind_open default to false when the referral object or the key is missing.
        referralBound = referralObj != null && referralObj.optBoolean("bound", false);
        referralBindOpen = referralObj != null && referralObj.optBoolean("bind_open", false);
    }

    public final boolean hasReferralCode() {
        return !embeddedReferral.isEmpty();
    }

    /**
     * Keeps the raw input in memory but persists only a normalised 1 to 7 digit value. For
     * example, " 1500 " is stored as "1500", while "15.5" stores an empty pref and orderFare keeps
     * "15.5".
     */
    public final void setOrderFare(String fare) {
        if (fare == null) {
            fare = "";
        }
        orderFare = fare;
        api.setPref("order_fare", AppUtils.toWesternDigits(fare).trim().matches("[0-9]{1,7}")
                ? AppUtils.toWesternDigits(orderFare).trim() : "");
    }

    /**
     * Validates a close request locally, builds the JSON payload and sends it through runAsync. An
     * empty string from closureValidationError means the input is valid.
     */
    public final void requestClose(
        String startType,
        String startDate,
        String untilType,
        String untilDate,
        String reasonType,
        String reasonNote
    ) {
        String errorMessage = AppUtils.closureValidationError(startType, startDate, untilType, untilDate, reasonType, reasonNote);
        if (!errorMessage.isEmpty()) {
            message = errorMessage;
            isError = true;
            notifyListeners();
            return;
        }

        JSONObject payload = BoxitApi.jsonOf("start", startType, "until", untilType, "reason", reasonType);
        try {
            // start_hm is added only for the "at" start type and until_hm for any until type
            // except "manual". Fields that don't apply are left out of the payload, not sent
            // empty.
            if ("at".equals(startType)) payload.put("start_hm", startDate);
            if (!"manual".equals(untilType)) payload.put("until_hm", untilDate);
            if (reasonNote != null && !reasonNote.trim().isEmpty()) payload.put("reason_text", reasonNote.trim());
        } catch (JSONException e) {
            // put throws JSONException only for invalid values such as non-finite numbers, which
            // string fields cannot be. It is rethrown unchecked so the method keeps a plain
            // signature.
            throw new IllegalArgumentException(e);
        }

        CloseRequestTask task = new CloseRequestTask(this, payload);
        // runAsync does nothing while another action is in flight, without a session or without
        // deviceApi. In those cases no progress message is shown.
        runAsync(task,
                "\u062c\u0627\u0631\u064d \u0625\u0631\u0633\u0627\u0644 \u0637\u0644\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642\u2026",
                "\u062a\u0639\u0630\u0631 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u2014 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                new StatusMessageMapper(1));
    }

    /**
     * Asks the server for a sign-in code. Input is rejected while another request is pending,
     * without deviceApi, or while the rate-limit countdown still has seconds left. The name is
     * validated only when it is not blank.
     */
    public final void requestCode(String name, String phoneInput, boolean isNew) {
        if (requestPending || deviceApi == null) return;

        long now = SystemClock.elapsedRealtime();
        long nowSys = System.currentTimeMillis();
        // secondsLeft is given both clocks, so a wait set from a 429 Retry-After is honoured even
        // across a reboot restored from prefs.
        if (countdown.secondsLeft(now, nowSys) > 0) return;

        boolean restaurant = AppUtils.isRestaurantRole(role);
        if (name != null && !name.trim().isEmpty() && !AppUtils.isValidName(name)) {
            message = restaurant
                    ? "\u0627\u0643\u062a\u0628 \u0627\u0633\u0645 \u0627\u0644\u0645\u0637\u0639\u0645 (\u0662\u2013\u0666\u0660 \u062d\u0631\u0641\u0627\u064b \u0628\u0644\u0627 \u0623\u0631\u0642\u0627\u0645 \u0637\u0648\u064a\u0644\u0629)"
                    : "\u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u0643 (\u0662\u2013\u0666\u0660 \u062d\u0631\u0641\u0627\u064b \u0628\u0644\u0627 \u0623\u0631\u0642\u0627\u0645 \u0637\u0648\u064a\u0644\u0629)";
            isError = true;
            notifyListeners();
            return;
        }
        if (name == null) {
            name = "";
        }

        String cleaned = AppUtils.toWesternDigits(phoneInput).trim();
        String normalizedPhone = null;
        // The input must start with an optional plus and a digit, followed only by digits, spaces,
        // parentheses and hyphens. After that, only the digits are kept.
        if (cleaned.matches("\\+?[0-9][0-9\\s()\\-]*")) {
            boolean hasPlus = cleaned.startsWith("+");
            String digits = cleaned.replaceAll("[^0-9]", "");
            // A leading 00 is treated like a plus. For example, "00963 912 345 678" becomes digits
            // 963912345678 with a plus, which passes the 8 to 15 digit international rule as
            // +963912345678.
            if (digits.startsWith("00")) {
                digits = digits.substring(2);
                hasPlus = true;
            }
            if (hasPlus) {
                if (digits.matches("[1-9][0-9]{7,14}")) {
                    normalizedPhone = "+".concat(digits);
                }
            } else if (digits.matches("09[0-9]{8}")) {
                normalizedPhone = "+963" + digits.substring(1);
            } else if (digits.matches("9639[0-9]{8}")) {
                normalizedPhone = "+".concat(digits);
            }
        }

        if (normalizedPhone == null) {
            message = "\u0631\u0642\u0645 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d \u2014 \u0645\u062b\u0627\u0644: 09xxxxxxxx";
            isError = true;
            notifyListeners();
            return;
        }

        // The normalised phone and trimmed name are saved before the request is sent, so a restart
        // shows the same state. requestPending blocks duplicate taps until the callback clears it.
        enteredName = name.trim();
        phone = normalizedPhone;
        requestPending = true;
        message = "\u062c\u0627\u0631\u064d \u0625\u0631\u0633\u0627\u0644 \u0631\u0645\u0632 \u0648\u0627\u062a\u0633\u0627\u0628\u2026";
        isError = false;
        saveOnboarding();
        notifyListeners();

        long requestGen = generation;
        String challengePhone = phone;
        String challengeName = enteredName;
        String loginRole = AppUtils.normalizeRole(role);

        ChallengeRequest task = new ChallengeRequest(this, challengePhone, challengeName, loginRole, isNew, requestGen);
        executor.execute(task);
    }

    /**
     * Checks the recipient of a wallet payment. It accepts either a token found by
     * PayLinks.extractToken or an 8-digit short code, sent as "payload" or "short_code". It clears
     * any half-entered wallet intent before the lookup.
     */
    public final void verifyRecipient(String content) {
        if (!hasSession() || busy) {
            return;
        }
        String payToken = PayLinks.extractToken(content);
        String shortCode = null;
        // Without a payment link, accept an 8-digit short code.
        if (payToken == null && content != null) {
            // Digits are normalised and whitespace and hyphens removed first. For example,
            // "1234-5678" becomes "12345678" and is accepted.
            String digitsOnly = AppUtils.toWesternDigits(content).replaceAll("[\\s\\- ]", "");
            if (digitsOnly.matches("[0-9]{8}")) {
                shortCode = digitsOnly;
            }
        }
        if (payToken == null && shortCode == null) {
            message = "\u0627\u0644\u0635\u0642 \u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u0633\u062a\u0644\u0645 \u0643\u0627\u0645\u0644 \u0623\u0648 \u0635\u0648\u0651\u0631 \u0631\u0645\u0632 QR \u062a\u0628\u0639\u0647";
            isError = true;
            notifyListeners();
            return;
        }

        String accessToken = sessionToken;
        JSONObject body = payToken != null ? BoxitApi.jsonOf("payload", payToken) : BoxitApi.jsonOf("short_code", shortCode);
        resetWalletIntent();
        message = "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0645\u0633\u062a\u0644\u0645\u2026";
        isError = false;
        notifyListeners();
        JsonTask task = new WalletResolver(this, body, accessToken);
        // runJson sets busy and sends the WalletResolver task. ReopenHandler code 4 receives the
        // result, and the fallback text is used when no server message is available.
        runJson(task, new ReopenHandler(this, 4), "\u062a\u0639\u0630\u0631 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0631\u0645\u0632 \u2014 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629");
    }

    /**
     * Switches the screen to the send form and clears any earlier resolved recipient. The caller's
     * message and flag are shown as given.
     */
    public final void startSend(String message, boolean asError) {
        if (!hasSession() || busy) {
            return;
        }
        composeMode = "send";
        bitWriter = null;
        resetWalletIntent();
        this.message = message;
        isError = asError;
        notifyListeners();
    }

    /**
     * Ignored unless signed in and the scan screen is open. Otherwise a scanned value that is not
     * a payment link shows an error, and a valid one goes to startPayment.
     */
    public final void onScanned(String value) {
        String extractToken = PayLinks.extractToken(value);
        if (hasSession() && composeMode.equals("scan")) {
            if (extractToken == null) {
                message = "\u0647\u0630\u0627 \u0644\u064a\u0633 \u0631\u0645\u0632 \u062f\u0641\u0639 \u0646\u062c\u0645\u0629 \u2014 \u0627\u0645\u0633\u062d \u0631\u0645\u0632 \u00ab\u0627\u0633\u062a\u0644\u0627\u0645\u00bb \u0645\u0646 \u062a\u0637\u0628\u064a\u0642 \u0646\u062c\u0645\u0629";
                isError = true;
                notifyListeners();
                return;
            }
            startPayment(extractToken);
        }
    }

    /**
     * Derives the screen name in a fixed order. Signup steps and sign-in steps come first, for
     * signed-out users who are not blocked. Next come the blocked screen and the role-based main
     * screen, then the store-location and pending gates, and finally composeMode, which overrides
     * the rest.
     */
    public final String currentScreen() {
        if (!hasSession() && !signupToken.isEmpty() && !isBlocked()) {
            // signupStep 0 is the name step. Any other value shows the location step.
            if (signupStep == 0) {
                return "signup_name";
            }
            return "signup_location";
        }
        String screen = "onboarding";
        if (!hasSession() && !isBlocked()) {
            String challengeValue = challenge;
            boolean phoneStep = phoneLoginStep;
            boolean noWaLink = waLink.isEmpty();
            // A challenge that is set means a code was requested. With a wa link the link variant
            // of the OTP screen is shown, otherwise the plain one.
            if (challengeValue != null && !challengeValue.isEmpty()) {
                if (!noWaLink) {
                    return "otp_wa";
                }
                return "otp";
            }
            if (phoneStep) {
                return "onboarding";
            }
            return role.isEmpty() ? "entry" : "login_location";
        }
        // Blocked wins over a session, and composeMode does not apply while blocked.
        if (isBlocked()) {
            screen = "success";
        } else if (hasSession()) {
            // Restaurant is the only role renamed here, to "main". Any other normalised role is
            // used as the screen name.
            screen = AppUtils.normalizeRole(role);
            if (screen.equals("restaurant")) {
                screen = "main";
            }
        } else if (challenge != null && !challenge.isEmpty()) {
            screen = "otp";
        } else if (role == null || role.isEmpty()) {
            screen = "entry";
        }
        // The store-location and pending gates apply only on the main screen and only when no
        // compose mode is open. For example, a session with config status "pending" and no
        // location issue returns "pending".
        if (screen.equals("main") && composeMode.isEmpty()) {
            DispatchConfig config = (DispatchConfig) dispatch.state;
            if (config != null && !"rejected".equals(config.approvalStatus)) {
                // The confirmation screen appears only for a location the device proposed or
                // detected itself. It is skipped once the user confirms or skipStoreLocation is
                // set.
                if (config.setupRequired && ("device_proposed".equals(config.source) || "device_auto".equals(config.source))
                        && !config.locationProposalPending && !skipStoreLocation) {
                    return "store_location";
                }
            }
            if (config != null && ("pending".equals(config.approvalStatus) || "rejected".equals(config.approvalStatus))) {
                return "pending";
            }
        }
        if (!composeMode.isEmpty() && hasSession() && !screen.equals("success")) {
            return composeMode;
        }
        return screen;
    }

    /**
     * Validates the amount and note, then stores the transfer on the device as wallet_intent
     * before startTransfer sends it. If the app stops after saving, scanToPay and openWallet can
     * resume the same transfer.
     */
    public final void saveWalletIntent(String amountInput, String note) {
        if (walletToken.isEmpty() || busy) return;
        // parseBoundedLong returns a value of 0 or less for input outside [minAmount, maxAmount]
        // or for input that is not a number. That result is treated as invalid.
        long amount = AppUtils.parseBoundedLong(amountInput, minAmount, maxAmount);
        if (amount <= 0L) {
            message = AppUtils.parseBoundedLong(amountInput, minAmount, maxAmount) > 0L ? null
                    : "\u0627\u0643\u062a\u0628 \u0645\u0628\u0644\u063a\u0627\u064b \u0635\u062d\u064a\u062d\u0627\u064b \u0628\u0646\u0642\u0627\u0637 \u0646\u062c\u0645\u0629 \u0645\u0646 "
                    + AppUtils.formatThousands(Math.max(1L, minAmount)) + " \u0625\u0644\u0649 " + AppUtils.formatThousands(maxAmount);
            isError = true;
            notifyListeners();
            return;
        }
        // The note limit is 120 characters after trimming, so surrounding spaces don't count.
        if (note != null && note.trim().length() > 120) {
            message = "\u0627\u0644\u0645\u0644\u0627\u062d\u0638\u0629 \u0623\u0637\u0648\u0644 \u0645\u0646 \u0661\u0662\u0660 \u062d\u0631\u0641\u0627\u064b";
            isError = true;
            notifyListeners();
            return;
        }
        BoxitApi store = intentStore;
        String intentId = UUID.randomUUID().toString();
        String token = walletToken;
        String via = walletVia;
        String trimmedNote;
        if (note == null) {
            trimmedNote = "";
        } else {
            trimmedNote = note.trim();
        }
        // Stored as id|token|amount|via|note, with '%' and '|' escaped in the note.
        if (intentId != null && intentId.matches("[0-9a-f-]{36}") && token != null && !token.contains("|") && amount > 0L
                ? !((BoxitApi) store.store).setPref("wallet_intent",
                        intentId + "|" + token + "|" + amount + "|" + (!"code".equals(via) ? "qr" : "code") + "|"
                        + (trimmedNote != null ? trimmedNote.trim() : "").replace("%", "%25").replace("|", "%7C"))
                : true) {
            message = "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632";
            isError = true;
            notifyListeners();
            return;
        }
        startTransfer();
    }

    /**
     * Uses elapsedRealtime, so the block holds while the device is running and wall-clock changes
     * have no effect.
     */
    public final boolean isBlocked() {
        return SystemClock.elapsedRealtime() < blockedUntil;
    }

    /**
     * Clears the session with an empty message, so no error is shown. It also forgets role and
     * login step in memory and prefs. fetchConfig then runs, because hasSession is now false.
     */
    public final void signOut() {
        clearSession("");
        message = "";
        isError = false;
        role = "";
        api.setPref("role", "");
        phoneLoginStep = false;
        api.setPref("login_step", "");
        notifyListeners();
        fetchConfig();
    }

    /**
     * Registers a new account with the stored signup token. Location is attached only when
     * roleHint is a restaurant role and a fix exists. Other roles are sent with a null location
     * payload.
     */
    public final void signup(String address) {
        if (requestPending || signupToken.isEmpty() || deviceApi == null) return;

        boolean restaurant = AppUtils.isRestaurantRole(roleHint);
        signupAddress = address == null ? "" : address.trim();
        requestPending = true;
        message = "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0633\u062c\u064a\u0644\u2026";
        isError = false;
        notifyListeners();

        long requestGeneration = generation;
        String nameValue = signupName;
        JSONObject locationPayload = null;
        TimedLocation location;
        if (restaurant && (location = lastLocation) != null) {
            locationPayload = BoxitApi.locationToJson(location, SystemClock.elapsedRealtimeNanos());
        }

        SignupTask task = new SignupTask(this, signupToken, nameValue, signupAddress, locationPayload, requestGeneration);
        executor.execute(task);
    }

    /**
     * Sends the transfer stored in wallet_intent. Each read needs exactly five parts, or that
     * field is empty. An empty id, no deviceApi, no session or a busy flag makes it return without
     * sending.
     */
    public final void startTransfer() {
        String[] intentParts = intentStore.getWalletIntentParts();
        String intentId = intentParts.length == 5 ? intentParts[0] : "";
        if (intentId.isEmpty() || deviceApi == null || !hasSession() || busy) {
            return;
        }
        String[] tokenParts = intentStore.getWalletIntentParts();
        String token = tokenParts.length == 5 ? tokenParts[1] : "";
        String[] viaParts = intentStore.getWalletIntentParts();
        String viaParam;
        if (viaParts.length == 5) {
            String via = viaParts[3];
            viaParam = "code";
            // Any stored via other than "code" is sent as "qr", which matches how saveWalletIntent
            // writes it.
            if (!via.equals("code")) {
                viaParam = "qr";
            }
        } else {
            viaParam = "qr";
        }

        JSONObject json = BoxitApi.jsonOf("token", token, "via", viaParam);
        try {
            String[] amountParts = intentStore.getWalletIntentParts();
            // An amount that is not 1 to 13 digits is replaced by an empty string, and
            // Long.parseLong then throws. The catch below discards the stored intent and returns
            // without changing message.
            json.put("amount", Long.parseLong(amountParts.length == 5 && amountParts[2].matches("[0-9]{1,13}") ? amountParts[2] : ""));
            String[] noteParts = intentStore.getWalletIntentParts();
            String rawNote;
            if (noteParts.length == 5) {
                // Reverses the note escaping. For example, "hi%7Cthere" becomes "hi|there". An
                // empty note leaves the key out of the payload.
                rawNote = AppUtils.unescapePercentPipe(noteParts[4]);
            } else {
                rawNote = "";
            }
            if (!rawNote.isEmpty()) {
                json.put("note", rawNote);
            }
        } catch (Exception ex) {
            // A malformed stored intent is discarded.
            ((BoxitApi) intentStore.store).setPref("wallet_intent", "");
            return;
        }

        String deviceToken = sessionToken;
        long reqGeneration = generation;
        // busy stays set until the transfer result comes back. It blocks runJson, startSend,
        // scanToPay and another startTransfer in the meantime.
        busy = true;
        message = "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0648\u064a\u0644\u2026";
        isError = false;
        notifyListeners();

        // Mode 0 of ApiRequestTask carries the intentId, so the result can be matched to the
        // stored intent. sendLocation uses mode 1 of the same class.
        ApiRequestTask callback = new ApiRequestTask(this, json, deviceToken, intentId, reqGeneration, 0);
        executor.execute(callback);
    }

    /**
     * Pushes dispatch status to the server. Non-restaurant roles send a plain ServerCallTask.
     * Restaurant roles send one StatusEvent at a time, built from whatever intent is stored.
     */
    public final void syncDispatch() {
        if (!hasSession() || isBlocked()) return;
        // With no listener attached, it runs only while backgroundWatch is set.
        if (!toggle.enabled && backgroundWatch == null) return;
        if (deviceApi == null) return;

        boolean restaurant = AppUtils.isRestaurantType(role);
        if (!restaurant) {
            executor.execute(new ServerCallTask(1, generation, this, sessionToken));
            return;
        }

        DispatchState ds = dispatch;
        BoxitApi store = (BoxitApi) ds.store;
        StatusEvent event;
        // While a reply is pending, no new event is built, so at most one status event is
        // outstanding. The flag is reset elsewhere, for example by clearSession.
        if (ds.pendingReply) {
            event = null;
        } else {
            ds.pendingReply = true;
            // A stored extra (cancel) takes precedence over a stored request name. Their event
            // codes are 4 and 2 or 3, and code 1 is a plain status query when nothing is stored.
            if (!store.getIntentExtra().isEmpty()) {
                event = new StatusEvent(4, store.getIntentExtra(), ds.eventTime);
            } else if (!store.getIntentName().isEmpty()) {
                String[] noteParts = store.getIntentParts();
                String notes = noteParts.length >= 3 ? AppUtils.unescapePercentPipe(noteParts[2]) : "";
                String[] prepParts = store.getIntentParts();
                // Parts from the store are accepted only in the expected shape: at most 3 prep
                // digits and at most 7 fare digits. Anything else is sent as empty.
                String prepMinutes = prepParts.length >= 4 && prepParts[3].matches("[0-9]{1,3}") ? prepParts[3] : "";
                String[] fareParts = store.getIntentParts();
                String fare = fareParts.length >= 5 && fareParts[4].matches("[0-9]{1,7}") ? fareParts[4] : "";
                event = new StatusEvent(ds.locked ? 3 : 2, store.getIntentName(), notes, prepMinutes, fare, ds.eventTime);
            } else {
                event = new StatusEvent(1, "", ds.eventTime);
            }
            // phase records which event kind is in flight, so other code can read it while
            // pendingReply is set.
            ds.phase = event.code;
        }
        if (event != null) {
            notifyListeners();
            executor.execute(new BackgroundTask(this, event, sessionToken, 0));
        }
    }

    /**
     * Submits the code for the current challenge. Any location fix is attached. A referral
     * embedded in the installed app takes precedence, and referralCode is sent only when none is
     * embedded.
     */
    public final void verifyCode(String code) {
        if (requestPending || challenge.isEmpty() || deviceApi == null) return;

        requestPending = true;
        message = "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642\u2026";
        isError = false;
        notifyListeners();

        long requestGeneration = generation;
        String challengeToken = challenge;
        TimedLocation location = lastLocation;
        JSONObject locationPayload = location != null ? BoxitApi.locationToJson(location, SystemClock.elapsedRealtimeNanos()) : null;

        // The requested new role passes through sanitizeRole, which also receives knownUser.
        String resolvedNewRole = AppUtils.sanitizeRole(newRole, knownUser);
        String embedded = embeddedReferral;
        String referralForPayload = embedded.isEmpty() ? AppUtils.extractReferenceCode(referralCode) : null;

        SignupRequest task = new SignupRequest(this, challengeToken, code, locationPayload, embedded, referralForPayload, resolvedNewRole, requestGeneration);
        executor.execute(task);
    }

    /**
     * Forgets the wa-link sign-in details and cancels any scheduled OTP status check, so no check
     * runs for a challenge that was cleared.
     */
    public final void clearOnboardingFields() {
        waLink = "";
        waText = "";
        waNumber = "";
        challengeStatus = "";
        waFallback = false;
        waSent = false;
        waSentAt = 0L;
        handler.removeCallbacks(otpExpiry);
    }

    /**
     * Polls the status of a link-based challenge. The pending check is always cancelled first to
     * avoid duplicates. With no listener attached, it only tries again after 2000 ms instead of
     * using the network.
     */
    public final void scheduleOtpCheck() {
        handler.removeCallbacks(otpExpiry);
        // Nothing to check without a wa link and challenge, without deviceApi, or once a session
        // exists.
        if (waLink.isEmpty() || challenge.isEmpty() || deviceApi == null || hasSession()) {
            return;
        }
        if (!toggle.enabled) {
            handler.postDelayed(otpExpiry, 2000L);
            return;
        }
        ServerCallTask callbackTask = new ServerCallTask(0, generation, this, challenge);
        executor.execute(callbackTask);
    }

    /**
     * Applies the server state. phone_last4 is kept when the server sends none. Profile needs and
     * wallet fields are replaced, pay_delivery goes to applyWallet, and a closure decision is
     * announced at most once.
     */
    public final void applyState(JSONObject state) {
        String closureText = "";
        String last4 = state.optString("phone_last4", "");
        if (!last4.isEmpty()) {
            phoneLast4 = last4;
        }

        parseProfileNeeds(state);
        JSONObject restaurant = state.optJSONObject("restaurant");
        restaurantName = restaurant == null ? "" : restaurant.optString("name", "");

        JSONObject walletState = state.optJSONObject("wallet");
        walletEnabled = walletState != null && walletState.optBoolean("enabled", false);
        JSONObject walletInfo = state.optJSONObject("wallet");
        walletTag = walletInfo == null ? "" : walletInfo.optString("tag", "");
        // A missing wallet object resets the balance to -1 (unknown) and held to 0. Negative held
        // values are clamped to 0.
        walletBalance = walletInfo != null ? walletInfo.optLong("balance", -1L) : -1L;
        walletHeld = walletInfo == null ? 0L : Math.max(0L, walletInfo.optLong("held", 0L));

        JSONObject payDelivery = state.optJSONObject("pay_delivery");
        if (payDelivery != null) {
            applyWallet(payDelivery);
        }

        JSONObject closure = state.optJSONObject("closure");
        if (closure != null) {
            closureData = closure;
            JSONObject closeRequest = closure.optJSONObject("request");
            if (closeRequest != null) {
                // The key built from request id and status changes when either changes. A new
                // decision on the same request is therefore announced again.
                String requestKey = AppUtils.formatOrderKey(closeRequest.optLong("id", 0L), closeRequest.optString("status", ""));
                String seenKey = api.getPref("closure_seen");
                String kind = closeRequest.optString("kind", "");
                String status = closeRequest.optString("status", "");
                boolean autoFlag = closeRequest.optBoolean("auto", false);
                String reviewNote;
                if (closeRequest.isNull("review_note")) {
                    reviewNote = "";
                } else {
                    reviewNote = closeRequest.optString("review_note", "");
                }
                // Only announce a decision once, and never for automatic ones.
                if (!requestKey.isEmpty() && !requestKey.equals(seenKey) && !autoFlag) {
                    String noteSuffix;
                    if (reviewNote != null && !reviewNote.trim().isEmpty()) {
                        noteSuffix = "\n\u0645\u0644\u0627\u062d\u0638\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629: " + reviewNote.trim();
                    } else {
                        noteSuffix = "";
                    }
                    boolean reopen = "reopen".equals(kind);
                    if ("approved".equals(status)) {
                        closureText = (reopen
                                ? "\u2705 \u0648\u0627\u0641\u0642\u062a \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u2014 \u0645\u0637\u0639\u0645\u0643 \u0631\u062c\u0639 \u0641\u0627\u062a\u062d"
                                : "\u2705 \u0648\u0627\u0641\u0642\u062a \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0639\u0644\u0649 \u0625\u063a\u0644\u0627\u0642 \u0645\u0637\u0639\u0645\u0643")
                                + noteSuffix;
                    } else if ("rejected".equals(status)) {
                        closureText = (reopen
                                ? "\u2716 \u0631\u0641\u0636\u062a \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0637\u0644\u0628 \u0627\u0644\u0641\u062a\u062d"
                                : "\u2716 \u0631\u0641\u0636\u062a \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0637\u0644\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642 \u2014 \u0645\u0637\u0639\u0645\u0643 \u0628\u064a\u0636\u0644 \u0641\u0627\u062a\u062d")
                                + noteSuffix;
                    }
                }
                // The key is recorded even for automatic or unannounced decisions. They are marked
                // seen silently and never shown later.
                if (!requestKey.equals(seenKey)) {
                    api.setPref("closure_seen", requestKey);
                }
                // closureMessage is overwritten only when there is new text. An earlier message
                // stays until clearSession empties it.
                if (!closureText.isEmpty()) {
                    closureMessage = closureText;
                }
            }
        }
    }

    /**
     * Runs a JSON request that needs a session. It sets busy but leaves message untouched. The
     * call is dropped silently when busy, signed out or without deviceApi.
     */
    public final void runJson(JsonTask source, ReopenHandler onResult, String defaultMessage) {
        if (deviceApi != null && hasSession() && !busy) {
            long requestGeneration = generation;
            busy = true;
            notifyListeners();
            NetworkTask task = new NetworkTask(this, source, requestGeneration, onResult, defaultMessage);
            executor.execute(task);
        }
    }

    /**
     * Used for non-restaurant roles. It sets the profile name and referral, then applies the same
     * state handling as restaurants.
     */
    public final void applyProfile(JSONObject profile) {
        profileName = profile.optString("name", "");
        profile.optBoolean("identity_verified", false);
        parseReferral(profile);
        JSONObject referred = profile.optJSONObject("referred");
        if (referred != null) {
            Math.max(0, referred.optInt("restaurants", 0));
        }
        applyState(profile);
    }

    /**
     * Shows an error for a failed request. A 401 with session_invalid signs out with a
     * session-expired message. Wallet or role refusal codes turn the wallet off and close the
     * compose screen, and the server message wins over the default.
     */
    public final void handleError(Exception ex, String defaultMsg) {
        ApiException apiEx = null;
        if (ex instanceof ApiException) {
            apiEx = (ApiException) ex;
        }

        // clearSession sets message and isError itself, so this path only notifies.
        if (apiEx != null && apiEx.status == 401 && apiEx.code.equals("session_invalid")) {
            clearSession("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u062c\u0644\u0633\u0629 \u2014 \u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u062c\u062f\u064a\u062f");
            notifyListeners();
            return;
        }

        if (apiEx != null) {
            String code = apiEx.code;
            if (code.equals("wallet_disabled") || code.equals("role_forbidden") || code.equals("role_disabled")) {
                walletEnabled = false;
                composeMode = "";
            }
        }

        message = apiEx != null ? apiEx.getMessage() : defaultMsg;
        isError = true;
        notifyListeners();
    }

    /**
     * Attaches a view callback, adding it once only, and turns on polling with an immediate
     * refresh. With doWork it also requests config, checks update state and schedules the update
     * check. It starts the alert service when this session can dispatch.
     */
    public final void addListener(VoidCallback viewCallback, boolean doWork) {
        ArrayList list = listeners;
        if (!list.contains(viewCallback)) {
            list.add(viewCallback);
        }
        toggle.enabled = true;
        notifyListeners();

        Handler mainHandler = handler;
        AppActionTask poll = refreshTask;
        mainHandler.removeCallbacks(poll);
        mainHandler.post(poll);
        if (doWork) {
            fetchConfig();
            ReceiverRegistry.checkUpdateState(this, api);
            // The assignment records the result and tests it in one step. For example, upd_state
            // "ready" with code 42 shows a message that includes 42, and code 0 shows the version
            // without a number.
            if (updateReady = "ready".equals(api.getPref("upd_state"))) {
                long updateCode = ReceiverRegistry.getUpdateCode(api);
                updateMessage = updateCode > 0L
                        ? "\u062a\u062d\u062f\u064a\u062b \u062c\u062f\u064a\u062f \u062c\u0627\u0647\u0632 " + updateCode
                        + " \u2014 \u0627\u0636\u063a\u0637 \u0644\u0644\u062a\u062b\u0628\u064a\u062a"
                        : "\u062a\u062d\u062f\u064a\u062b \u062c\u062f\u064a\u062f \u062c\u0627\u0647\u0632 \u2014 \u0627\u0636\u063a\u0637 \u0644\u0644\u062a\u062b\u0628\u064a\u062a";
            }
            AppActionTask updateCheck = updateCheckTask;
            mainHandler.removeCallbacks(updateCheck);
            // The delayed update check waits 15000 ms when signed in and 3000 ms when signed out.
            mainHandler.postDelayed(updateCheck, hasSession() ? 15000L : 3000L);
            if (canDispatch()) {
                CbAlertService.notifyAlert(this);
            }
        }
    }

    /**
     * Builds the widget state, with the first matching case winning. Signed out is 1,
     * non-restaurant 2, pending cancel 4 and pending request 3. With a synced config: active
     * orders give 5 or 6, pending or rejected approval 7, unapproved location 8, otherwise 9.
     */
    public final WidgetStatus widgetStatus() {
        boolean session = hasSession();
        String currentRole = role;
        DispatchConfig config = (DispatchConfig) dispatch.state;
        boolean noPendingRequest = intentStore.getIntentName().isEmpty();
        boolean noPendingCancel = intentStore.getIntentExtra().isEmpty();
        if (!session) {
            return new WidgetStatus(1,
                    "\u0633\u062c\u0651\u0644 \u062f\u062e\u0648\u0644 \u0628\u0627\u0644\u062a\u0637\u0628\u064a\u0642",
                    "\u0646\u062c\u0645\u0629", "", false, 0);
        }
        if (!AppUtils.isRestaurantType(currentRole)) {
            return new WidgetStatus(2, "\u0644\u0644\u0645\u0637\u0627\u0639\u0645 \u0641\u0642\u0637",
                    "\u0637\u0644\u0628 \u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0644\u062d\u0633\u0627\u0628\u0627\u062a \u0627\u0644\u0645\u0637\u0627\u0639\u0645",
                    "", false, 0);
        }
        if (!noPendingCancel) {
            return new WidgetStatus(4,
                    "\u062c\u0627\u0631\u064d \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0637\u0644\u0628\u2026", "",
                    "", false, 0);
        }
        if (!noPendingRequest) {
            return new WidgetStatus(3,
                    "\u062c\u0627\u0631\u064d \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628\u2026", "",
                    "", false, 0);
        }
        if (config != null && config.serverTime > 0L) {
            // Uses the order list and falls back to currentOrder only when the list is empty.
            // splitOrders puts the active orders in first.
            ArrayList orders = new ArrayList<>(config.candidates);
            if (orders.isEmpty()) {
                ActiveOrder current = config.selectedOrder;
                if (current != null) {
                    orders.add(current);
                }
            }
            ArrayList active = (ArrayList) SessionSaver.partitionOrders(orders).api;
            if (!active.isEmpty()) {
                // Prefer an order still waiting in the pool, else the first one.
                ActiveOrder order = (ActiveOrder) active.get(0);
                // For example, with three active orders where the second has status "pool", the
                // second is shown, others is 2 and the subtitle becomes the summary followed by "
                // · +2" and the plural wording.
                for (Object item : active) {
                    if (((ActiveOrder) item).status.equals("pool")) {
                        order = (ActiveOrder) item;
                        break;
                    }
                }
                boolean assigned = order.status.equals("assigned");
                // Payable needs an active order flagged payable, the fixed provider string and a
                // non-empty id. The widget only offers payment for such orders.
                boolean payable = order.isActive() && order.cancellable && order.source.equals("boxit") && !order.id.isEmpty();
                int others = active.size() - 1;
                String summary;
                if (assigned) {
                    summary = AppUtils.assignedSummary(order, config.syncedElapsed, config.serverTime);
                } else {
                    summary = AppUtils.pendingSummary(order);
                }
                String subtitle = others > 0
                        ? summary + " \u00b7 +" + others
                        + (others == 1 ? " \u0637\u0644\u0628 \u0622\u062e\u0631"
                        : " \u0637\u0644\u0628\u0627\u062a \u0623\u062e\u0631\u0649") : summary;
                return new WidgetStatus(assigned ? 6 : 5,
                        assigned ? "\u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0628\u0627\u0644\u0637\u0631\u064a\u0642"
                        : "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0643\u0627\u0628\u062a\u0646\u2026", subtitle, order.id,
                        payable, others);
            }
            if ("pending".equals(config.approvalStatus)) {
                return new WidgetStatus(7,
                        "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629",
                        "\u0627\u0641\u062a\u062d \u0646\u062c\u0645\u0629 \u0644\u062a\u062a\u0627\u0628\u0639",
                        "", false, 0);
            }
            if ("rejected".equals(config.approvalStatus)) {
                return new WidgetStatus(7,
                        "\u0637\u0644\u0628 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0637\u0639\u0645 \u0645\u0631\u0641\u0648\u0636",
                        "\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629", "",
                        false, 0);
            }
            if (config.setupRequired) {
                return new WidgetStatus(8,
                        "\u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u0637\u0639\u0645 \u063a\u064a\u0631 \u0645\u0639\u062a\u0645\u062f",
                        "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0639\u062a\u0645\u0627\u062f \u0627\u0644\u0625\u062f\u0627\u0631\u0629",
                        "", false, 0);
            }
            return new WidgetStatus(9, "\u0627\u0633\u062d\u0628 \u0644\u0637\u0644\u0628 \u0643\u0627\u0628\u062a\u0646", "", "",
                    false, 0);
        }
        return new WidgetStatus(9, "\u0627\u0633\u062d\u0628 \u0644\u0637\u0644\u0628 \u0643\u0627\u0628\u062a\u0646", "", "",
                false, 0);
    }

    /**
     * Handles a failed code request or verification. Stale generations are ignored. codeSubmitted
     * selects how the code form recovers, a 429 starts the persisted countdown, and a wa-link
     * challenge is either marked expired or checked again.
     */
    public final void onVerifyFailed(long expectedGen, Exception e, boolean codeSubmitted) {
        // Ignore callbacks from an older request generation.
        if (expectedGen != generation) return;

        requestPending = false;
        ApiException apiError = e instanceof ApiException ? (ApiException) e : null;
        message = apiError == null
                ? "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0623\u0648 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u062a\u062d\u0642\u0642 \u2014 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629"
                : apiError.getMessage();
        isError = true;

        if (codeSubmitted) {
            // A wrong code clears the form and shows the server's attempts_left, which is 0 when
            // absent.
            if (apiError != null && apiError.code.equals("invalid_code")) {
                compose.reset();
                message = "\u0627\u0644\u0631\u0645\u0632 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d \u2014 \u0628\u0642\u064a "
                        + apiError.body.optInt("attempts_left", 0) + " \u0645\u062d\u0627\u0648\u0644\u0627\u062a";
            } else if (apiError != null && (apiError.code.equals("too_many_attempts") || apiError.code.equals("challenge_invalid"))) {
                compose.text = "";
                compose.step = 3;
            } else if (apiError != null && apiError.code.equals("role_mismatch")) {
                challenge = "";
                compose.reset();
                api.setPref("onboarding", "");
                role = "";
                api.setPref("role", "");
            } else {
                compose.step = 1;
            }
        }

        if (apiError != null && apiError.status == 429) {
            long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
            long nowMillis = System.currentTimeMillis();
            // Retry-After is in seconds. For example, 60 at elapsedRealtime 1,000,000 gives
            // endTime 1,060,000 and altEndTime now plus 60,000. The values are saved so
            // requestCode waits even after a restart.
            long durationMillis = apiError.retryAfter * 1000L;
            CountdownTimer timer = countdown;
            timer.endTime = elapsedRealtimeMillis + durationMillis;
            timer.altEndTime = nowMillis + durationMillis;
            timer.switchTime = elapsedRealtimeMillis;
            saveOnboarding();
        }
        if (codeSubmitted && !waLink.isEmpty()) {
            if (apiError != null && apiError.code.equals("challenge_invalid")) {
                challengeStatus = "expired";
            } else {
                // Except for an expired challenge, the wa-link status check runs again 2000 ms
                // later.
                handler.postDelayed(otpExpiry, 2000L);
            }
        }
        notifyListeners();
    }

    /**
     * Checks a successful verification response and stores it. getString and getJSONObject throw
     * when token or state is missing. Any failure, including a failed write, is posted to
     * ErrorHandlerTask code 8 instead of finishing sign-in.
     */
    public final void onVerifySuccess(JSONObject response, long requestGeneration) {
        Handler mainHandler = handler;
        try {
            String token = response.getString("token");
            JSONObject state = response.getJSONObject("state");
            JSONObject roleNotice = response.optJSONObject("role_notice");
            JSONObject locationNeeded = response.optJSONObject("location_needed");
            String roleMessage;
            if (roleNotice == null) {
                roleMessage = "";
            } else {
                roleMessage = roleNotice.optString("message", "");
            }
            String locationMessage;
            if (locationNeeded == null) {
                locationMessage = "";
            } else {
                locationMessage = locationNeeded.optString("message", "");
            }
            String roleText = roleMessage == null ? "" : roleMessage.trim();
            String locationText = locationMessage == null ? "" : locationMessage.trim();
            // Joins the role and location notices with a blank line. For example, "A" and "" give
            // "A", and "A" and "B" give "A\n\nB".
            String notice = roleText.isEmpty() ? locationText : !locationText.isEmpty() ? roleText + "\n\n" + locationText : roleText;
            String newRoleValue = AppUtils.normalizeRole(state.optString("role", "restaurant"));
            // Dispatch config is parsed only for restaurant types, and other roles pass null. A
            // missing role is treated as restaurant.
            DispatchConfig config = AppUtils.isRestaurantType(newRoleValue) ? BoxitApi.parseRestaurantState(state) : null;
            // The old dispatch intent is cleared and the token saved before any state changes. A
            // write failure throws so that sign-in does not finish half-stored.
            if (!intentStore.saveIntent("")) {
                throw new IllegalStateException("storage");
            }
            if (!sessionSaver.saveSession(token)) {
                throw new IllegalStateException("storage");
            }
            api.setPref("state", state.toString());
            mainHandler.post(new OnboardingFinisher(this, requestGeneration, token, notice, newRoleValue, config, state));
        } catch (Exception exception) {
            mainHandler.post(new ErrorHandlerTask(this, requestGeneration, exception, 8));
        }
    }

    /**
     * True while a dispatch status event is outstanding; a sync requested now would then send
     * nothing. A stored intent does not count: the widget job's sync is what sends it while the
     * app is closed (states 3 and 4 keep that job polling).
     */
    public final boolean isSyncPending() {
        return dispatch.pendingReply;
    }

    /**
     * Called after the side drawer opens, so the values it shows are fetched again.
     */
    public final void onSettingsOpened() {
        refreshState();
    }

    public final boolean hasSession() {
        return sessionToken != null;
    }

    /**
     * Stores a cancel only when dispatch is idle, waiting, and intentName has an active order. Any
     * failed precondition or failed save shows an error instead. Both paths call syncDispatch so
     * the server state is refreshed.
     */
    public final void cancelOrder(String intentName) {
        DispatchState ds = dispatch;
        if (!ds.isBusy() && ds.waiting && ds.hasActiveBoxit(intentName)
                ? !((BoxitApi) ds.store).saveIntent(intentName) : true) {
            message = "\u062a\u063a\u064a\u0631\u062a \u062d\u0627\u0644\u0629 \u0627\u0644\u0637\u0644\u0628 \u2014 \u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u062f\u064a\u062b";
            isError = true;
            notifyListeners();
            syncDispatch();
            return;
        }
        message = "\u062c\u0627\u0631\u064d \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0637\u0644\u0628\u2026";
        isError = false;
        notifyListeners();
        syncDispatch();
    }

    /**
     * Builds the referral URL. A valid embedded referral has the form JRF1, an 8-character code
     * and a 22-character tag. Characters 5 to 12 are the code, for example "JRF1:ABCD2345:..."
     * gives "ABCD2345". Otherwise the plain path is used.
     */
    public final String referralLink() {
        String normalized = "";
        String code;
        String embedded;
        if (!embeddedReferral.isEmpty() && (embedded = embeddedReferral) != null
                && embedded.matches("JRF1:[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}:[A-Za-z0-9_-]{22}")) {
            code = embedded.substring(5, 13);
        } else {
            code = "";
        }
        if (code != null) {
            normalized = code.trim().toUpperCase(Locale.ROOT);
        }
        return UrlRules.buildAllowedUrl("https://app.example", normalized.matches("[A-Z0-9]{8}") ? "/cb/?ref=".concat(normalized) : "/cb/");
    }

    /**
     * Accepts or rejects an order request. It needs a dispatch-capable session, no decision in
     * flight and a 32-character lowercase hex id. Other input is ignored without a message.
     */
    public final void respondToRequest(int prepMinutes, String orderId, boolean approve) {
        if (canDispatch() && !decisionInFlight && orderId != null && orderId.matches("[0-9a-f]{32}")) {
            String sToken = sessionToken;
            long gen = generation;
            decisionInFlight = true;
            message = approve ? "\u062c\u0627\u0631\u064d \u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0637\u0644\u0628\u2026" : "\u062c\u0627\u0631\u064d \u0631\u0641\u0636 \u0627\u0644\u0637\u0644\u0628\u2026";
            isError = false;
            notifyListeners();
            OrderDecisionRequest decisionTask = new OrderDecisionRequest(this, approve, prepMinutes, orderId, sToken, gen);
            executor.execute(decisionTask);
        }
    }

    public final boolean canDispatch() {
        return hasSession() && deviceApi != null && AppUtils.isRestaurantType(role);
    }

    /**
     * Abandons the current sign-in attempt. The generation bump makes late challenge or verify
     * callbacks stale. The saved onboarding keeps name and phone but loses the challenge and
     * wa-link data.
     */
    public final void resetOnboarding() {
        generation += 1L;
        requestPending = false;
        challenge = "";
        compose.reset();
        knownUser = true;
        newRole = "";
        clearOnboardingFields();
        message = "";
        isError = false;
        saveOnboarding();
        notifyListeners();
    }

    public final void notifyListeners() {
        // Iterates over a copy, so a callback may add or remove listeners without a
        // ConcurrentModificationException. The widget is refreshed on every notification.
        ArrayList callbackList = new ArrayList<>(listeners);
        for (Object callback : callbackList) {
            ((VoidCallback) callback).invoke();
        }
        SelvalorWidget.refresh(this, false);
    }

    public final void resetWalletIntent() {
        walletToken = "";
        walletVia = "qr";
        recipientName = "";
        recipientLabel = "";
    }

    /**
     * Runs a session action guarded by actionInFlight, which is separate from busy. Wallet
     * requests and closure or other actions can therefore be in flight together.
     */
    public final void runAsync(JsonSource source, String msgText, String fallback, Function mapper) {
        if (hasSession() && deviceApi != null && !actionInFlight) {
            String sessionTok = sessionToken;
            long reqGeneration = generation;
            actionInFlight = true;
            message = msgText;
            isError = false;
            notifyListeners();
            SignupTask task = new SignupTask(this, source, sessionTok, reqGeneration, mapper, fallback);
            executor.execute(task);
        }
    }

    /**
     * When the last listener leaves, polling stops and the widget is refreshed. While other
     * listeners remain, only the callback is removed.
     */
    public final void removeListener(VoidCallback viewCallback) {
        listeners.remove(viewCallback);
        if (!listeners.isEmpty()) {
            return;
        }
        toggle.enabled = false;
        handler.removeCallbacks(refreshTask);
        SelvalorWidget.refresh(this, false);
    }

    /**
     * Signs out locally. The token is cleared first, so hasSession is false for everything after
     * it. The dispatch epoch and generation are bumped so pending results become stale, and stored
     * intents, wallet, referral, profile and closure state are wiped.
     */
    public final void clearSession(String message) {
        sessionToken = null;
        ((BoxitApi) sessionSaver.api).setPref("session", "");
        DispatchState dispatchState = dispatch;
        // eventTime goes into every StatusEvent, so events built before this point carry an older
        // value.
        dispatchState.eventTime += 1L;
        dispatchState.pendingReply = false;
        dispatchState.waiting = false;
        dispatchState.locked = false;
        ((BoxitApi) dispatchState.store).saveIntent("");
        dispatchState.state = new DispatchConfig();
        api.setPref("state", "");
        generation += 1L;
        phoneLast4 = "";
        pendingRequests = new ArrayList<>();
        alertActive = false;
        decisionInFlight = false;

        // Stops the alert service if it is running, since alerts belong to the session that just
        // ended.
        Service alertService = CbAlertService.instance;
        if (alertService != null) {
            alertService.stopSelf();
        }
        ((BoxitApi) intentStore.store).setPref("wallet_intent", "");

        composeMode = "";
        walletEnabled = false;
        walletTag = "";
        walletOn = false;
        walletAvailable = -1L;
        selectedOrderId = -1L;
        walletStatement.clear();
        bitWriter = null;
        resetWalletIntent();

        walletBalance = -1L;
        walletHeld = 0L;
        walletMode = "on";
        walletData = null;
        lastWidgetRefresh = 0L;
        lastPollTime = 0L;
        skipStoreLocation = false;

        referralEnabled = false;
        activeReferral = "";
        shareLink = "";
        referralBound = false;
        referralBindOpen = false;

        adList = new ArrayList<>();
        adItems = new ArrayList<>();
        charityPct = 0.0;
        adsLoadedAt = 0L;

        resetFlag = false;
        adSubmitting = false;
        challenge = "";
        compose.reset();
        this.message = message;
        // Empty message means a plain sign-out with no error. Non-empty text, such as session
        // expiry from handleError, is shown as an error.
        isError = !message.isEmpty();
        needsName = false;
        needsStore = false;
        needsAttention = false;
        needsProfile = false;
        lastPlace = "";

        knownUser = true;
        newRole = "";
        closureData = null;
        actionInFlight = false;

        closureMessage = "";
        // Clearing closure_seen means the next session announces its latest closure decision
        // again.
        api.setPref("closure_seen", "");

        menuEnabled = false;
        adEnabled = false;
        adsPaid = false;
        adPrice = 0L;
        ads = null;
        restaurantName = "";
        profileSaving = false;
        payDeliveryBusy = false;
        profileDismissed = false;
    }

    @Override
    public final void onCreate() {
        // Setup order matters. prefs, the session saver and the intent store must exist before the
        // session and dispatch state are restored from them, and deviceApi must be built before
        // any network call.
        super.onCreate();
        BoxitApi prefs = new BoxitApi(this);
        api = prefs;
        ApiClient keys = new ApiClient();
        this.sessionSaver = new SessionSaver(prefs, keys);
        BoxitApi store = intentStore = new BoxitApi(prefs);
        this.dispatch = new DispatchState(store);
        ReopenHandler composeCallback = new ReopenHandler(this, 1);
        compose = new ComposeState(composeCallback);
        SessionSaver saver = this.sessionSaver;
        String stored = ((BoxitApi) saver.api).getPref("session");
        String token;
        // The stored session is hex of IV (12 bytes) followed by AES-GCM ciphertext.
        restore: {
            if (!stored.isEmpty()) {
                try {
                    ApiClient cipherKeys = (ApiClient) saver.keys;
                    // Rejects an odd length or more than 4096 hex characters before decoding two
                    // hex characters per byte.
                    if (stored.length() % 2 != 0 || stored.length() > 4096) {
                        throw new IllegalArgumentException();
                    }
                    int length = stored.length() / 2;
                    byte[] bytes = new byte[length];
                    for (int index = 0; index < length; index++) {
                        int offset = index * 2;
                        bytes[index] = (byte) Integer.parseInt(stored.substring(offset, offset + 2), 16);
                    }
                    // 28 bytes is the minimum: a 12-byte IV plus the 16-byte tag of the 128-bit
                    // GCM tag used below.
                    if (length < 28) {
                        throw new IllegalArgumentException("Invalid encrypted session");
                    }
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    SecretKey key = cipherKeys.getSessionKey(false);
                    byte[] iv = Arrays.copyOfRange(bytes, 0, 12);
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                    byte[] plain = cipher.doFinal(bytes, 12, length - 12);
                    Charset charset = StandardCharsets.UTF_8;
                    token = new String(plain, charset);
                    // Only a 43-character base64url token leaves the block with its value. A bad
                    // format, decode error or auth failure falls through, which clears the stored
                    // session and sets token to null.
                    if (token.matches("[A-Za-z0-9_-]{43}")) {
                        break restore;
                    }
                } catch (Exception exception) {}
                ((BoxitApi) saver.api).setPref("session", "");
            }
            token = null;
        }
        this.sessionToken = token;
        role = api.getPref("role");
        orderFare = api.getPref("order_fare");
        // A restored session with no saved role defaults to restaurant. Without a session, role is
        // always cleared.
        if (this.sessionToken != null && role.isEmpty()) {
            role = "restaurant";
        }
        String currentToken = this.sessionToken;
        if (currentToken == null) {
            role = "";
        }
        phoneLoginStep = currentToken == null && "phone".equals(api.getPref("login_step"));
        String entry = api.getPref("entry");
        RoutingConfig config;
        if (entry != null && !entry.isEmpty()) {
            // The entry pref has six pipe-separated fields: a comma list of zones, a flag, a
            // string, two integers and a flag, for example "a,b|1|x|10|20|0". The -1 limit keeps
            // trailing empty fields so the count check stays exact.
            String[] parts = entry.split("\\|", -1);
            if (parts.length != 6) {
                config = RoutingConfig.createAdminDefault();
            } else {
                try {
                    ArrayList zones = new ArrayList<>();
                    for (String part : parts[0].split(",")) {
                        if (!part.isEmpty()) {
                            zones.add(part);
                        }
                    }
                    config = RoutingConfig.create(zones, parts[1].equals("1"), parts[2], Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                            parts[5].equals("1"));
                } catch (NumberFormatException exception) {
                    config = RoutingConfig.createAdminDefault();
                }
            }
        } else {
            config = RoutingConfig.createAdminDefault();
        }
        routing = config;
        referralProgram = api.getPref("referral_program").equals("1");
        String embedded = api.getPref("referral_embedded");
        embeddedReferral = embedded;
        // An embedded referral that doesn't match the JRF1 format is dropped, so referralLink and
        // verifyCode only see valid values.
        if (embedded == null || !embedded.matches("JRF1:[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}:[A-Za-z0-9_-]{22}")) {
            embeddedReferral = "";
        }
        // The install-referral task runs in the background on every start while referral_checked
        // is empty.
        if (api.getPref("referral_checked").isEmpty()) {
            String sourceDir = getApplicationInfo().sourceDir;
            ReferralTask task = new ReferralTask(this, sourceDir, 0);
            executor.execute(task);
        }
        try {
            // Without a session, any leftover dispatch intent is cleared. If that write or the
            // device id write fails, deviceApi stays null and a storage error is shown.
            if (this.sessionToken == null && !intentStore.saveIntent("")) {
                throw new IllegalStateException("Intent storage unavailable");
            }
            ApiClient deviceKeys = new ApiClient();
            BoxitApi prefStore = (BoxitApi) intentStore.store;
            String deviceId = prefStore.getPref("device");
            // A random device id is created once and persisted, then reused on every later start.
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                if (!prefStore.setPref("device", deviceId)) {
                    throw new IllegalStateException("Device storage unavailable");
                }
            }
            deviceApi = new BoxitApi(deviceKeys, deviceId);
        } catch (IllegalStateException exception) {
            message = "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632";
            isError = true;
        }
        try {
            String savedState = api.getPref("state");
            if (this.sessionToken != null && !savedState.isEmpty()) {
                JSONObject object = new JSONObject(savedState);
                // Restaurant sessions restore dispatch config as not waiting, plus state and
                // referral. Other roles restore through applyProfile.
                if (AppUtils.isRestaurantType(role)) {
                    DispatchState dispatchState = this.dispatch;
                    dispatchState.state = BoxitApi.parseRestaurantState(object);
                    dispatchState.waiting = false;
                    applyState(object);
                    parseReferral(object);
                } else {
                    applyProfile(object);
                }
            }
            if (this.sessionToken == null && !api.getPref("onboarding").isEmpty()) {
                String onboarding = api.getPref("onboarding");
                JSONObject object = new JSONObject(onboarding);
                enteredName = object.optString("name");
                phone = object.optString("phone");
                challenge = object.optString("challenge");
                referralCode = object.optString("referral", "");
                boolean known = knownUser = object.optBoolean("known", true);
                newRole = AppUtils.sanitizeRole(object.optString("new_role", ""), known);
                String link = object.optString("wa_link", "");
                // wa-link details are restored only for a valid link with a live challenge, and a
                // status check follows 1500 ms later.
                if (AppUtils.isWhatsAppLink(link) && !challenge.isEmpty()) {
                    waLink = link;
                    waText = object.optString("wa_text", "");
                    waNumber = object.optString("wa_number", "");
                    waFallback = object.optBoolean("wa_fallback", false);
                    handler.postDelayed(otpExpiry, 1500L);
                }
                countdown.endTime = object.optLong("elapsed");
                countdown.altEndTime = object.optLong("wall");
                countdown.switchTime = object.optLong("boot");
            }
        } catch (Exception exception) {}
        try {
            BoxitApi receiverPrefs = api;
            AppActionTask onDownload = new AppActionTask(this, 2);
            ActionReceiver receiver = new ActionReceiver(receiverPrefs, onDownload);
            IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
            // Listens for finished downloads and hands them to AppActionTask code 2. From API 26
            // registration goes through ChannelHelper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.registerReceiver(this, receiver, filter);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Exception exception) {}
    }

    /**
     * Reschedules the poll after the given delay, with at least 1 s: 0 gives 1000 ms and 30 gives
     * 30000 ms. It only cancels when no listener is attached.
     */
    public final void schedulePoll(int delaySeconds) {
        handler.removeCallbacks(refreshTask);
        if (toggle.enabled) {
            handler.postDelayed(refreshTask, Math.max(1, delaySeconds) * 1000L);
        }
    }

    /**
     * Config is fetched only while signed out and when deviceApi exists.
     */
    public final void fetchConfig() {
        if (!hasSession() && deviceApi != null) {
            AppActionTask task = new AppActionTask(this, 0);
            executor.execute(task);
        }
    }

    /**
     * Stores the fix, which may be null, and shows its grade. The message depends on
     * OrdinalUtils.ordinal of the status, while isError depends only on the raw status being 1.
     */
    public final void onLocationResult(TimedLocation result) {
        locating = false;
        lastLocation = result;
        int status = AppUtils.locationQuality(result, SystemClock.elapsedRealtimeNanos(), routing);
        String text;
        if (result == null) {
            text = "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u2014 \u0641\u0639\u0651\u0644 \u0627\u0644\u0645\u0648\u0642\u0639 (GPS) \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629";
        } else {
            RoutingConfig config = routing;
            int ordinal = OrdinalUtils.toZeroBased(status);
            if (ordinal == 0) {
                text = "\u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u2705";
            } else if (ordinal == 2) {
                // The low-accuracy message includes routing.maxAccuracyMeters as the threshold.
                text = "\u062f\u0642\u0629 \u0627\u0644\u0645\u0648\u0642\u0639 \u0636\u0639\u064a\u0641\u0629 (\u0627\u0644\u0645\u0637\u0644\u0648\u0628 \u2264 "
                        + config.maxAccuracyMeters
                        + " \u0645) \u2014 \u0627\u062e\u0631\u062c \u0644\u0645\u0643\u0627\u0646 \u0645\u0643\u0634\u0648\u0641 \u0648\u0623\u0639\u062f \u0627\u0644\u062a\u062d\u062f\u064a\u062f";
            } else if (ordinal == 3) {
                text = "\u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u0648\u0642\u0639 \u0642\u062f\u064a\u0645\u0629 \u2014 \u0623\u0639\u062f \u0627\u0644\u062a\u062d\u062f\u064a\u062f";
            } else if (ordinal == 4) {
                text = "\u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0647\u0645\u064a \u2014 \u0623\u0637\u0641\u0626 \u062a\u0637\u0628\u064a\u0642\u0627\u062a \u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629";
            } else {
                text = "\u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639\u0643 \u0628\u0627\u0644\u0640GPS \u0623\u0648\u0644\u0627\u064b";
            }
        }
        message = text;
        isError = status != 1;
        notifyListeners();
    }

    /**
     * Condenses location state into a code. 2 means locating, 6 a stale weak fix and 1 nothing
     * requested. 3 means a usable fix, 4 another graded fix and 5 waiting or weak. For example, a
     * fix graded 1 while not locating and not stale returns 3.
     */
    public final int locationState() {
        boolean locatingNow = locating;
        boolean waitingForFix = needsLocation && lastLocation == null;
        boolean stale = locationStale;
        boolean hasLocation = locationRequested || lastLocation != null;
        int status = 0;
        TimedLocation location = lastLocation;
        if (location != null) {
            status = AppUtils.locationQuality(location, SystemClock.elapsedRealtimeNanos(), routing);
        }
        if (locatingNow) {
            return 2;
        }
        if (stale && (status == 0 || status == 2)) {
            return 6;
        }
        if (!waitingForFix) {
            if (!hasLocation) {
                return 1;
            }
            if (status != 0 && status != 2) {
                if (status == 1) {
                    return 3;
                }
                return 4;
            }
        }
        return 5;
    }

    /**
     * Ignores null and clears the waiting and stale flags. It persists "lat,lng" so the last fix
     * is remembered.
     */
    public final void setLocation(TimedLocation location) {
        if (location == null) return;

        lastLocation = location;
        needsLocation = false;
        locationStale = false;
        api.setPref("last_loc", location.latitude + "," + location.longitude);
        notifyListeners();
    }

    public final void unlinkDevice() {
        if (!hasSession()) {
            return;
        }
        // The task receives the token before signOut clears it, so the unlink request still
        // carries the session.
        ReferralTask task = new ReferralTask(this, sessionToken, 1);
        executor.execute(task);
        signOut();
    }

    /**
     * Opens the send form and resolves the link as a recipient. Without a session it shows an
     * error instead.
     */
    public final void startPayment(String link) {
        if (!hasSession()) {
            message = "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0623\u0648\u0644\u0627\u064b \u062b\u0645 \u0627\u0641\u062a\u062d \u0631\u0627\u0628\u0637 \u0627\u0644\u062f\u0641\u0639 \u0645\u0646 \u062c\u062f\u064a\u062f";
            isError = true;
            notifyListeners();
            return;
        }
        composeMode = "send";
        bitWriter = null;
        notifyListeners();
        verifyRecipient(link);
    }

    /**
     * Opens the receive screen with an empty receive token, then loads it through WalletLoader
     * mode 0. ReopenHandler code 0 handles the result.
     */
    public final void receiveMoney() {
        if (hasSession() && !busy) {
            String accessToken = sessionToken;
            composeMode = "receive";
            bitWriter = null;
            receiveToken = "";
            message = "\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0631\u0645\u0632 \u0627\u0644\u0627\u0633\u062a\u0644\u0627\u0645\u2026";
            isError = false;
            notifyListeners();
            JsonTask task = new WalletLoader(this, accessToken, 0);
            runJson(task, new ReopenHandler(this, 0), "\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0631\u0645\u0632 \u0627\u0644\u0627\u0633\u062a\u0644\u0627\u0645 \u2014 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629");
        }
    }

    /**
     * Opens the scanner for a new payment, but resumes a stored transfer through openWallet when
     * one exists.
     */
    public final void scanToPay() {
        if (!hasSession() || busy) {
            return;
        }
        // A pending transfer on the device takes precedence over scanning.
        String[] parts = intentStore.getWalletIntentParts();
        String pendingIntentId = parts.length == 5 ? parts[0] : "";
        if (!pendingIntentId.isEmpty()) {
            openWallet();
            return;
        }
        composeMode = "scan";
        bitWriter = null;
        resetWalletIntent();
        message = "\u0648\u062c\u0651\u0647 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0646\u062d\u0648 \u0631\u0645\u0632 QR \u0644\u062f\u0649 \u0627\u0644\u0645\u0633\u062a\u0644\u0645";
        isError = false;
        notifyListeners();
    }

    /**
     * Opens the wallet screen. A transfer stored on the device is resumed. Otherwise the wallet is
     * loaded through WalletLoader mode 1 and ReopenHandler code 3.
     */
    public final void openWallet() {
        if (!hasSession()) {
            return;
        }
        composeMode = "wallet";
        bitWriter = null;
        receiveToken = "";
        resetWalletIntent();
        message = "";
        isError = false;
        notifyListeners();

        String[] parts = intentStore.getWalletIntentParts();
        String pendingIntentId = parts.length == 5 ? parts[0] : "";
        if (!pendingIntentId.isEmpty()) {
            // Resume the transfer saved on the device.
            startTransfer();
            return;
        }
        String accessToken = sessionToken;
        JsonTask task = new WalletLoader(this, accessToken, 1);
        runJson(task, new ReopenHandler(this, 3), "\u062a\u0639\u0630\u0631 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u062d\u0641\u0638\u0629 \u2014 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629");
    }

    /**
     * Copies the pay_delivery object into wallet fields. Missing keys give defaults: off flags,
     * hold 0 and available -1.
     */
    public final void applyWallet(JSONObject wallet) {
        walletOn = wallet.optBoolean("on", false);
        walletEnough = wallet.optBoolean("enough", false);

        String mode = wallet.optString("mode", "on");
        // Any mode other than "off" or "hidden" is stored as "on".
        walletMode = mode.equals("off") || mode.equals("hidden") ? mode : "on";

        holdAmount = Math.max(0L, wallet.optLong("hold", 0L));
        walletAvailable = wallet.optLong("available", -1L);
    }
}
