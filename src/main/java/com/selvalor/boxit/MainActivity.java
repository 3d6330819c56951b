package com.selvalor.boxit;

import app.api.BoxitApi;
import app.callbacks.ActionClickListener;
import app.callbacks.MenuActionListener;
import app.callbacks.ActionRunner;
import app.callbacks.AppActionTask;
import app.callbacks.ReceiverRegistry;
import app.callbacks.ChannelHelper;
import app.callbacks.CheckedChangeListener;
import app.callbacks.CountdownTicker;
import app.callbacks.DialogClickHandler;
import app.callbacks.DialogClickListener;
import app.callbacks.DialogShowListener;
import app.callbacks.DialogUpdateTask;
import app.callbacks.DismissFlagReset;
import app.callbacks.DismissHandler;
import app.callbacks.FieldWatcher;
import app.callbacks.HistoryUpdater;
import app.callbacks.InsetsListener;
import app.callbacks.InsetsPaddingListener;
import app.callbacks.UiTask;
import app.callbacks.MainActivityCallbacks;
import app.callbacks.MainClickListener;
import app.callbacks.MainStateListener;
import app.callbacks.CloseRequestTask;
import app.callbacks.ReopenHandler;
import app.callbacks.RunnableClickListener;
import app.callbacks.StatusPollTask;
import app.callbacks.UiAction;
import app.callbacks.ViewClickListener;
import app.callbacks.VoidCallback;
import app.device.PrinterHelper;
import app.ui.AdCarousel;
import app.ui.BoardView;
import app.ui.CameraPreview;
import app.ui.ClosureDialog;
import app.ui.CropLoadTask;
import app.ui.DecodeThreadFactory;
import app.ui.MapTileView;
import app.ui.OtpInputView;
import app.ui.ResultViews;
import app.ui.Styles;
import app.ui.SwipeButton;
import app.ui.WeeklyProfitChart;
import app.util.ActiveOrder;
import app.util.AppUtils;
import app.util.CashbackRequest;
import app.util.ColorTheme;
import app.util.DispatchConfig;
import app.util.RateGate;
import app.util.ItemCollector;
import app.util.DispatchState;
import app.util.OrdinalUtils;
import app.util.PayLinks;
import app.util.RoutingConfig;
import app.util.SessionInfo;
import app.util.SessionSaver;
import app.util.TimedLocation;
import app.util.UpdateInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity implements VoidCallback {
    public Button resendButton;
    public Button laterButton;
    public Button retryButton;
    public TextView profileHintView;
    public Button actionButton;
    public boolean welcomeShown;
    public Button gpsButton;
    public ClosureDialog closureDialog;
    public OtpInputView codeInput;
    public boolean closeRequestShown;
    public SwipeButton swipeButton;
    public TextView closureBanner;
    public boolean pendingLocationRequest;
    public ResultViews adPhotoPicker;
    public AlertDialog orderDialog;
    public Button walletButton;
    public Button receiveButton;
    public boolean notificationsAsked;
    public Button sendButton;
    public boolean locationPromptShown;
    public Button retryTransferButton;
    public Button copyCodeButton;
    public TextView walletBalanceView;
    public TextView receiveCodeView;
    public TextView permanentNoteView;
    public TextView sendRecipientView;
    public LinearLayout walletLogList;
    public BoardView qrView;
    public EditText recipientCodeInput;
    public EditText pointsInput;
    public EditText sendNoteInput;
    public EditText referralInput;
    public BoxitApp app;
    public Button pasteReferralButton;
    public ScrollView scrollView;
    public AdCarousel adCarousel;
    public LinearLayout contentLayout;
    public Runnable pendingAction;
    public LinearLayout formLayout;
    public TextView statusToggle;
    public LinearLayout ordersList;
    public OtpInputView sideDrawer;
    public String lastOrdersSignature = "";
    public TextView menuIcon;
    public boolean showingHistory;
    public TextView shareReferralView;
    public LinearLayout historyList;
    public LinearLayout balanceBar;
    public CameraPreview cameraView;
    public TextView balanceView;
    public Button scanQrButton;
    public TextView updateBanner;
    public Button pasteScanButton;
    public final ArrayList<JSONObject> historyWeeks = new ArrayList<>();
    public boolean resumed;
    public boolean historyHasMore;
    public UiAction pendingBluetoothAction;
    public boolean historyLoading;
    public boolean bluetoothAsked;
    public String historyError;
    public boolean printing;
    public TextView statusView;
    public MapTileView mapView;
    public TextView titleView;
    public TextView fareLabel;
    public TextView locationStatus;
    public EditText nameInput;
    public Button nextButton;
    public EditText phoneInput;
    public Button pickLocationButton;
    public EditText orderNoteInput;
    public final ArrayList<Button> roleButtons = new ArrayList<>();
    public EditText prepTimeInput;
    public LinearLayout profileCard;
    public EditText fareInput;
    public EditText profileNameInput;
    public EditText addressInput;
    public EditText profileAddressInput;
    public boolean userEditedOrder;
    public Button profileLocationButton;
    public Button submitButton;
    public Button profileSaveButton;
    public String currentScreen = "";
    public String currentRole = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StatusPollTask refreshTask = new StatusPollTask(this);
    public String walletLogSignature = "";
    public String lastDrawerSignature = "";
    public String lastMapKey = "";
    public String lastDialogId = "";
    public final HashSet<String> dismissedAlertIds = new HashSet<>();
    public final ArrayDeque<ItemCollector> printQueue = new ArrayDeque<>();

    public final LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        return layout;
    }

    @Override
    public final void invoke() {
        String screen = app.currentScreen();
        if (!screen.equals("main")) {
            showingHistory = false;
        } else if (showingHistory) {
            screen = "history";
        }
        String role = app.routing.serialize();
        if (screen.equals("pending")) role += ((DispatchConfig) app.dispatch.state).approvalStatus;
        if (!currentScreen.equals(screen)) {
            currentScreen = screen;
            currentRole = role;
            rebuildScreen();
        } else if ((screen.equals("entry") || screen.equals("onboarding") || screen.equals("otp") || screen.equals("otp_wa") || screen.equals("pending"))
                && !role.equals(currentRole)) {
            currentRole = role;
            rebuildScreen();
        }
        updateViews();
        showAlertDialog();
    }

    public final void addAdCarousel(LinearLayout parent) {
        adCarousel = new AdCarousel(this);
        adCarousel.callback = new MainActivityCallbacks(this);
        parent.addView(adCarousel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dotsParams.bottomMargin = Styles.dp(this, 10.0F);
        parent.addView(adCarousel.dotContainer, dotsParams);
    }

    public final void addWithTopMargin(LinearLayout parent, View view, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Styles.dp(this, topMarginDp);
        parent.addView(view, params);
    }

    public final void handleLocationRequest(DispatchConfig config) {
        if (!resumed) {
            return;
        }
        OtpInputView drawer = sideDrawer;
        if (drawer == null || drawer.busy) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean isRestaurant = AppUtils.isRestaurantType(app.role);
        boolean alreadySet = config.locationProposalPending || app.skipStoreLocation;
        long lastAuto = app.lastAutoLocationAt;
        long promptAt = app.nextPromptAt;
        boolean busy = app.locating || locationPromptShown;
        // 1: nothing, 2: silent automatic fix, 3: ask the owner to pin the store now
        int action;
        if (isRestaurant && !busy) {
            if (config.forced) {
                action = now >= promptAt ? 3 : 1;
            } else if ("device_auto".equals(config.source) && config.setupRequired && !alreadySet
                    && (lastAuto == 0L || now - lastAuto >= 600000L)) {
                action = 2;
            } else {
                action = 1;
            }
        } else {
            action = 1;
        }
        if (action == 2) {
            app.lastAutoLocationAt = now;
            requestLocationThen(new ActionRunner(this, 18));
            return;
        }
        if (action == 3) {
            locationPromptShown = true;
            new AlertDialog.Builder(this)
                    .setTitle("\ud83d\udccd \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u062a\u0637\u0644\u0628 \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643")
                    .setMessage(new StringBuilder().append(config.message.isEmpty() ? "" : config.message + "\n\n")
                            .append("\u062a\u0623\u0643\u062f \u0625\u0646\u0643 \u062f\u0627\u062e\u0644 \u0627\u0644\u0645\u0637\u0639\u0645\u060c \u0648\u0628\u0639\u062f\u0647\u0627 \u0627\u0636\u063a\u0637 \u00ab\u062d\u062f\u0651\u062f \u0627\u0644\u0622\u0646\u00bb. \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0628\u062a\u0648\u0627\u0641\u0642 \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0642\u0639.")
                            .toString())
                    .setCancelable(false)
                    .setPositiveButton("\u062d\u062f\u0651\u062f \u0627\u0644\u0622\u0646", new DialogClickHandler(this, 1))
                    .setNegativeButton("\u0644\u0627\u062d\u0642\u0627\u064b", new DialogClickHandler(this, 2))
                    .show();
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (sideDrawer != null && sideDrawer.busy && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sideDrawer.hide();
                return true;
            }
        } else if (currentScreen.equals("scan") && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                app.openWallet();
                return true;
            }
        } else if (showingHistory && currentScreen.equals("history") && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                showingHistory = false;
                invoke();
                return true;
            }
        } else {
            String backTarget;
            if (currentScreen != null) {
                switch (currentScreen) {
                    case "signup_location":
                    case "signup_name":
                        backTarget = "signup";
                        break;
                    case "otp_wa":
                    case "otp":
                        backTarget = "phone";
                        break;
                    case "wallet":
                        backTarget = "main";
                        break;
                    case "send":
                    case "receive":
                        backTarget = "wallet";
                        break;
                    case "onboarding":
                        backTarget = "entry";
                        break;
                    default:
                        backTarget = null;
                        break;
                }
            } else {
                backTarget = null;
            }
            if (backTarget == null || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && !app.busy) {
                switch (backTarget) {
                    case "signup":
                        if (app.requestPending) {
                            break;
                        }
                        if (app.signupStep > 0) {
                            app.signupStep = 0;
                            app.message = "";
                            app.isError = false;
                            app.notifyListeners();
                            return true;
                        }
                        app.signupToken = "";
                        app.roleHint = "";
                        app.signupName = "";
                        app.message = "";
                        app.isError = false;
                        app.notifyListeners();
                        break;
                    case "wallet":
                        app.openWallet();
                        return true;
                    case "main":
                        app.composeMode = "";
                        app.bitWriter = null;
                        app.receiveToken = "";
                        app.resetWalletIntent();
                        app.message = "";
                        app.isError = false;
                        app.notifyListeners();
                        return true;
                    case "phone":
                        app.resetOnboarding();
                        return true;
                    default:
                        if (!app.hasSession() && app.challenge.isEmpty()) {
                            app.generation += 1L;
                            app.requestPending = false;
                            app.role = "";
                            app.message = "";
                            app.isError = false;
                            app.api.setPref("role", "");
                            app.phoneLoginStep = false;
                            app.api.setPref("login_step", "");
                            app.notifyListeners();
                            app.fetchConfig();
                            return true;
                        }
                        break;
                }
            }
        }
        return true;
    }

    public final void rebuildScreen() {
        adCarousel = null;
        closureBanner = null;
        if (cameraView != null) {
            cameraView.closeCamera();
            cameraView = null;
        }
        scanQrButton = null;
        pasteScanButton = null;
        mapView = null;
        String text = "";
        lastMapKey = "";
        locationStatus = null;
        nextButton = null;
        pickLocationButton = null;
        roleButtons.clear();
        profileCard = null;
        profileNameInput = null;
        profileAddressInput = null;
        profileLocationButton = null;
        profileSaveButton = null;
        laterButton = null;
        profileHintView = null;
        gpsButton = null;
        addressInput = null;
        walletButton = null;
        referralInput = null;
        pasteReferralButton = null;
        walletLogSignature = null;
        boolean isReceive = currentScreen.equals("receive");
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        float brightness;
        if (isReceive) {
            brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        } else {
            brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        if (attributes.screenBrightness != brightness) {
            attributes.screenBrightness = brightness;
            getWindow().setAttributes(attributes);
        }
        scrollView.removeAllViews();
        balanceBar.setVisibility(!currentScreen.equals("history") && !currentScreen.equals("wallet")
                ? View.GONE : View.VISIBLE);
        balanceView.setText("");
        contentLayout = createVerticalLayout();
        contentLayout.setGravity(Gravity.CENTER);
        int pad = Styles.dp(this, 24.0F);
        contentLayout.setPadding(pad, pad, pad, pad);
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        formLayout = createVerticalLayout();
        formLayout.setPadding(Styles.dp(this, 16.0F), Styles.dp(this, 12.0F), Styles.dp(this, 16.0F), Styles.dp(this, 16.0F));
        formLayout.setBackground(Styles.roundedStrokeBackground(this, 22));
        addWithTopMargin(contentLayout, formLayout, 0);
        statusView = Styles.createLabel(this, "", 16.0F, false);
        statusView.setId(R.id.status);
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusView.setPadding(Styles.dp(this, 12.0F), Styles.dp(this, 8.0F), Styles.dp(this, 12.0F), Styles.dp(this, 8.0F));
        if (currentScreen.equals("entry")) {
            addAdCarousel(formLayout);
            addWithTopMargin(formLayout, Styles.createLabel(this, "\u0627\u062e\u062a\u0631 \u0646\u0648\u0639 \u062d\u0633\u0627\u0628\u0643", 22.0F, true),
                    4);
            for (String role : (List<String>) app.routing.roles) {
                View button = createActionButton(RoutingConfig.roleName(role), new UiAction(this, role, 3));
                button.setContentDescription("customer".equals(role)
                        ? "\u0627\u0641\u062a\u062d \u0643\u0627\u0634 \u0628\u0627\u0643 \u0644\u0644\u0632\u0628\u0627\u0626\u0646"
                        : "\u062a\u0633\u062c\u064a\u0644 ".concat(RoutingConfig.roleName(role)));
                addWithTopMargin(formLayout, button, 10);
            }
            if (!app.routing.customerEnabled) {
                Button customer = new Button(this);
                customer.setText(RoutingConfig.roleName("customer").concat("  \u00b7  \u0642\u0631\u064a\u0628\u0627\u064b"));
                customer.setAllCaps(false);
                customer.setTextColor(Styles.style.hintColor);
                customer.setBackground(Styles.solidRoundedDrawable(this, Styles.style.borderColor, 14));
                customer.setEnabled(false);
                customer.setClickable(false);
                customer.setFocusable(false);
                customer.setId(R.id.entry_customer_soon);
                customer.setContentDescription("\u0645\u0633\u062a\u062e\u062f\u0645 \u2014 \u0642\u0631\u064a\u0628\u0627\u064b\u060c \u063a\u064a\u0631 \u0645\u062a\u0627\u062d \u062d\u0627\u0644\u064a\u0627\u064b");
                addWithTopMargin(formLayout, customer, 10);
            }
        } else {
            String nextLabel = "\u0627\u0644\u062a\u0627\u0644\u064a";
            if (currentScreen.equals("login_location")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u0648\u064a\u0646 \u0625\u0646\u062a\u061f", 24.0F, true), 0);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u062d\u062f\u0651\u062f\u0644\u0646\u0627 \u0645\u0648\u0642\u0639\u0643 \u0644\u0646\u0648\u0635\u0651\u0644\u0643 \u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0623\u0633\u0631\u0639.",
                        15.0F, false), 4);
                mapView = new MapTileView(this);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(Styles.dp(this, 240.0F), (int) (metrics.heightPixels * 0.42F)));
                mapParams.topMargin = Styles.dp(this, 12.0F);
                formLayout.addView(mapView, mapParams);
                locationStatus = Styles.createLabel(this, "", 15.0F, false);
                locationStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                addWithTopMargin(formLayout, locationStatus, 8);
                pickLocationButton = new Button(this);
                pickLocationButton.setText("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639\u064a");
                pickLocationButton.setAllCaps(false);
                pickLocationButton.setTextColor(Styles.style.buttonColor);
                pickLocationButton.setBackground(Styles.solidRoundedDrawable(this, Styles.style.borderColor, 14));
                pickLocationButton.setOnClickListener(new MainClickListener(this, 0));
                addWithTopMargin(formLayout, pickLocationButton, 10);
                nextButton = createActionButton(nextLabel, new AppActionTask(app, 15));
                nextButton.setId(R.id.request_otp);
                addWithTopMargin(formLayout, nextButton, 10);
                mainHandler.post(new ActionRunner(this, 12));
            } else if (currentScreen.equals("onboarding")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u0631\u0642\u0645\u0643", 24.0F, true), 0);
                nameInput = null;
                phoneInput = createInputField(R.id.phone, "\u0631\u0642\u0645 \u0648\u0627\u062a\u0633\u0627\u0628", app.phone, true);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0627\u0643\u062a\u0628 \u0631\u0642\u0645\u0643 \u0648\u0628\u064a\u0648\u0635\u0644\u0643 \u0631\u0645\u0632 \u0639\u0644\u0649 \u0648\u0627\u062a\u0633\u0627\u0628 \u2014 \u0625\u0630\u0627 \u062d\u0633\u0627\u0628\u0643 \u0645\u0648\u062c\u0648\u062f \u0628\u062a\u0641\u0648\u062a \u0641\u0648\u0631\u0627\u064b.",
                        15.0F, false), 4);
                addWithTopMargin(formLayout, phoneInput, 8);
                phoneInput.addTextChangedListener(new FieldWatcher(this, 0));
                if (app.referralProgram || app.hasReferralCode()) {
                    int referralId = View.generateViewId();
                    // A full referral link carries the 8-character code at positions 5..13
                    if (!app.embeddedReferral.isEmpty()) {
                        String link = app.embeddedReferral;
                        if (link != null && link.matches("JRF1:[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}:[A-Za-z0-9_-]{22}")) {
                            text = link.substring(5, 13);
                        }
                    } else {
                        text = app.referralCode;
                    }
                    referralInput = createInputField(referralId,
                            "\u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)",
                            text, false);
                    referralInput.setTextDirection(View.TEXT_DIRECTION_LTR);
                    referralInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
                    referralInput.addTextChangedListener(new FieldWatcher(this, 1));
                    addWithTopMargin(formLayout, referralInput, 8);
                    if (!app.hasReferralCode()) {
                        pasteReferralButton = createActionButton("\u0644\u0635\u0642 \u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629",
                                new ActionRunner(this, 13));
                        addWithTopMargin(formLayout, pasteReferralButton, 6);
                    }
                }
                submitButton = createActionButton("\u0623\u0631\u0633\u0644 \u0631\u0645\u0632 \u0627\u0644\u062a\u062d\u0642\u0642",
                        new ActionRunner(this, 14));
                submitButton.setId(R.id.request_otp);
                addWithTopMargin(formLayout, submitButton, 10);
                if (app.routing.roles.contains("customer")) {
                    TextView customer = Styles.createLabel(this,
                            "\u0632\u0628\u0648\u0646 \u0648\u0628\u062f\u0643 \u062a\u0637\u0644\u0628\u061f \u0627\u0641\u062a\u062d \u00ab\u0643\u0627\u0634 \u0628\u0627\u0643\u00bb",
                            15.0F, false);
                    customer.setTextColor(-11918527);
                    customer.setMinHeight(Styles.dp(this, 44.0F));
                    customer.setGravity(Gravity.CENTER);
                    customer.setContentDescription("\u0627\u0641\u062a\u062d \u0643\u0627\u0634 \u0628\u0627\u0643 \u0644\u0644\u0632\u0628\u0627\u0626\u0646");
                    customer.setOnClickListener(new MainClickListener(this, 1));
                    addWithTopMargin(formLayout, customer, 8);
                }
                actionButton = null;
            } else if (currentScreen.equals("otp")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u0623\u062f\u062e\u0644 \u0631\u0645\u0632 \u0627\u0644\u062a\u062d\u0642\u0642",
                        22.0F, true), 0);
                if (app.phone.length() >= 2) {
                    text = app.phone.substring(app.phone.length() - 2);
                }
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0631\u0645\u0632 \u0648\u0627\u062a\u0633\u0627\u0628 \u0625\u0644\u0649 \u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0645\u0646\u062a\u0647\u064a \u0628\u0640 "
                        + text, 16.0F, false), 0);
                List<?> roles = app.routing.roles;
                if (!app.knownUser && roles != null && (roles.contains("delegate") || roles.contains("customer"))) {
                    addRoleButtons(formLayout);
                }
                codeInput = new OtpInputView(this, app.compose, new ActionRunner(this, 15));
                addWithTopMargin(formLayout, codeInput, 0);
                retryButton = createActionButton("\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        new ActionRunner(this, 16));
                addWithTopMargin(formLayout, retryButton, 8);
                resendButton = createActionButton("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0625\u0631\u0633\u0627\u0644",
                        new ActionRunner(this, 17));
                addWithTopMargin(formLayout, resendButton, 8);
                actionButton = createActionButton("\u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0631\u0642\u0645",
                        new AppActionTask(app, 7));
                addWithTopMargin(formLayout, actionButton, 8);
                View input = codeInput.inputField;
                input.requestFocus();
                input.post(new UiTask(codeInput, 1));
                // Capture a background location only when permission was already granted
                if (ReceiverRegistry.hasLocationPermission(this) && !app.locating) {
                    ReceiverRegistry.requestCurrentLocation(this, new BoxitApi(new ReopenHandler(app, 5)));
                }
            } else if (currentScreen.equals("otp_wa")) {
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0623\u0643\u0651\u062f \u0631\u0642\u0645\u0643 \u0639\u0628\u0631 \u0648\u0627\u062a\u0633\u0627\u0628",
                        22.0F, true), 0);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0627\u0636\u063a\u0637 \u0627\u0644\u0632\u0631\u060c \u0628\u064a\u0641\u062a\u062d \u0648\u0627\u062a\u0633\u0627\u0628 \u0648\u0645\u0639\u0647 \u0631\u0633\u0627\u0644\u0629 \u062c\u0627\u0647\u0632\u0629 \u2014 \u0627\u0636\u063a\u0637 \u00ab\u0625\u0631\u0633\u0627\u0644\u00bb \u0648\u0627\u0631\u062c\u0639 \u0644\u0647\u0648\u0646.",
                        15.0F, false), 4);
                List<?> roles = app.routing.roles;
                if (!app.knownUser && roles != null && (roles.contains("delegate") || roles.contains("customer"))) {
                    addRoleButtons(formLayout);
                }
                submitButton = createActionButton("\u0627\u0631\u0633\u0644 \u0639\u0628\u0631 \u0648\u0627\u062a\u0633\u0627\u0628",
                        new ActionRunner(this, 0));
                submitButton.setId(R.id.request_otp);
                submitButton.setBackground(Styles.solidRoundedDrawable(this, -14714289, 14));
                addWithTopMargin(formLayout, submitButton, 12);
                Button fallback;
                if (app.waFallback) {
                    fallback = createActionButton("\u0645\u0627 \u0639\u0646\u062f\u0643 \u0648\u0627\u062a\u0633\u0627\u0628 \u0639\u0644\u0649 \u0647\u0627\u0644\u062c\u0647\u0627\u0632\u061f \u0627\u0628\u0639\u062a\u0648\u0644\u064a \u0627\u0644\u0631\u0645\u0632",
                            new AppActionTask(app, 8));
                } else {
                    fallback = null;
                }
                resendButton = fallback;
                if (fallback != null) {
                    fallback.setTextColor(Styles.style.buttonColor);
                    resendButton.setBackground(Styles.solidRoundedDrawable(this, Styles.style.borderColor, 14));
                    addWithTopMargin(formLayout, resendButton, 8);
                }
                actionButton = null;
            } else if (currentScreen.equals("signup_name")) {
                boolean isRestaurant = AppUtils.isRestaurantRole(app.roleHint);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        isRestaurant
                        ? "\u0627\u0644\u062e\u0637\u0648\u0629 \u0661 \u0645\u0646 \u0662 \u00b7 \u0627\u0633\u0645 \u0645\u0637\u0639\u0645\u0643"
                        : "\u0627\u0633\u0645\u0643", 22.0F, true), 0);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        isRestaurant
                        ? "\u0627\u0644\u0627\u0633\u0645 \u064a\u0644\u064a \u0628\u064a\u0634\u0648\u0641\u0647 \u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0648\u0627\u0644\u0632\u0628\u0627\u0626\u0646."
                        : "\u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u0643 \u0627\u0644\u0643\u0627\u0645\u0644.",
                        15.0F, false), 4);
                nameInput = createInputField(R.id.restaurant_name,
                        isRestaurant ? "\u0627\u0633\u0645 \u0627\u0644\u0645\u0637\u0639\u0645" : "\u0627\u0633\u0645\u0643",
                        app.signupName, false);
                nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
                addWithTopMargin(formLayout, nameInput, 8);
                submitButton = createActionButton(!isRestaurant ? "\u062a\u0633\u062c\u064a\u0644" : nextLabel, new ActionRunner(this, 1));
                submitButton.setId(R.id.request_otp);
                addWithTopMargin(formLayout, submitButton, 10);
            } else if (currentScreen.equals("signup_location")) {
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0627\u0644\u062e\u0637\u0648\u0629 \u0662 \u0645\u0646 \u0662 \u00b7 \u0648\u064a\u0646 \u0645\u0637\u0639\u0645\u0643\u061f",
                        22.0F, true), 0);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0648\u0642\u0651\u0641 \u0628\u0627\u0644\u0645\u0637\u0639\u0645 \u0648\u0627\u0636\u063a\u0637 \u00ab\u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643\u00bb\u060c \u0648\u0627\u0643\u062a\u0628 \u0639\u0646\u0648\u0627\u0646 \u0642\u0635\u064a\u0631 \u2014 \u0645\u0634 \u0643\u0644 \u0627\u0644\u0643\u0628\u0627\u062a\u0646 \u0628\u064a\u0641\u0647\u0645\u0648\u0627 \u0628\u0627\u0644\u062e\u0631\u0627\u0626\u0637.",
                        15.0F, false), 4);
                Button button = createActionButton("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643 \u0628\u0627\u0644\u0640GPS",
                        new UiAction(this, null, 4));
                button.setContentDescription("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643 \u0628\u0627\u0644\u0640GPS");
                gpsButton = button;
                addWithTopMargin(formLayout, button, 8);
                addressInput = createInputField(View.generateViewId(),
                        "\u0627\u0644\u0639\u0646\u0648\u0627\u0646 (\u0645\u062b\u0627\u0644: \u0642\u0631\u0628 \u0645\u062d\u0637\u0629 \u0627\u0644\u0648\u0642\u0648\u062f \u2014 \u0627\u0644\u062d\u0627\u0636\u0631)",
                        app.signupAddress, false);
                addressInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
                addWithTopMargin(formLayout, addressInput, 8);
                submitButton = createActionButton("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0637\u0639\u0645", new ActionRunner(this, 2));
                submitButton.setId(R.id.request_otp);
                addWithTopMargin(formLayout, submitButton, 10);
            } else if (currentScreen.equals("store_location")) {
                TextView icon = Styles.createLabel(this, "\ud83d\udccd", 72.0F, false);
                icon.setGravity(Gravity.CENTER);
                addWithTopMargin(formLayout, icon, 24);
                TextView title = Styles.createLabel(this,
                        "\u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643", 26.0F, true);
                title.setGravity(Gravity.CENTER);
                addWithTopMargin(formLayout, title, 12);
                TextView hint = Styles.createLabel(this,
                        "\u0644\u0627\u0632\u0645 \u062a\u062d\u062f\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643 \u0644\u062a\u0643\u0645\u0651\u0644. \u0648\u0642\u0651\u0641 \u062c\u0648\u0651\u0627 \u0627\u0644\u0645\u0637\u0639\u0645 \u0648\u0627\u0636\u063a\u0637 \u0627\u0644\u0632\u0631 \u062a\u062d\u062a.\n\u0627\u0644\u0645\u0648\u0642\u0639 \u0628\u064a\u062a\u062b\u0628\u0651\u062a \u0645\u0631\u0629 \u0648\u062d\u062f\u0629\u060c \u0648\u0645\u0646\u0651\u0648 \u0628\u062a\u0646\u062d\u0633\u0628 \u0623\u062c\u0631\u0629 \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0644\u0644\u0632\u0628\u0648\u0646.",
                        17.0F, false);
                hint.setGravity(Gravity.CENTER);
                addWithTopMargin(formLayout, hint, 10);
                AppActionTask afterLocation = new AppActionTask(app, 9);
                Button button = createActionButton("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643 \u0647\u0644\u0651\u0642",
                        new UiAction(this, afterLocation, 4));
                button.setContentDescription("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643 \u0647\u0644\u0651\u0642");
                gpsButton = button;
                addWithTopMargin(formLayout, button, 20);
            } else if (currentScreen.equals("pending")) {
                addAccountCard(formLayout);
                DispatchConfig config = (DispatchConfig) app.dispatch.state;
                boolean rejected = config != null && "rejected".equals(config.approvalStatus);
                TextView icon = Styles.createLabel(this, rejected ? "\u270b" : "\u23f3", 72.0F, false);
                icon.setGravity(Gravity.CENTER);
                addWithTopMargin(formLayout, icon, 24);
                TextView title = Styles.createLabel(this,
                        rejected
                        ? "\u0627\u0646\u0631\u0641\u0636 \u0637\u0644\u0628 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0637\u0639\u0645"
                        : "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0631\u0627\u062c\u0639\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629",
                        26.0F, true);
                title.setGravity(Gravity.CENTER);
                addWithTopMargin(formLayout, title, 12);
                if (config != null) {
                    text = config.restaurantName;
                }
                TextView hint = Styles.createLabel(this,
                        rejected
                        ? config.approvalNote.isEmpty()
                        ? "\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0644\u062a\u0639\u0631\u0641 \u0627\u0644\u0633\u0628\u0628."
                        : "\u0627\u0644\u0633\u0628\u0628: " + config.approvalNote
                        : new StringBuilder("\u0627\u0633\u062a\u0644\u0645\u0646\u0627 \u0637\u0644\u0628 \u062a\u0633\u062c\u064a\u0644 ")
                        .append(text.isEmpty() ? "\u0645\u0637\u0639\u0645\u0643" : "\u00ab" + text + "\u00bb")
                        .append(". \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0628\u062a\u0631\u0627\u062c\u0639 \u0627\u0644\u0627\u0633\u0645 \u0648\u0627\u0644\u0645\u0648\u0642\u0639\u060c \u0648\u0623\u0648\u0644 \u0645\u0627 \u062a\u0648\u0627\u0641\u0642 \u0628\u062a\u0642\u062f\u0631 \u062a\u0637\u0644\u0628 \u0643\u0627\u0628\u062a\u0646 \u0645\u0646 \u0647\u0648\u0646.")
                        .toString(), 17.0F, false);
                hint.setGravity(Gravity.CENTER);
                addWithTopMargin(formLayout, hint, 10);
                actionButton = createActionButton("\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629",
                        new AppActionTask(app, 10));
                addWithTopMargin(formLayout, actionButton, 20);
            } else if (currentScreen.equals("history")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u0627\u0644\u0633\u062c\u0644\u0627\u062a", 22.0F, true), 8);
                historyList = createVerticalLayout();
                historyList.setPadding(0, 0, 0, Styles.dp(this, 12.0F));
                addWithTopMargin(formLayout, historyList, 8);
                historyWeeks.clear();
                historyHasMore = false;
                historyLoading = false;
                historyError = null;
                balanceView.setText("\u0623\u0631\u0628\u0627\u062d\u064a \u0645\u0646 \u0627\u0644\u0637\u0644\u0628\u0627\u062a: \u2014");
                renderHistory();
                loadHistory(0);
            } else if (currentScreen.equals("main")) {
                addAdCarousel(formLayout);
                addAccountCard(formLayout);
                closureBanner = Styles.createLabel(this, "", 16.0F, true);
                closureBanner.setBackground(Styles.activityBackground(this, 14));
                int bannerPadding = Styles.dp(this, 12.0F);
                closureBanner.setPadding(bannerPadding, bannerPadding, bannerPadding, bannerPadding);
                closureBanner.setVisibility(View.GONE);
                closureBanner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                addWithTopMargin(formLayout, closureBanner, 8);
                titleView = Styles.createLabel(this, getString(R.string.swipe_order), 20.0F, true);
                addWithTopMargin(formLayout, titleView, 12);
                fareLabel = Styles.createLabel(this,
                        "\u0623\u062c\u0631\u0629 \u0627\u0644\u0637\u0644\u0628 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)",
                        16.0F, true);
                addWithTopMargin(formLayout, fareLabel, 8);
                fareInput = createInputField(View.generateViewId(), "", app.orderFare, false);
                fareInput.setHint(null);
                fareInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                fareInput.setTextDirection(View.TEXT_DIRECTION_LTR);
                fareInput.setContentDescription("\u0623\u062c\u0631\u0629 \u0627\u0644\u0637\u0644\u0628 \u0628\u0627\u0644\u0644\u064a\u0631\u0629 \u0627\u0644\u062c\u062f\u064a\u062f\u0629");
                fareInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
                fareInput.addTextChangedListener(new FieldWatcher(this, 2));
                addWithTopMargin(formLayout, fareInput, 8);
                orderNoteInput = createInputField(R.id.order_note, getString(R.string.order_note_hint), app.label, false);
                orderNoteInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                orderNoteInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                orderNoteInput.addTextChangedListener(new FieldWatcher(this, 3));
                addWithTopMargin(formLayout, orderNoteInput, 0);
                prepTimeInput = createInputField(View.generateViewId(),
                        "\u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632 (\u062f\u0642\u0627\u0626\u0642)",
                        app.prepTime, false);
                prepTimeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                prepTimeInput.setTextDirection(View.TEXT_DIRECTION_LTR);
                prepTimeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                prepTimeInput.addTextChangedListener(new FieldWatcher(this, 4));
                addWithTopMargin(formLayout, prepTimeInput, 8);
                swipeButton = new SwipeButton(this);
                swipeButton.listener = new MainActivityCallbacks(this);
                LinearLayout.LayoutParams swipeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Styles.dp(this, 76.0F));
                swipeParams.topMargin = Styles.dp(this, 28.0F);
                formLayout.addView(swipeButton, swipeParams);
                ordersList = createVerticalLayout();
                ordersList.setId(R.id.orders_list);
                lastOrdersSignature = "";
                ordersList.setPadding(0, 0, 0, Styles.dp(this, 12.0F));
                addWithTopMargin(formLayout, ordersList, 12);
                AppActionTask afterLocation = new AppActionTask(app, 9);
                Button button = createActionButton("\u0627\u0642\u062a\u0631\u062d \u0645\u0648\u0642\u0639 \u0645\u062a\u062c\u0631\u064a \u0628\u0627\u0644\u0640GPS",
                        new UiAction(this, afterLocation, 4));
                button.setContentDescription("\u0627\u0642\u062a\u0631\u062d \u0645\u0648\u0642\u0639 \u0645\u062a\u062c\u0631\u064a \u0628\u0627\u0644\u0640GPS");
                gpsButton = button;
                button.setVisibility(View.GONE);
                addWithTopMargin(formLayout, gpsButton, 12);
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
            } else if (currentScreen.equals("delegate")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u062d\u0633\u0627\u0628 \u0627\u0644\u0645\u0646\u062f\u0648\u0628", 22.0F, true),
                        0);
                addAccountCard(formLayout);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0648\u0627\u062c\u0647\u0629 \u0627\u0644\u0645\u0646\u062f\u0648\u0628 \u0635\u0627\u0631\u062a \u0628\u062a\u0637\u0628\u064a\u0642 \u00ab\u0643\u0627\u0634 \u0628\u0627\u0643\u00bb \u2014 \u0645\u0646 \u00ab\u062d\u0633\u0627\u0628\u064a\u00bb \u0627\u0636\u063a\u0637 \u00ab\u0645\u0646\u062f\u0648\u0628 \u0648\u0645\u0636\u0629\u00bb \u0648\u0628\u062a\u0644\u0627\u0642\u064a \u0627\u0644\u0625\u062d\u0627\u0644\u0629 \u0648\u0645\u062d\u0641\u0638\u062a\u0643 \u0645\u062a\u0644 \u0645\u0627 \u0647\u064a",
                        16.0F, false), 8);
                Button open = createActionButton("\u0627\u0641\u062a\u062d \u0645\u0646\u062f\u0648\u0628 \u0648\u0645\u0636\u0629 \u0628\u0643\u0627\u0634 \u0628\u0627\u0643",
                        new ActionRunner(this, 3));
                addWithTopMargin(formLayout, open, 10);
                actionButton = createActionButton("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c",
                        new AppActionTask(app, 11));
                addWithTopMargin(formLayout, actionButton, 16);
            } else if (currentScreen.equals("customer")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u062d\u0633\u0627\u0628 \u0627\u0644\u0639\u0645\u064a\u0644", 22.0F, true), 0);
                addAccountCard(formLayout);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u062e\u062f\u0645\u0627\u062a \u0627\u0644\u0632\u0628\u0627\u0626\u0646 \u0635\u0627\u0631\u062a \u0628\u062a\u0637\u0628\u064a\u0642 \u00ab\u0643\u0627\u0634 \u0628\u0627\u0643\u00bb \u2014 \u064a\u0641\u062a\u062d \u0628\u0627\u0644\u0645\u062a\u0635\u0641\u062d \u0648\u064a\u062a\u062b\u0628\u0651\u062a \u0639\u0644\u0649 \u0627\u0644\u0634\u0627\u0634\u0629",
                        16.0F, false), 8);
                Button browser = createActionButton("\u0627\u0641\u062a\u062d \u0643\u0627\u0634 \u0628\u0627\u0643", new ActionRunner(this, 4));
                addWithTopMargin(formLayout, browser, 10);
                walletButton = createActionButton("\u0645\u062d\u0641\u0638\u062a\u064a", new AppActionTask(app, 12));
                addWithTopMargin(formLayout, walletButton, 12);
                actionButton = createActionButton("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c",
                        new AppActionTask(app, 11));
                addWithTopMargin(formLayout, actionButton, 16);
            } else if (currentScreen.equals("wallet")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u0645\u062d\u0641\u0638\u062a\u064a", 22.0F, true), 0);
                walletBalanceView = balanceView;
                receiveButton = createActionButton("\u0627\u0633\u062a\u0644\u0627\u0645 (\u0631\u0645\u0632 QR)", new AppActionTask(app, 13));
                addWithTopMargin(formLayout, receiveButton, 10);
                sendButton = createActionButton("\u0645\u0633\u062d \u0648\u062a\u062d\u0648\u064a\u0644 (QR)", new ActionRunner(this, 5));
                addWithTopMargin(formLayout, sendButton, 8);
                retryTransferButton = createActionButton("\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u2014 \u062a\u062d\u0648\u064a\u0644 \u0644\u0645 \u064a\u062a\u0623\u0643\u062f",
                        new AppActionTask(app, 14));
                addWithTopMargin(formLayout, retryTransferButton, 8);
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u0627\u0644\u0633\u062c\u0644", 18.0F, true), 12);
                walletLogList = createVerticalLayout();
                walletLogList.setPadding(0, 0, 0, Styles.dp(this, 12.0F));
                addWithTopMargin(formLayout, walletLogList, 4);
                actionButton = null;
            } else if (currentScreen.equals("receive")) {
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0627\u0633\u062a\u0644\u0627\u0645 \u0625\u0644\u0649 \u0645\u062d\u0641\u0638\u062a\u064a",
                        22.0F, true), 0);
                qrView = new BoardView(this);
                LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                qrParams.topMargin = Styles.dp(this, 8.0F);
                formLayout.addView(qrView, qrParams);
                receiveCodeView = Styles.createLabel(this, "", 14.0F, false);
                receiveCodeView.setTextDirection(View.TEXT_DIRECTION_LTR);
                receiveCodeView.setTextIsSelectable(true);
                receiveCodeView.setTypeface(Typeface.MONOSPACE);
                addWithTopMargin(formLayout, receiveCodeView, 8);
                permanentNoteView = Styles.createLabel(this, "", 16.0F, false);
                addWithTopMargin(formLayout, permanentNoteView, 2);
                copyCodeButton = createActionButton("\u0646\u0633\u062e \u0627\u0644\u0631\u0645\u0632", new ActionRunner(this, 6));
                addWithTopMargin(formLayout, copyCodeButton, 10);
                actionButton = null;
            } else if (currentScreen.equals("scan")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u0645\u0633\u062d \u0648\u062a\u062d\u0648\u064a\u0644", 22.0F, true), 0);
                cameraView = new CameraPreview(this);
                cameraView.listener = new MainStateListener(this);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int availableWidth = metrics.widthPixels - Styles.dp(this, 80.0F);
                LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(Styles.dp(this, 200.0F), Math.min(availableWidth, (int) (metrics.heightPixels * 0.5F))));
                cameraParams.topMargin = Styles.dp(this, 8.0F);
                formLayout.addView(cameraView, cameraParams);
                pasteScanButton = createActionButton("\u0627\u0644\u0635\u0642 \u0631\u0645\u0632 \u0627\u0644\u0645\u0633\u062a\u0644\u0645",
                        new ActionRunner(this, 7));
                addWithTopMargin(formLayout, pasteScanButton, 10);
                actionButton = null;
                mainHandler.post(new ActionRunner(this, 8));
            } else if (currentScreen.equals("send")) {
                addWithTopMargin(formLayout, Styles.createLabel(this, "\u062a\u062d\u0648\u064a\u0644 \u0645\u0646 \u0645\u062d\u0641\u0638\u062a\u064a",
                        22.0F, true), 0);
                addWithTopMargin(formLayout, Styles.createLabel(this,
                        "\u0627\u0645\u0633\u062d \u0631\u0645\u0632 QR \u0644\u062f\u0649 \u0627\u0644\u0645\u0633\u062a\u0644\u0645 \u0628\u0643\u0627\u0645\u064a\u0631\u0627 \u0648\u0645\u0636\u0629 \u0643\u0627\u0634 \u0628\u0627\u0643\u060c \u0623\u0648 \u0627\u0644\u0635\u0642 \u0631\u0645\u0632\u0647 (\u0628\u064a\u0646\u0633\u062e\u0647 \u0645\u0646 \u00ab\u0627\u0633\u062a\u0644\u0627\u0645\u00bb \u0628\u062a\u0637\u0628\u064a\u0642\u0647).",
                        15.0F, false), 4);
                scanQrButton = createActionButton("\ud83d\udcf7 \u0627\u0645\u0633\u062d \u0631\u0645\u0632 QR", new ActionRunner(this, 5));
                scanQrButton.setContentDescription("\u0627\u0645\u0633\u062d \u0631\u0645\u0632 QR \u0628\u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627");
                addWithTopMargin(formLayout, scanQrButton, 8);
                recipientCodeInput = createInputField(View.generateViewId(), "\u0631\u0645\u0632 \u0627\u0644\u0645\u0633\u062a\u0644\u0645", "",
                        false);
                recipientCodeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                recipientCodeInput.setTextDirection(View.TEXT_DIRECTION_LTR);
                recipientCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                addWithTopMargin(formLayout, recipientCodeInput, 8);
                Button pasteButton = createActionButton("\u0644\u0635\u0642 \u0627\u0644\u0631\u0645\u0632", new ActionRunner(this, 9));
                addWithTopMargin(formLayout, pasteButton, 6);
                submitButton = createActionButton("\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0645\u0633\u062a\u0644\u0645",
                        new ActionRunner(this, 10));
                addWithTopMargin(formLayout, submitButton, 8);
                sendRecipientView = Styles.createLabel(this, "", 18.0F, true);
                addWithTopMargin(formLayout, sendRecipientView, 10);
                pointsInput = createInputField(View.generateViewId(),
                        "\u0627\u0644\u0645\u0628\u0644\u063a \u0628\u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643",
                        "", false);
                pointsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                pointsInput.setTextDirection(View.TEXT_DIRECTION_LTR);
                pointsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                addWithTopMargin(formLayout, pointsInput, 8);
                sendNoteInput = createInputField(View.generateViewId(),
                        "\u0645\u0644\u0627\u062d\u0638\u0629 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a\u0629)", "",
                        false);
                sendNoteInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
                addWithTopMargin(formLayout, sendNoteInput, 8);
                sendButton = createActionButton("\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u062a\u062d\u0648\u064a\u0644",
                        new ActionRunner(this, 11));
                addWithTopMargin(formLayout, sendButton, 10);
                actionButton = null;
            } else {
                addWithTopMargin(formLayout, Styles.createLabel(this, getString(R.string.otp_success), 22.0F, true), 0);
                scrollView.announceForAccessibility(getString(R.string.otp_success));
            }
        }
        addWithTopMargin(formLayout, statusView, 0);
    }

    public final Button createActionButton(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(-65794);
        button.setAllCaps(false);
        button.setBackground(Styles.selectorBackground(this));
        button.setOnClickListener(new RunnableClickListener(action, 1));
        return button;
    }

    public final void showAlertDialog() {
        if (app.alertActive && !notificationsAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsAsked = true;
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences preferences = getSharedPreferences("cb_alerts", MODE_PRIVATE);
                if (!preferences.getBoolean("notify_asked", false)) {
                    preferences.edit().putBoolean("notify_asked", true).apply();
                    requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 45);
                }
            }
        }
        if (orderDialog != null && orderDialog.isShowing()) {
            boolean stillPending = false;
            for (Object item : app.pendingRequests) {
                stillPending |= ((CashbackRequest) item).id.equals(lastDialogId);
            }
            if (stillPending) {
                return;
            }
            orderDialog.dismiss();
            orderDialog = null;
        }
        if (isFinishing() || app.requestAlertsPaused || !"main".equals(app.currentScreen())) {
            return;
        }
        CashbackRequest request = null;
        for (Object item : app.pendingRequests) {
            CashbackRequest candidate = (CashbackRequest) item;
            if (!dismissedAlertIds.contains(candidate.id)) {
                request = candidate;
                break;
            }
        }
        if (request == null) {
            return;
        }
        LinearLayout layout = createVerticalLayout();
        int side = Styles.dp(this, 20.0F);
        layout.setPadding(side, Styles.dp(this, 8.0F), side, 0);
        layout.setGravity(Gravity.START);
        if (!request.itemsSummary.isEmpty()) {
            TextView heading = Styles.createLabel(this, request.itemsSummary, 18.0F, true);
            heading.setTextColor(Styles.style.buttonColor);
            addWithTopMargin(layout, heading, 0);
        }
        StringBuilder details = new StringBuilder();
        if (request.goodsTotal >= 0L) {
            details.append("\u0627\u0644\u0625\u062c\u0645\u0627\u0644\u064a: ");
            details.append(AppUtils.formatThousands(request.goodsTotal / 100L));
            details.append(" \u0644.\u0633");
            details.append(request.paidFromWallet
                    ? " (\u0645\u062f\u0641\u0648\u0639 \u0645\u0646 \u0627\u0644\u0645\u062d\u0641\u0638\u0629)"
                    : " (\u0646\u0642\u062f\u0627\u064b)");
        }
        if (!request.customerAlias.isEmpty()) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append("\u0627\u0644\u0632\u0628\u0648\u0646: ");
            details.append(request.customerAlias);
        }
        if (!request.note.isEmpty()) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append("\u0645\u0644\u0627\u062d\u0638\u0627\u062a: ");
            details.append(request.note);
        }
        if (details.length() > 0) {
            TextView detailsView = Styles.createLabel(this, details.toString(), 15.0F, false);
            detailsView.setTextColor(Styles.style.hintColor);
            addWithTopMargin(layout, detailsView, 8);
        }
        TextView countdown = Styles.createLabel(this,
                AppUtils.formatCountdown(request.deadlineAt, System.currentTimeMillis() / 1000L + app.serverTimeOffset), 16.0F, true);
        countdown.setTextColor(-5036514);
        countdown.setVisibility(request.deadlineAt > 0L ? View.VISIBLE : View.GONE);
        addWithTopMargin(layout, countdown, 10);
        EditText minutesInput = createInputField(View.generateViewId(),
                "\u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632 \u0628\u0627\u0644\u062f\u0642\u0627\u064a\u0642 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)",
                "", false);
        minutesInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        addWithTopMargin(layout, minutesInput, 12);
        TextView errorView = Styles.createLabel(this, "", 14.0F, false);
        errorView.setTextColor(-5036514);
        errorView.setVisibility(View.GONE);
        addWithTopMargin(layout, errorView, 4);
        // Positive and negative buttons get their handlers in the show listener so they can keep the dialog open
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("\ud83d\udecd\ufe0f " + request.getLabel() + " \u2014 \u0623\u0643\u0651\u062f\u0647")
                .setView(layout).setCancelable(false)
                .setPositiveButton("\u2705 \u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0637\u0644\u0628", null)
                .setNegativeButton("\u0631\u0641\u0636", null)
                .setNeutralButton("\u0628\u0639\u062f\u064a\u0646", new DialogClickListener(this, request, 0)).create();
        CountdownTicker ticker = new CountdownTicker(this, dialog, countdown, request);
        dialog.setOnShowListener(new DialogShowListener(this, ticker, dialog, minutesInput, errorView, request));
        dialog.setOnDismissListener(new DismissHandler(this, ticker, 0));
        orderDialog = dialog;
        lastDialogId = request.id;
        dialog.show();
    }

    public final void printNext() {
        if (!printing) {
            if (!printQueue.isEmpty()) {
                ItemCollector slip = printQueue.poll();
                printing = true;
                PrinterHelper.printBitmapAsync(this, PrinterHelper.renderTextImage(slip), new MainActivityCallbacks(this));
            }
        }
    }

    public final EditText createInputField(int id, String hint, String text, boolean phone) {
        EditText input = new EditText(this);
        input.setId(id);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setTextColor(Styles.style.buttonColor);
        input.setHintTextColor(Styles.style.hintColor);
        input.setTextSize(18.0F);
        input.setSingleLine(true);
        input.setInputType(phone ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setBackground(Styles.cardBackground(this));
        int side = Styles.dp(this, 14.0F);
        input.setPadding(side, Styles.dp(this, 10.0F), side, Styles.dp(this, 10.0F));
        if (phone) {
            input.setTextDirection(View.TEXT_DIRECTION_LTR);
            input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        input.setText(text);
        return input;
    }

    public final void loadHistory(int weeksBack) {
        if (historyLoading) {
            return;
        }
        historyLoading = true;
        historyError = null;
        renderHistory();
        HistoryUpdater callback = new HistoryUpdater(this, weeksBack);
        if (app.hasSession() && app.deviceApi != null) {
            app.executor.execute(new DialogUpdateTask(app, weeksBack, app.sessionToken, callback, 0));
            return;
        }
        callback.onLoaded("\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0623\u0648\u0644\u0627\u064b", null);
    }

    public final void requestLocationThen(Runnable action) {
        if (app.locating) {
            return;
        }
        pendingAction = action;
        if (!ReceiverRegistry.hasLocationPermission(this)) {
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"}, 42);
            return;
        }
        app.locating = true;
        app.message = "\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639\u2026";
        app.isError = false;
        app.notifyListeners();
        MainActivityCallbacks callbacks = new MainActivityCallbacks(this);
        ReceiverRegistry.requestCurrentLocation(this, new BoxitApi(callbacks));
    }

    public final void requestLocationPermission() {
        if (!app.locating && !app.hasSession()) {
            if (!ReceiverRegistry.hasLocationPermission(this)) {
                if (!app.locationPrompted) {
                    app.locationPrompted = true;
                    requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"}, 44);
                    return;
                }
                app.locating = false;
                app.needsLocation = true;
                app.locationRequested = true;
                app.notifyListeners();
                return;
            }
            app.locating = true;
            app.locationRequested = true;
            app.locationRetry = false;
            app.notifyListeners();
            ReceiverRegistry.requestCurrentLocation(this, new MainStateListener(this));
        }
    }

    public final void handleDeepLink(Intent intent) {
        // Opened from the cash-back alert: stop the ring, also when the app was already in front
        // (onStart does not run then).
        if (intent != null && intent.getBooleanExtra("cb_orders", false)) {
            intent.removeExtra("cb_orders");
            CbAlertService service = CbAlertService.instance;
            if (service != null) {
                service.silence();
            }
        }
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri uri = intent.getData();
            if (uri.getPath() != null && uri.getPath().startsWith("/j/app")) {
                intent.setData(null);
                return;
            }
            String token = PayLinks.extractPayToken(uri.getScheme(), uri.getHost(), uri.getPath());
            intent.setData(null);
            if (token == null) {
                app.message = "\u0631\u0627\u0628\u0637 \u0627\u0644\u062f\u0641\u0639 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d";
                app.isError = true;
                invoke();
                return;
            }
            app.startPayment(token);
        }
    }

    public final void openUrl(String url) {
        if (url == null) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            app.message = "\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u062a\u0635\u0641\u062d \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632";
            app.isError = true;
            updateViews();
        }
    }

    public final void pasteFromClipboard(EditText input) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        CharSequence text = null;
        ClipData clip;
        if (clipboard == null) {
            clip = null;
        } else {
            clip = clipboard.getPrimaryClip();
        }
        if (clip != null && clip.getItemCount() > 0) {
            text = clip.getItemAt(0).coerceToText(this);
        }
        if (text != null) {
            input.setText(text.toString().trim());
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1191) {
            ResultViews picker = adPhotoPicker;
            if (picker != null) {
                Dialog dialog = picker.dialog;
                if (dialog != null && dialog.isShowing() && resultCode == RESULT_OK && data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    int generation = picker.imageRequestId + 1;
                    picker.imageRequestId = generation;
                    if (picker.busy) {
                        picker.primaryButton.setEnabled(false);
                        picker.statusView.setText("\u062c\u0627\u0631\u064d \u0641\u062a\u062d \u0627\u0644\u0635\u0648\u0631\u0629 \u0644\u0644\u0642\u0635\u2026");
                        new Thread(new CropLoadTask(picker, uri, generation, 0), "wamda-ad-crop").start();
                        return;
                    }
                    picker.primaryButton.setEnabled(false);
                    picker.secondaryButton.setEnabled(false);
                    picker.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    picker.statusView.setText("\u062c\u0627\u0631\u064d \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0635\u0648\u0631\u0629\u2026");
                    new Thread(new CropLoadTask(picker, uri, generation, 1), "wamda-ad-photo").start();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BoxitApp) getApplication();
        boolean isDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        setTheme(isDark ? R.style.Theme_Boxit_Dark : R.style.Theme_Boxit_Light);
        Styles.style = isDark ? ColorTheme.DARK_THEME : ColorTheme.LIGHT_THEME;
        if (savedInstanceState != null) {
            showingHistory = savedInstanceState.getBoolean("history", false);
        }
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout mainLayout = createVerticalLayout();
        mainLayout.setBackgroundColor(Styles.style.surfaceColor);
        mainLayout.setOnApplyWindowInsetsListener(new InsetsListener(0));
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER);
        topBar.setBackgroundColor(-11918527);
        topBar.setPadding(0, Styles.dp(this, 10.0F), 0, Styles.dp(this, 10.0F));
        menuIcon = Styles.createLabel(this, "\u2630", 24.0F, true);
        menuIcon.setTextColor(-65794);
        menuIcon.setGravity(Gravity.CENTER);
        menuIcon.setContentDescription("\u0627\u0644\u0642\u0627\u0626\u0645\u0629");
        menuIcon.setOnClickListener(new MainClickListener(this, 2));
        menuIcon.setVisibility(View.GONE);
        topBar.addView(menuIcon, new LinearLayout.LayoutParams(Styles.dp(this, 44.0F), Styles.dp(this, 44.0F)));
        ImageView bell = new ImageView(this);
        bell.setImageResource(R.drawable.ic_bell);
        bell.setColorFilter(-65794);
        bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewGroup.MarginLayoutParams bellLayout = new LinearLayout.LayoutParams(Styles.dp(this, 28.0F), Styles.dp(this, 28.0F));
        bellLayout.setMarginEnd(Styles.dp(this, 10.0F));
        topBar.addView(bell, bellLayout);
        TextView title = Styles.createLabel(this, getString(R.string.app_name), 20.0F, true);
        title.setTextColor(-65794);
        topBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(Styles.dp(this, 16.0F), Styles.dp(this, 10.0F), Styles.dp(this, 8.0F), Styles.dp(this, 10.0F));
        statusToggle = Styles.createLabel(this, "", 14.0F, true);
        statusToggle.setTextColor(-11918527);
        statusToggle.setGravity(Gravity.CENTER);
        statusToggle.setId(R.id.appearance_toggle);
        statusToggle.setBackground(Styles.solidRoundedDrawable(this, -65794, 18));
        statusToggle.setPadding(Styles.dp(this, 12.0F), 0, Styles.dp(this, 12.0F), 0);
        statusToggle.setSingleLine(true);
        statusToggle.setOnClickListener(new MainClickListener(this, 3));
        statusToggle.setVisibility(View.GONE);
        shareReferralView = Styles.createLabel(this, "\ud83d\udd17", 18.0F, false);
        shareReferralView.setGravity(Gravity.CENTER);
        shareReferralView.setAlpha(0.9F);
        shareReferralView.setContentDescription("\u0645\u0634\u0627\u0631\u0643\u0629 \u0631\u0627\u0628\u0637 \u0627\u0644\u0625\u062d\u0627\u0644\u0629");
        shareReferralView.setOnClickListener(new MainClickListener(this, 4));
        shareReferralView.setVisibility(View.GONE);
        topBar.addView(shareReferralView, new LinearLayout.LayoutParams(Styles.dp(this, 40.0F), Styles.dp(this, 44.0F)));
        ViewGroup.MarginLayoutParams statusLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Styles.dp(this, 36.0F));
        statusLayout.setMarginStart(Styles.dp(this, 4.0F));
        topBar.addView(statusToggle, statusLayout);
        mainLayout.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        balanceBar = createVerticalLayout();
        balanceBar.setBackgroundColor(Styles.style.surfaceColor);
        int barPadding = Styles.dp(this, 24.0F);
        balanceBar.setPadding(barPadding, Styles.dp(this, 8.0F), barPadding, Styles.dp(this, 10.0F));
        balanceView = Styles.createLabel(this, "", 18.0F, true);
        balanceView.setTextColor(Styles.style.buttonColor);
        balanceView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        balanceView.setBackground(Styles.activityBackground(this, 14));
        Drawable icon = getDrawable(R.drawable.ic_bell);
        if (icon != null) {
            Drawable tinted = icon.mutate();
            tinted.setTint(-11918527);
            int iconSize = Styles.dp(this, 20.0F);
            tinted.setBounds(0, 0, iconSize, iconSize);
            balanceView.setCompoundDrawablesRelative(tinted, null, null, null);
            balanceView.setCompoundDrawablePadding(Styles.dp(this, 8.0F));
        }
        balanceView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        int balancePadding = Styles.dp(this, 12.0F);
        balanceView.setPadding(balancePadding, balancePadding, balancePadding, balancePadding);
        balanceBar.addView(balanceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        balanceBar.setVisibility(View.GONE);
        updateBanner = Styles.createLabel(this, "", 16.0F, true);
        updateBanner.setTextColor(-65794);
        updateBanner.setGravity(Gravity.CENTER);
        int updatePadding = Styles.dp(this, 12.0F);
        updateBanner.setPadding(updatePadding, updatePadding, updatePadding, updatePadding);
        updateBanner.setBackgroundColor(-14714299);
        updateBanner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        updateBanner.setVisibility(View.GONE);
        updateBanner.setOnClickListener(new MainClickListener(this, 5));
        mainLayout.addView(updateBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(balanceBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Styles.style.surfaceColor);
        scrollView.setClipToPadding(false);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelHelper.disableFocusHighlight(scrollView);
        }
        mainLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        FrameLayout rootFrame = new FrameLayout(this);
        rootFrame.addView(mainLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        sideDrawer = new OtpInputView(this);
        rootFrame.addView(sideDrawer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootFrame.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, mainLayout));
        setContentView(rootFrame);
        invoke();
        handleDeepLink(getIntent());
    }

    @Override
    public final void onDestroy() {
        ResultViews picker = adPhotoPicker;
        if (picker != null) {
            picker.imageRequestId++;
            Dialog dialog = picker.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        CameraPreview camera = cameraView;
        if (camera != null) {
            camera.closeCamera();
        }
        cameraView = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    public final void onPause() {
        resumed = false;
        CameraPreview camera = cameraView;
        if (camera != null) {
            camera.closeCamera();
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 45) {
            return;
        }
        if (requestCode == 46) {
            UiAction action = pendingBluetoothAction;
            pendingBluetoothAction = null;
            if (action != null) {
                action.run();
            }
            return;
        }
        if (requestCode == 43) {
            if (permissions != null && grantResults != null) {
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if ("android.permission.CAMERA".equals(permissions[i])
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        app.scanToPay();
                        return;
                    }
                }
            }
            app.startSend("\u0628\u062f\u0648\u0646 \u0625\u0630\u0646 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627: \u0627\u0644\u0635\u0642 \u0631\u0645\u0632 \u0627\u0644\u0645\u0633\u062a\u0644\u0645 (\u0628\u064a\u0646\u0633\u062e\u0647 \u0645\u0646 \u00ab\u0627\u0633\u062a\u0644\u0627\u0645\u00bb \u0628\u062a\u0637\u0628\u064a\u0642\u0647)",
                    false);
            return;
        }
        if (requestCode == 44) {
            boolean granted = false;
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                requestLocationPermission();
                return;
            }
            app.locating = false;
            app.needsLocation = true;
            app.locationRequested = true;
            app.notifyListeners();
            return;
        }
        if (requestCode == 42) {
            boolean granted = false;
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                requestLocationThen(pendingAction);
                return;
            }
            pendingAction = null;
            app.message = "\u0627\u0633\u0645\u062d \u0644\u0648\u0645\u0636\u0629 \u0643\u0627\u0634 \u0628\u0627\u0643 \u0628\u0627\u0644\u0648\u0635\u0648\u0644 \u0644\u0644\u0645\u0648\u0642\u0639 \u0644\u0625\u0643\u0645\u0627\u0644 \u0647\u0630\u0647 \u0627\u0644\u062e\u0637\u0648\u0629";
            app.isError = true;
            updateViews();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        startCamera();
        if (!app.waLink.isEmpty()) {
            if (app.waSent && app.waSentAt == 0L) {
                app.waSentAt = SystemClock.elapsedRealtime();
            }
            app.handler.removeCallbacks(app.otpExpiry);
            app.scheduleOtpCheck();
        }
        updateViews();
        dismissedAlertIds.clear();
        showAlertDialog();
        if (currentScreen.equals("login_location")) {
            if (!app.locating && (pendingLocationRequest || app.locationRetry)) {
                pendingLocationRequest = false;
                requestLocationPermission();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("history", showingHistory);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        app.addListener(this, true);
        mainHandler.post(refreshTask);
        CbAlertService service = CbAlertService.instance;
        if (service != null) {
            service.silence();
        }
    }

    @Override
    public final void onStop() {
        app.removeListener(this);
        mainHandler.removeCallbacks(refreshTask);
        super.onStop();
    }

    public final void addAccountCard(LinearLayout parent) {
        boolean isRestaurant = AppUtils.isRestaurantRole(app.role);
        profileCard = createVerticalLayout();
        profileCard.setGravity(Gravity.START);
        int padding = Styles.dp(this, 14.0F);
        profileCard.setPadding(padding, padding, padding, padding);
        profileCard.setBackground(Styles.activityBackground(this, 16));
        TextView title = Styles.createLabel(this,
                isRestaurant ? "\u0643\u0645\u0651\u0644 \u0628\u064a\u0627\u0646\u0627\u062a \u0645\u0637\u0639\u0645\u0643"
                : "\u0643\u0645\u0651\u0644 \u0628\u064a\u0627\u0646\u0627\u062a\u0643", 19.0F, true);
        title.setGravity(Gravity.START);
        profileCard.addView(title);
        profileHintView = Styles.createLabel(this,
                isRestaurant
                ? "\u0627\u0633\u0645 \u0627\u0644\u0645\u0637\u0639\u0645 \u064a\u0644\u064a \u0628\u064a\u0634\u0648\u0641\u0647 \u0627\u0644\u0643\u0627\u0628\u062a\u0646\u060c \u0648\u0639\u0646\u0648\u0627\u0646 \u0642\u0635\u064a\u0631 \u0648\u0645\u0648\u0642\u0639\u0643 \u0645\u0646 \u062f\u0627\u062e\u0644 \u0627\u0644\u0645\u0637\u0639\u0645. \u0641\u064a\u0643 \u062a\u0643\u0645\u0651\u0644 \u0628\u0639\u062f\u064a\u0646."
                : "\u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u0643 \u0644\u064a\u0639\u0631\u0641\u0643 \u0641\u0631\u064a\u0642 \u0648\u0645\u0636\u0629 \u0643\u0627\u0634 \u0628\u0627\u0643. \u0641\u064a\u0643 \u062a\u0643\u0645\u0651\u0644 \u0628\u0639\u062f\u064a\u0646.",
                14.0F, false);
        profileHintView.setGravity(Gravity.START);
        addWithTopMargin(profileCard, profileHintView, 4);
        String namePlaceholder = isRestaurant ? "\u0627\u0633\u0645 \u0627\u0644\u0645\u0637\u0639\u0645" : "\u0627\u0633\u0645\u0643";
        profileNameInput = createInputField(View.generateViewId(), namePlaceholder, "", false);
        profileNameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        addWithTopMargin(profileCard, profileNameInput, 8);
        profileAddressInput = createInputField(View.generateViewId(),
                "\u0627\u0644\u0639\u0646\u0648\u0627\u0646 (\u0645\u062b\u0627\u0644: \u0642\u0631\u0628 \u0645\u062d\u0637\u0629 \u0627\u0644\u0648\u0642\u0648\u062f \u2014 \u0627\u0644\u062d\u0627\u0636\u0631)",
                "", false);
        profileAddressInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        addWithTopMargin(profileCard, profileAddressInput, 8);
        Button locationButton = createActionButton("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643",
                new UiAction(this, null, 4));
        locationButton.setContentDescription("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643");
        profileLocationButton = locationButton;
        addWithTopMargin(profileCard, locationButton, 8);
        profileSaveButton = createActionButton("\u062d\u0641\u0638", new ActionRunner(this, 23));
        addWithTopMargin(profileCard, profileSaveButton, 10);
        laterButton = new Button(this);
        laterButton.setText("\u0644\u0627\u062d\u0642\u0627\u064b");
        laterButton.setAllCaps(false);
        laterButton.setTextColor(Styles.style.buttonColor);
        laterButton.setBackground(Styles.solidRoundedDrawable(this, Styles.style.borderColor, 14));
        laterButton.setOnClickListener(new MainClickListener(this, 6));
        addWithTopMargin(profileCard, laterButton, 6);
        addWithTopMargin(parent, profileCard, 8);
    }

    public final void updateDrawer() {
        String name;
        if (app.dispatch.state != null && !app.restaurantName.isEmpty()) {
            name = app.restaurantName;
        } else {
            name = app.profileName;
        }
        long points = app.walletBalance;
        // Rebuild the drawer only when something it shows has changed
        String drawerSignature = name + "|" + app.phoneLast4 + "|" + points + "|" + app.walletHeld + "|" + app.walletTag
                + "|" + app.walletEnabled + "|" + app.adEnabled + "|" + app.referralBindOpen + "|" + app.walletOn
                + "|" + app.payDeliveryBusy + "|" + app.walletAvailable + "|" + app.walletMode + "|" + app.menuEnabled
                + "|" + app.role;
        if (drawerSignature.equals(lastDrawerSignature)) {
            return;
        }
        lastDrawerSignature = drawerSignature;
        LinearLayout content = (LinearLayout) sideDrawer.model;
        content.removeAllViews();
        LinearLayout header = createVerticalLayout();
        header.setGravity(Gravity.START);
        int padding = Styles.dp(this, 16.0F);
        header.setPadding(padding, padding, padding, padding);
        header.setBackground(Styles.solidRoundedDrawable(this, -14019546, 20));
        TextView nameTitle = Styles.createLabel(this, name.isEmpty() ? "\u062d\u0633\u0627\u0628\u064a" : name, 18.0F, true);
        nameTitle.setTextColor(-1);
        nameTitle.setGravity(Gravity.START);
        header.addView(nameTitle);
        if (!app.phoneLast4.isEmpty()) {
            TextView phoneView = Styles.createLabel(this,
                    "\u0631\u0642\u0645\u0643 \u0627\u0644\u0645\u0646\u062a\u0647\u064a \u0628\u0640 "
                    + app.phoneLast4, 14.0F, false);
            phoneView.setTextColor(-2504493);
            phoneView.setGravity(Gravity.START);
            header.addView(phoneView);
        }
        TextView balance = Styles.createLabel(this,
                !app.walletEnabled
                ? "\u0627\u0644\u0645\u062d\u0641\u0638\u0629 \u063a\u064a\u0631 \u0645\u0641\u0639\u0651\u0644\u0629"
                : points >= 0L ? AppUtils.formatThousands(points) + " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643"
                : "\u2026", app.walletEnabled ? 28.0F : 17.0F, true);
        balance.setTextColor(app.walletEnabled ? -1525393 : -2504493);
        balance.setGravity(Gravity.START);
        balance.setId(R.id.drawer_balance);
        addWithTopMargin(header, balance, 6);
        if (app.walletEnabled && app.walletHeld > 0L) {
            TextView reserved = Styles.createLabel(this,
                    "\u0645\u062d\u062c\u0648\u0632 \u0644\u0637\u0644\u0628\u0627\u062a \u062c\u0627\u0631\u064a\u0629: "
                    + AppUtils.formatThousands(app.walletHeld), 13.0F, false);
            reserved.setTextColor(-2504493);
            reserved.setGravity(Gravity.START);
            addWithTopMargin(header, reserved, 2);
        }
        // Only the last four characters of a valid wallet id are shown
        String walletId = app.walletTag;
        String maskedId = "";
        if (walletId != null) {
            String normalized = walletId.trim().toUpperCase(Locale.US);
            if (normalized.matches("JRS-[A-Z2-9]{8}")) {
                maskedId = "JRS \u2022\u2022\u2022\u2022\u2011" + normalized.substring(normalized.length() - 4);
            }
        }
        if (!maskedId.isEmpty()) {
            TextView account = Styles.createLabel(this, maskedId, 15.0F, false);
            account.setTextColor(-2504493);
            account.setTextDirection(View.TEXT_DIRECTION_LTR);
            account.setGravity(Gravity.START);
            account.setContentDescription("\u0631\u0642\u0645 \u0645\u062d\u0641\u0638\u062a\u0643 \u064a\u0646\u062a\u0647\u064a \u0628\u0640 "
                    + maskedId.substring(maskedId.length() - 4));
            addWithTopMargin(header, account, 2);
        }
        if (app.walletEnabled) {
            LinearLayout walletTools = new LinearLayout(this);
            walletTools.setOrientation(LinearLayout.HORIZONTAL);
            String[] tools = {"\u0627\u0633\u062a\u0644\u0627\u0645",
                    "\u0645\u0633\u062d \u0648\u062a\u062d\u0648\u064a\u0644", "\u0633\u062d\u0628"};
            Runnable[] toolActions = {new ActionRunner(this, 20), new ActionRunner(this, 21), new ActionRunner(this, 22)};
            for (int i = 0; i < 3; i++) {
                Button tool = new Button(this);
                tool.setText(tools[i]);
                tool.setAllCaps(false);
                tool.setTextColor(-1);
                tool.setTextSize(14.0F);
                tool.setBackground(Styles.solidRoundedDrawable(this, i == 0 ? -12811936 : -12965322, 12));
                tool.setOnClickListener(new RunnableClickListener(toolActions[i], 0));
                int toolHeight = Styles.dp(this, 44.0F);
                ViewGroup.MarginLayoutParams toolLayout = new LinearLayout.LayoutParams(0, toolHeight, 1.0F);
                if (i > 0) {
                    toolLayout.setMarginStart(Styles.dp(this, 6.0F));
                }
                walletTools.addView(tool, toolLayout);
            }
            addWithTopMargin(header, walletTools, 12);
        }
        content.addView(header);
        String drawerRole = app.role;
        boolean hasWallet = app.walletEnabled;
        boolean hasAd = app.adEnabled;
        boolean canBindReferral = app.referralBindOpen && !app.referralBound;
        String payMode = app.walletMode;
        boolean hasMenu = app.menuEnabled;
        String normalizedRole = AppUtils.normalizeRole(drawerRole);
        ArrayList<String> items = new ArrayList<>();
        boolean isRestaurant = normalizedRole.equals("restaurant");
        if (isRestaurant) {
            items.add("history");
            items.add("close_restaurant");
        }
        if (hasWallet) {
            items.add("wallet");
        }
        if (isRestaurant && hasWallet && !"hidden".equals(payMode)) {
            items.add("pay_delivery");
        }
        if (isRestaurant && hasAd) {
            items.add("my_ad");
        }
        if (isRestaurant && hasMenu) {
            items.add("menu");
        }
        if (canBindReferral && !normalizedRole.equals("customer")) {
            items.add("bind_referral");
        }
        items.add("account");
        items.add("terms");
        items.add("privacy");
        items.add("delete_account");
        items.add("logout");
        ArrayList<String> entries = new ArrayList<>(items);
        if (AppUtils.isRestaurantType(app.role)) {
            int printIndex = entries.indexOf("account");
            entries.add(printIndex < 0 ? entries.size() : printIndex, "printer");
        }
        for (String item : entries) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Styles.dp(this, 52.0F));
            int side = Styles.dp(this, 12.0F);
            row.setPadding(side, 0, side, 0);
            String label;
            switch (item) {
                case "bind_referral":
                    label = "\u0631\u0628\u0637 \u0631\u0645\u0632 \u0645\u0646 \u062f\u0639\u0627\u0646\u064a";
                    break;
                case "account":
                    label = "\u0627\u0644\u062d\u0633\u0627\u0628 \u0648\u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0627\u0644\u0647\u0627\u062a\u0641";
                    break;
                case "logout":
                    label = "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c";
                    break;
                case "delete_account":
                    label = "\u062d\u0630\u0641 \u0627\u0644\u062d\u0633\u0627\u0628";
                    break;
                case "free_delivery":
                    label = "\ud83d\ude9a \u062a\u0648\u0635\u064a\u0644 \u0645\u062c\u0627\u0646\u064a \u0639\u0644\u0649 \u062d\u0633\u0627\u0628\u064a";
                    break;
                case "wallet":
                    label = "\u0627\u0644\u0645\u062d\u0641\u0638\u0629 \u0648 QR";
                    break;
                case "printer":
                    label = "\ud83d\udda8\ufe0f \u0637\u0627\u0628\u0639\u0629 \u0627\u0644\u0641\u0648\u0627\u062a\u064a\u0631";
                    break;
                case "privacy":
                    label = "\u0633\u064a\u0627\u0633\u0629 \u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629";
                    break;
                case "menu":
                    label = "\ud83d\udccb \u0645\u064a\u0646\u064a\u0648 \u0645\u0637\u0639\u0645\u064a";
                    break;
                case "my_ad":
                    label = "\u0625\u0639\u0644\u0627\u0646\u064a \u0648\u0635\u0648\u0631\u062a\u0647";
                    break;
                case "terms":
                    label = "\u0627\u0644\u0634\u0631\u0648\u0637 \u0648\u0627\u0644\u0623\u062d\u0643\u0627\u0645";
                    break;
                case "close_restaurant":
                    label = "\ud83d\udd12 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0645\u0637\u0639\u0645";
                    break;
                case "history":
                    label = "\u0627\u0644\u0633\u062c\u0644\u0627\u062a \u0648\u0623\u0631\u0628\u0627\u062d\u064a";
                    break;
                case "appearance":
                    label = "\u0627\u0644\u0645\u0638\u0647\u0631";
                    break;
                case "pay_delivery":
                    label = "\ud83c\udf81 \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0645\u0646 \u0631\u0635\u064a\u062f\u064a";
                    break;
                default:
                    label = item;
                    break;
            }
            TextView labelView = Styles.createLabel(this, label, 17.0F, false);
            labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            if (item.equals("logout")) {
                labelView.setTextColor(Styles.style.shadowColor);
            }
            row.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            if (item.equals("pay_delivery")) {
                boolean transfersOn = app.walletMode.equals("on");
                Switch toggle = new Switch(this);
                toggle.setChecked(app.walletOn);
                toggle.setEnabled(transfersOn && !app.payDeliveryBusy);
                if (!transfersOn) {
                    labelView.setTextColor(Styles.style.hintColor);
                }
                toggle.setContentDescription("\u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0645\u0646 \u0631\u0635\u064a\u062f\u064a");
                toggle.setOnCheckedChangeListener(new CheckedChangeListener(this));
                row.addView(toggle);
                row.setOnClickListener(new ViewClickListener(toggle, 0));
            } else {
                row.setOnClickListener(new MenuActionListener(this, item, 1));
            }
            addWithTopMargin(content, row, 4);
            if (item.equals("pay_delivery")) {
                String description;
                if (!app.walletMode.equals("on")) {
                    description = "\u0645\u0648\u0642\u0648\u0641 \u0645\u0646 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u062d\u0627\u0644\u064a\u0627\u064b";
                } else {
                    description = app.walletOn
                            ? app.walletEnough
                            ? "\u0634\u063a\u0651\u0627\u0644 \u2014 \u0643\u0644 \u0637\u0644\u0628 \u062c\u062f\u064a\u062f \u062a\u0648\u0635\u064a\u0644\u0647 \u0645\u0646 \u0631\u0635\u064a\u062f\u0643 (\u064a\u064f\u062d\u062c\u0632 "
                            + AppUtils.formatThousands(app.holdAmount)
                            + " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643 \u0644\u0643\u0644 \u0637\u0644\u0628)"
                            : "\u0634\u063a\u0651\u0627\u0644 \u2014 \u0631\u0635\u064a\u062f\u0643 \u0645\u0627 \u0628\u064a\u0643\u0641\u064a\u060c \u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0639\u0627\u062f\u064a\u0629"
                            : "\u0627\u0644\u0637\u0644\u0628 \u0628\u064a\u0635\u064a\u0631 \u062a\u0648\u0635\u064a\u0644\u0647 \u0645\u062c\u0627\u0646\u064a \u0644\u0644\u0632\u0628\u0648\u0646 \u0648\u064a\u0646\u062f\u0641\u0639 \u0645\u0646 \u0631\u0635\u064a\u062f\u0643";
                }
                TextView note = Styles.createLabel(this, description, 13.0F, false);
                note.setTextColor(Styles.style.hintColor);
                note.setGravity(Gravity.START);
                note.setPadding(side, 0, side, Styles.dp(this, 4.0F));
                content.addView(note);
            }
            View divider = new View(this);
            divider.setBackgroundColor(Styles.style.borderColor);
            int dividerHeight = Styles.dp(this, 1.0F);
            content.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight));
        }
    }

    public final void renderHistory() {
        historyList.removeAllViews();
        ArrayList<JSONObject> weeks = historyWeeks;
        if (weeks.isEmpty()) {
            String error = historyError;
            TextView message = Styles.createLabel(this,
                    error != null ? error : "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026", 16.0F, false);
            message.setTextColor(Styles.style.hintColor);
            historyList.addView(message);
            return;
        }
        for (int i = 0; i < weeks.size(); i++) {
            JSONObject weekJson = weeks.get(i);
            JSONObject week = weekJson.optJSONObject("week");
            JSONObject totals = weekJson.optJSONObject("totals");
            if (week != null) {
                TextView head = Styles.createLabel(this, week.optString("label", "\u0627\u0644\u0623\u0633\u0628\u0648\u0639"),
                        17.0F, true);
                head.setGravity(Gravity.START);
                addWithTopMargin(historyList, head, 12);
                if (totals != null) {
                    TextView summary = Styles.createLabel(this,
                            totals.optLong("orders") + " \u0637\u0644\u0628 \u00b7 " + totals.optLong("delivered")
                            + " \u0645\u0633\u0644\u0651\u0645 \u00b7 " + totals.optLong("cancelled")
                            + " \u0645\u0644\u063a\u064a \u00b7 \u0627\u0644\u0631\u0628\u062d "
                            + String.format(Locale.US, "%,d", Long.valueOf(totals.optLong("earning")))
                            + " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643", 14.0F, false);
                    summary.setTextColor(Styles.style.hintColor);
                    summary.setGravity(Gravity.START);
                    addWithTopMargin(historyList, summary, 2);
                }
            }
            JSONArray days = weekJson.optJSONArray("days");
            if (days != null) {
                long[] dailyProfits = new long[7];
                for (int d = 0; d < 7 && d < days.length(); d++) {
                    JSONObject day = days.optJSONObject(d);
                    if (day != null) {
                        dailyProfits[d] = Math.max(0L, day.optLong("earning", 0L));
                    }
                }
                WeeklyProfitChart chart = new WeeklyProfitChart(this);
                chart.dailyValues = new long[7];
                for (int d = 0; d < 7; d++) {
                    chart.dailyValues[d] = Math.max(0L, dailyProfits[d]);
                }
                chart.invalidate();
                LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                chartParams.topMargin = Styles.dp(this, 8.0F);
                chartParams.bottomMargin = Styles.dp(this, 10.0F);
                historyList.addView(chart, chartParams);
            }
            JSONArray entries = weekJson.optJSONArray("entries");
            if (entries != null && entries.length() != 0) {
                for (int j = 0; j < entries.length(); j++) {
                    JSONObject entry = entries.optJSONObject(j);
                    if (entry != null) {
                        String line;
                        if (entry.optString("type").equals("payout")) {
                            line = "\ud83d\udcb5 \u0627\u0633\u062a\u0644\u0645\u062a "
                                    + String.format(Locale.US, "%,d", Long.valueOf(entry.optLong("amount")))
                                    + " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643 ("
                                    + entry.optInt("orders_count") + " \u0637\u0644\u0628\u0627\u062a)";
                        } else {
                            String status = entry.optString("status");
                            String statusLabel = status.equals("delivered")
                                    ? "\u2705 \u062a\u0645 \u0627\u0644\u062a\u0633\u0644\u064a\u0645"
                                    : status.equals("expired")
                                    ? "\u23f1 \u0644\u0627 \u064a\u0648\u062c\u062f \u0643\u0628\u0627\u062a\u0646"
                                    : status.equals("cancelled") ? "\u2716 \u0645\u0644\u063a\u064a"
                                    : "\u23f3 \u062c\u0627\u0631\u064d";
                            long requestNo = entry.optLong("request_no", 0L);
                            long earning = entry.optLong("earning", 0L);
                            line = new StringBuilder()
                                    .append(requestNo > 0L ? "\u0637\u0644\u0628 " + requestNo : "\u0637\u0644\u0628")
                                    .append(" \u2014 ").append(statusLabel)
                                    .append(earning > 0L
                                    ? " \u00b7 +" + String.format(Locale.US, "%,d", Long.valueOf(earning))
                                    + " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643" : "").toString();
                        }
                        TextView row = Styles.createLabel(this, line, 15.0F, false);
                        row.setGravity(Gravity.START);
                        row.setBackground(Styles.roundedStrokeBackground(this, 12));
                        int pad = Styles.dp(this, 10.0F);
                        row.setPadding(pad, pad, pad, pad);
                        addWithTopMargin(historyList, row, 6);
                    }
                }
            } else if (week == null) {
                TextView empty = Styles.createLabel(this, "\u0644\u0627 \u0633\u062c\u0644\u0627\u062a \u0628\u0639\u062f", 16.0F,
                        false);
                empty.setTextColor(Styles.style.hintColor);
                addWithTopMargin(historyList, empty, 8);
            }
        }
        if (historyLoading) {
            TextView loading = Styles.createLabel(this, "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026",
                    16.0F, false);
            loading.setTextColor(Styles.style.hintColor);
            addWithTopMargin(historyList, loading, 10);
            return;
        }
        String error = historyError;
        if (error != null) {
            TextView message = Styles.createLabel(this, error, 15.0F, false);
            message.setTextColor(Styles.style.hintColor);
            addWithTopMargin(historyList, message, 10);
        }
        if (historyHasMore) {
            addWithTopMargin(historyList, createActionButton("\u0627\u0644\u0623\u0633\u0628\u0648\u0639 \u0627\u0644\u0633\u0627\u0628\u0642 \u25be",
                    new ActionRunner(this, 19)), 8);
        }
    }

    public final void updateOrderList() {
        if (ordersList == null) {
            return;
        }
        DispatchState tracker = app.dispatch;
        DispatchConfig config = (DispatchConfig) tracker.state;
        ArrayList<ActiveOrder> openOrders = (ArrayList<ActiveOrder>) SessionSaver.partitionOrders(tracker.getCandidates()).api;
        if (!openOrders.isEmpty() && PrinterHelper.isPrinterAvailable(this)) {
            LinkedHashSet<String> alreadyPrinted = PrinterHelper.getStringSet(this, "printed_j");
            // On the first run every current order is only remembered, not printed
            boolean firstRun = alreadyPrinted == null;
            if (firstRun) {
                alreadyPrinted = new LinkedHashSet<>();
            }
            ArrayList<ActiveOrder> toPrint = new ArrayList<>();
            for (ActiveOrder order : openOrders) {
                if (!order.id.isEmpty() && alreadyPrinted.add(order.id)) {
                    toPrint.add(order);
                }
            }
            while (alreadyPrinted.size() > 60) {
                alreadyPrinted.remove(alreadyPrinted.iterator().next());
            }
            PrinterHelper.putStringSet(this, "printed_j", alreadyPrinted);
            if (!firstRun) {
                for (ActiveOrder printed : toPrint) {
                    String name = receiptTitle();
                    String timestamp = new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.US).format(new Date());
                    ItemCollector slip = new ItemCollector();
                    slip.addItem(name, 30, true, true);
                    slip.addItem(AppUtils.orderLabel(printed), 40, true, true);
                    slip.addItem(timestamp, 22, false, true);
                    slip.addSeparator();
                    if (printed.fee > 0L) {
                        slip.addItem("\u0623\u062c\u0631\u0629 \u0627\u0644\u0637\u0644\u0628: " + printed.fee + " \u0644.\u0633",
                                26, true, false);
                    }
                    if (printed.prepMinutes > 0) {
                        slip.addItem("\u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632: " + printed.prepMinutes
                                + " \u062f\u0642\u064a\u0642\u0629", 24, false, false);
                    }
                    if (!printed.captainName.isEmpty()) {
                        slip.addItem("\u0627\u0644\u0643\u0627\u0628\u062a\u0646: " + printed.captainName, 24, false, false);
                    }
                    if (!printed.note.isEmpty()) {
                        slip.addItem("\u0645\u0644\u0627\u062d\u0638\u0629: " + printed.note, 26, false, false);
                    }
                    slip.addSeparator();
                    slip.addItem("\u0648\u0645\u0636\u0629 \u0643\u0627\u0634 \u0628\u0627\u0643", 20, false, true);
                    printQueue.add(slip);
                }
                printNext();
            }
        }
        // Rebuild the list only when an order or the dispatch settings changed
        StringBuilder signature = new StringBuilder(String.valueOf(false));
        signature.append('|');
        signature.append(config.mode);
        signature.append('|');
        signature.append(config.prepEnteredBy);
        signature.append('|');
        signature.append(config.serverTime / 60L);
        signature.append(';');
        for (ActiveOrder order : app.dispatch.getCandidates()) {
            signature.append(order.id);
            signature.append('|');
            signature.append(order.status);
            signature.append('|');
            signature.append(order.trackingStatus);
            signature.append('|');
            signature.append(order.orderStatus);
            signature.append('|');
            signature.append(order.prepMinutes);
            signature.append('|');
            signature.append(order.fee);
            signature.append('|');
            signature.append(order.captainName);
            signature.append('|');
            signature.append(app.dispatch.hasActiveBoxit(order.id));
            signature.append(';');
        }
        if (signature.toString().equals(lastOrdersSignature)) {
            return;
        }
        lastOrdersSignature = signature.toString();
        ordersList.removeAllViews();
        if (openOrders.isEmpty()) {
            TextView empty = Styles.createLabel(this, "\u0644\u0627 \u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0622\u0646",
                    20.0F, true);
            empty.setTextColor(Styles.style.hintColor);
            addWithTopMargin(ordersList, empty, 8);
            TextView hint = Styles.createLabel(this,
                    "\u0627\u0633\u062d\u0628 \u0627\u0644\u0634\u0631\u064a\u0637 \u0641\u0648\u0642 \u0644\u062a\u0637\u0644\u0628 \u0643\u0627\u0628\u062a\u0646",
                    16.0F, false);
            hint.setTextColor(Styles.style.hintColor);
            addWithTopMargin(ordersList, hint, 0);
        } else {
            TextView header = Styles.createLabel(this,
                    openOrders.size() == 1 ? "\u0637\u0644\u0628\u0643 \u0627\u0644\u062d\u0627\u0644\u064a"
                    : "\u0637\u0644\u0628\u0627\u062a\u0643 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 ("
                    + openOrders.size() + ")", 18.0F, true);
            header.setGravity(Gravity.START);
            addWithTopMargin(ordersList, header, 4);
        }
        for (ActiveOrder order : openOrders) {
            LinearLayout card = createVerticalLayout();
            int pad = Styles.dp(this, 16.0F);
            card.setPadding(pad, pad, pad, pad);
            String mode = config.mode;
            int stageCode;
            if (order != null && "selvalor4".equals(mode) && !order.orderStatus.isEmpty()) {
                switch (order.orderStatus) {
                    case "preparing":
                    case "arrived":
                    case "delivering":
                        stageCode = 3;
                        break;
                    case "delivered":
                        stageCode = 4;
                        break;
                    case "undelivered":
                    case "waiting":
                        stageCode = 2;
                        break;
                    default:
                        stageCode = 5;
                        break;
                }
            } else if (order == null) {
                stageCode = 1;
            } else if (!order.status.equals("assigned")) {
                if (order.status.equals("delivered")) {
                    stageCode = 4;
                } else if (!order.status.equals("cancelled") && !order.status.equals("expired")) {
                    stageCode = 2;
                } else {
                    stageCode = 5;
                }
            } else {
                stageCode = 3;
            }
            card.setBackground(Styles.tintedBackground(this, stageCode));
            StringBuilder trackingText = new StringBuilder();
            String stageIcon = "\ud83d\udef5";
            if (order != null && "selvalor4".equals(mode) && !order.orderStatus.isEmpty()) {
                int step = SessionSaver.rankFor(order, mode);
                if (step == 1) {
                    stageIcon = "\u23f3";
                } else if (step == 2) {
                    stageIcon = "\ud83c\udf73";
                } else if (step != 3) {
                    if (step == 4) {
                        stageIcon = "\u2705";
                    } else {
                        stageIcon = "\u2022";
                    }
                }
            } else {
                int step = SessionSaver.rankOf(order);
                if (step == 1) {
                    stageIcon = "\ud83d\udd0d";
                } else if (step != 2) {
                    if (step == 3) {
                        stageIcon = "\ud83d\udce6";
                    } else if (step == 4) {
                        stageIcon = "\ud83d\udccd";
                    } else {
                        stageIcon = "\u2022";
                    }
                }
            }
            TextView tracking = Styles.createLabel(this,
                    trackingText.append(stageIcon).append("  ").append(AppUtils.trackingText(order, config.mode, config.serverTime)).toString(),
                    21.0F, true);
            tracking.setTextColor(Styles.colorFor(stageCode));
            addWithTopMargin(card, tracking, 0);
            int progress = SessionSaver.rankFor(order, config.mode);
            int stageColor = Styles.colorFor(stageCode);
            LinearLayout progressRow = new LinearLayout(this);
            progressRow.setOrientation(LinearLayout.HORIZONTAL);
            progressRow.setContentDescription("\u0627\u0644\u0645\u0631\u062d\u0644\u0629 " + progress + " \u0645\u0646 4");
            for (int segmentIndex = 1; segmentIndex <= 4; segmentIndex++) {
                View segment = new View(this);
                int segmentColor;
                if (segmentIndex <= progress) {
                    segmentColor = stageColor;
                } else {
                    segmentColor = Styles.style.borderColor;
                }
                segment.setBackground(Styles.solidRoundedDrawable(this, segmentColor, 4));
                ViewGroup.MarginLayoutParams segmentParams = new LinearLayout.LayoutParams(0, Styles.dp(this, 8.0F), 1.0F);
                if (segmentIndex > 1) {
                    segmentParams.setMarginStart(Styles.dp(this, 6.0F));
                }
                progressRow.addView(segment, segmentParams);
            }
            addWithTopMargin(card, progressRow, 6);
            TextView status = Styles.createLabel(this, AppUtils.orderLabel(order), 14.0F, false);
            status.setTextColor(Styles.colorFor(stageCode));
            addWithTopMargin(card, status, 6);
            if (order.fee > 0L) {
                TextView fareView = Styles.createLabel(this,
                        "\u0623\u062c\u0631\u0629 \u0627\u0644\u0637\u0644\u0628: " + order.fee + " \u0644.\u0633",
                        14.0F, false);
                fareView.setTextColor(Styles.colorFor(stageCode));
                addWithTopMargin(card, fareView, 0);
            }
            if (!order.note.isEmpty()) {
                TextView noteView = Styles.createLabel(this, "\u0645\u0644\u0627\u062d\u0638\u0629: " + order.note, 14.0F, false);
                noteView.setTextColor(Styles.colorFor(stageCode));
                addWithTopMargin(card, noteView, 0);
            }
            if (AppUtils.isSelvalor4Restaurant(config) && order.isActive() && order.source.equals("boxit") && order.prepMinutes <= 0
                    && !order.orderStatus.equals("delivering")) {
                addWithTopMargin(card,
                        createActionButton("\u0627\u0643\u062a\u0628 \u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632",
                        new DialogUpdateTask(this, config.maxPrepMinutes, order, order.id)), 8);
            }
            if (app.dispatch.hasActiveBoxit(order.id)) {
                TextView cancel = Styles.createLabel(this, "\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0637\u0644\u0628",
                        15.0F, false);
                cancel.setTextColor(Styles.colorFor(5));
                cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                cancel.setMinHeight(Styles.dp(this, 48.0F));
                cancel.setContentDescription("\u0625\u0644\u063a\u0627\u0621 " + AppUtils.orderLabel(order));
                cancel.setOnClickListener(new ActionClickListener(this, order, order.id, 1));
                addWithTopMargin(card, cancel, 4);
            }
            addWithTopMargin(ordersList, card, 10);
        }
    }

    public final String receiptTitle() {
        DispatchConfig config = (DispatchConfig) app.dispatch.state;
        String name;
        if (config != null && !config.restaurantName.isEmpty()) {
            name = config.restaurantName;
        } else {
            name = app.restaurantName;
        }
        return name.isEmpty() ? app.profileName : name;
    }

    public final void startCamera() {
        if (cameraView != null && resumed && currentScreen.equals("scan")) {
            if (checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                CameraPreview camera = cameraView;
                if (!camera.running) {
                    camera.running = true;
                    camera.generation++;
                    camera.rateGate = new RateGate();
                    camera.cameraThread = new HandlerThread("wamda-camera");
                    camera.cameraThread.start();
                    camera.cameraHandler = new Handler(camera.cameraThread.getLooper());
                    camera.executor = Executors.newSingleThreadExecutor(new DecodeThreadFactory());
                    if (camera.textureView.isAvailable()) {
                        camera.openCamera();
                    }
                }
            } else {
                app.startSend("\u0628\u062f\u0648\u0646 \u0625\u0630\u0646 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627: \u0627\u0644\u0635\u0642 \u0631\u0645\u0632 \u0627\u0644\u0645\u0633\u062a\u0644\u0645 (\u0628\u064a\u0646\u0633\u062e\u0647 \u0645\u0646 \u00ab\u0627\u0633\u062a\u0644\u0627\u0645\u00bb \u0628\u062a\u0637\u0628\u064a\u0642\u0647)",
                        false);
            }
        }
    }

    public final void addRoleButtons(LinearLayout parent) {
        addWithTopMargin(parent,
                Styles.createLabel(this,
                "\u0631\u0642\u0645 \u062c\u062f\u064a\u062f \u2014 \u0634\u0648 \u0646\u0648\u0639 \u062d\u0633\u0627\u0628\u0643\u061f (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)",
                15.0F, true), 8);
        LinearLayout rowForButtons = new LinearLayout(this);
        rowForButtons.setOrientation(LinearLayout.HORIZONTAL);
        roleButtons.clear();
        List<?> availableRoles = app.routing.roles;
        ArrayList<String> buttonRoles = new ArrayList<>();
        buttonRoles.add("restaurant");
        if (availableRoles != null && availableRoles.contains("delegate")) {
            buttonRoles.add("delegate");
        }
        if (availableRoles != null && availableRoles.contains("customer")) {
            buttonRoles.add("customer");
        }
        for (String type : buttonRoles) {
            Button button = new Button(this);
            boolean isDelegate = "delegate".equals(type);
            String accessible = "\u0645\u0637\u0639\u0645";
            button.setText(isDelegate ? "\u0645\u0646\u062f\u0648\u0628"
                    : "customer".equals(type) ? "\u0639\u0645\u064a\u0644" : "\u0645\u0637\u0639\u0645");
            button.setAllCaps(false);
            button.setTag(type);
            if ("delegate".equals(type)) {
                accessible = "\u0645\u0646\u062f\u0648\u0628";
            } else if ("customer".equals(type)) {
                accessible = "\u0639\u0645\u064a\u0644";
            }
            button.setContentDescription("\u0646\u0648\u0639 \u0627\u0644\u062d\u0633\u0627\u0628: ".concat(accessible));
            button.setOnClickListener(new MenuActionListener(this, type, 0));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, Styles.dp(this, 46.0F), 1.0F);
            if (!roleButtons.isEmpty()) {
                params.setMarginStart(Styles.dp(this, 8.0F));
            }
            rowForButtons.addView(button, params);
            roleButtons.add(button);
        }
        addWithTopMargin(parent, rowForButtons, 6);
    }

    public final void printSlip(ItemCollector slip) {
        if (printing) {
            return;
        }
        if (PrinterHelper.lacksBluetoothConnectPermission(this) && !bluetoothAsked) {
            bluetoothAsked = true;
            pendingBluetoothAction = new UiAction(this, slip, 5);
            requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 46);
            return;
        }
        printing = true;
        Toast.makeText(this, "\ud83d\udda8\ufe0f \u0639\u0645 \u0646\u0637\u0628\u0639\u2026", Toast.LENGTH_SHORT).show();
        Bitmap image = PrinterHelper.renderTextImage(slip);
        PrinterHelper.printBitmapAsync(this, image, new CloseRequestTask(this, image));
    }

    public final void checkCameraPermission() {
        boolean hasCamera = getPackageManager().hasSystemFeature("android.hardware.camera.any");
        boolean granted = checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        int decision = OrdinalUtils.toZeroBased(!hasCamera ? 3 : granted ? 1 : 2);
        if (decision != 0) {
            if (decision != 1) {
                app.startSend("\u0645\u0627 \u0641\u064a \u0643\u0627\u0645\u064a\u0631\u0627 \u0645\u062a\u0627\u062d\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u2014 \u0627\u0644\u0635\u0642 \u0631\u0645\u0632 \u0627\u0644\u0645\u0633\u062a\u0644\u0645",
                        false);
                return;
            }
            requestPermissions(new String[]{"android.permission.CAMERA"}, 43);
            return;
        }
        app.scanToPay();
    }

    public final void updateRoleButtons(boolean enabled) {
        for (Button button : roleButtons) {
            String role = String.valueOf(button.getTag());
            String selectedRole = app.newRole;
            if (selectedRole == null || selectedRole.isEmpty()) {
                selectedRole = "restaurant";
            }
            boolean isSelected = selectedRole.equals(role);
            button.setBackground(isSelected ? Styles.selectorBackground(this) : Styles.solidRoundedDrawable(this, Styles.style.borderColor, 14));
            button.setTextColor(isSelected ? -65794 : Styles.style.buttonColor);
            button.setEnabled(enabled);
        }
    }

    public final void updateViews() {
        String text = "";
        if (updateBanner != null) {
            UpdateInfo update = app.updateInfo;
            int updateState = update.status;
            boolean hasUpdate = updateState != 1;
            boolean showBanner = hasUpdate || app.updateReady;
            updateBanner.setVisibility(showBanner ? View.VISIBLE : View.GONE);
            if (showBanner) {
                boolean required = updateState == 3;
                updateBanner.setBackgroundColor(required && !app.updateReady ? -5036514 : -14714299);
                String message;
                if (app.updateReady) {
                    message = app.updateMessage.contains("\u062c\u0627\u0647\u0632") ? app.updateMessage
                            : "\u2b07 \u062a\u062d\u062f\u064a\u062b \u062c\u062f\u064a\u062f \u062c\u0627\u0647\u0632 \u2014 \u0627\u0636\u063a\u0637 \u0644\u0644\u062a\u062b\u0628\u064a\u062a";
                } else if (app.updateMessage.isEmpty()) {
                    StringBuilder builder = new StringBuilder("\u2b07 ");
                    String version = update.version;
                    String summary;
                    if (updateState == 1) {
                        summary = "";
                    } else {
                        String versionSuffix;
                        if (version.isEmpty()) {
                            versionSuffix = "";
                        } else {
                            versionSuffix = " ".concat(version);
                        }
                        StringBuilder line;
                        String ending;
                        if (updateState == 3) {
                            line = new StringBuilder("\u0644\u0627\u0632\u0645 \u062a\u062d\u062f\u0651\u062b \u0627\u0644\u062a\u0637\u0628\u064a\u0642");
                            line.append(versionSuffix);
                            ending = " \u0644\u062a\u0643\u0645\u0644";
                        } else {
                            line = new StringBuilder("\u062a\u062d\u062f\u064a\u062b \u0645\u062a\u0648\u0641\u0631");
                            line.append(versionSuffix);
                            ending = " \u2014 \u0627\u0636\u063a\u0637 \u0644\u0644\u062a\u0646\u0632\u064a\u0644";
                        }
                        summary = line.append(ending).toString();
                    }
                    message = builder.append(summary).toString();
                } else {
                    message = app.updateMessage;
                }
                updateBanner.setText(message);
                if (scrollView != null) {
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
        }
        boolean mainFlow = currentScreen.equals("main") || currentScreen.equals("pending")
                || currentScreen.equals("store_location") || currentScreen.equals("delegate")
                || currentScreen.equals("customer") || currentScreen.equals("history");
        View menu = menuIcon;
        if (menu != null) {
            menu.setVisibility(mainFlow ? View.VISIBLE : View.GONE);
        }
        View share = shareReferralView;
        if (share != null) {
            int shareVisibility;
            if (mainFlow) {
                boolean shareEnabled = app.referralEnabled;
                String shareLink = app.shareLink;
                if (shareEnabled && shareLink != null && !shareLink.isEmpty()) {
                    shareVisibility = View.VISIBLE;
                } else {
                    shareVisibility = View.GONE;
                }
            } else {
                shareVisibility = View.GONE;
            }
            share.setVisibility(shareVisibility);
        }
        if (statusToggle != null) {
            JSONObject restaurantStatus = app.closureData;
            boolean showStatus = mainFlow && restaurantStatus != null && AppUtils.normalizeRole(app.role).equals("restaurant");
            if (showStatus) {
                JSONObject request = restaurantStatus.optJSONObject("request");
                String requestStatus;
                if (request != null && !request.isNull("status")) {
                    requestStatus = request.optString("status", "");
                } else {
                    requestStatus = "";
                }
                boolean closed = restaurantStatus.optBoolean("closed", false);
                boolean scheduled = restaurantStatus.optBoolean("scheduled", false);
                boolean pending = "pending".equals(requestStatus);
                String label;
                if (closed) {
                    label = pending ? "\u23f3 \u0637\u0644\u0628 \u0641\u062a\u062d"
                            : "\ud83d\udd34 \u0645\u0633\u0643\u0651\u0631";
                } else if (scheduled) {
                    label = "\ud83d\udd52 \u0625\u063a\u0644\u0627\u0642 \u0645\u062c\u062f\u0648\u0644";
                } else if (pending) {
                    label = "\u23f3 \u0637\u0644\u0628 \u0625\u063a\u0644\u0627\u0642";
                } else {
                    label = "\ud83d\udfe2 \u0641\u0627\u062a\u062d";
                }
                statusToggle.setText(label);
                StringBuilder description = new StringBuilder("\u062d\u0627\u0644\u0629 \u0627\u0644\u0645\u0637\u0639\u0645: ")
                        .append(label).append(" \u2014 ");
                String action;
                if (pending) {
                    action = "cancel";
                } else if (!closed && !scheduled) {
                    action = "close";
                } else {
                    action = "reopen";
                }
                statusToggle.setContentDescription(description.append("cancel".equals(action)
                        ? "\u0627\u0636\u063a\u0637 \u0644\u062a\u0644\u063a\u064a \u0627\u0644\u0637\u0644\u0628"
                        : "reopen".equals(action)
                        ? "\u0627\u0636\u063a\u0637 \u0644\u062a\u0631\u062c\u0639 \u062a\u0641\u062a\u062d"
                        : "\u0627\u0636\u063a\u0637 \u0644\u062a\u0633\u0643\u0651\u0631").toString());
                statusToggle.setEnabled(!app.actionInFlight);
            }
            statusToggle.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        }
        if (!mainFlow) {
            OtpInputView drawer = sideDrawer;
            if (drawer != null) {
                drawer.hide();
            }
        }
        if (mainFlow) {
            View card = profileCard;
            if (card != null) {
                boolean showCard = (app.needsName || app.needsStore) && !app.profileDismissed;
                card.setVisibility(showCard ? View.VISIBLE : View.GONE);
                if (showCard) {
                    boolean needsLocation = AppUtils.isRestaurantRole(app.role) && app.needsStore;
                    profileAddressInput.setVisibility(needsLocation ? View.VISIBLE : View.GONE);
                    profileLocationButton.setVisibility(needsLocation ? View.VISIBLE : View.GONE);
                    if (needsLocation) {
                        profileLocationButton.setText(app.lastLocation != null
                                ? "\ud83d\udccd \u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u2014 \u0623\u0639\u062f \u0627\u0644\u062a\u062d\u062f\u064a\u062f"
                                : "\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643");
                    }
                    profileNameInput.setEnabled(!app.profileSaving);
                    profileAddressInput.setEnabled(!app.profileSaving);
                    profileLocationButton.setEnabled(!app.profileSaving && !app.locating);
                    profileSaveButton.setEnabled(!app.profileSaving);
                    laterButton.setEnabled(true);
                }
            }
            if (!welcomeShown && !app.welcomeMessage.isEmpty() && resumed) {
                welcomeShown = true;
                String message = app.welcomeMessage;
                app.welcomeMessage = "";
                new AlertDialog.Builder(this).setTitle("\u0623\u0647\u0644\u0627 \u0641\u064a\u0643 \ud83d\udc4b")
                        .setMessage(message).setPositiveButton("\u062a\u0645\u0627\u0645", new DialogClickHandler(this, 4))
                        .setOnDismissListener(new DismissFlagReset(this, 1)).show();
            }
            if (!closeRequestShown && !welcomeShown && !app.closureMessage.isEmpty() && resumed) {
                closeRequestShown = true;
                String message = app.closureMessage;
                app.closureMessage = "";
                new AlertDialog.Builder(this)
                        .setTitle("\u0637\u0644\u0628 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0645\u0637\u0639\u0645")
                        .setMessage(message).setPositiveButton("\u062a\u0645\u0627\u0645", new DialogClickHandler(this, 3))
                        .setOnDismissListener(new DismissFlagReset(this, 0)).show();
            }
        }
        OtpInputView drawer = sideDrawer;
        if (drawer != null && drawer.busy) {
            updateDrawer();
        }
        if (statusView == null) {
            return;
        }
        AdCarousel carousel = adCarousel;
        if (carousel != null) {
            carousel.setItems(currentScreen.equals("entry") ? app.pendingItems : app.adItems);
        }
        View wallet = walletButton;
        if (wallet != null) {
            wallet.setVisibility(app.walletEnabled ? View.VISIBLE : View.GONE);
            walletButton.setEnabled(!app.busy);
        }
        if (currentScreen.equals("wallet")) {
            walletBalanceView.setText(app.walletBalance < 0L ? "\u2026"
                    : "\u0627\u0644\u0631\u0635\u064a\u062f: " + AppUtils.formatThousands(app.walletBalance)
                    + " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643");
            receiveButton.setEnabled(!app.busy);
            sendButton.setEnabled(!app.busy);
            View action = actionButton;
            if (action != null) {
                action.setEnabled(!app.busy);
            }
            String[] pendingTransfer = app.intentStore.getWalletIntentParts();
            retryTransferButton.setVisibility(!(pendingTransfer.length == 5 ? pendingTransfer[0] : "").isEmpty()
                    ? View.VISIBLE : View.GONE);
            retryTransferButton.setEnabled(!app.busy);
            StringBuilder signatureBuilder = new StringBuilder();
            Iterator<?> iterator = app.walletStatement.iterator();
            while (iterator.hasNext()) {
                signatureBuilder.append((CharSequence) iterator.next());
                if (iterator.hasNext()) {
                    signatureBuilder.append('\u0001');
                }
            }
            String statementSignature = signatureBuilder.toString();
            if (!statementSignature.equals(walletLogSignature)) {
                walletLogSignature = statementSignature;
                walletLogList.removeAllViews();
                if (app.walletStatement.isEmpty()) {
                    addWithTopMargin(walletLogList, Styles.createLabel(this,
                            app.walletBalance >= 0L ? "\u0644\u0627 \u062d\u0631\u0643\u0627\u062a \u0628\u0639\u062f" : text,
                            15.0F, false), 0);
                }
                for (Object row : app.walletStatement) {
                    View line = Styles.createLabel(this, (String) row, 15.0F, false);
                    line.setBackground(Styles.roundedStrokeBackground(this, 12));
                    addWithTopMargin(walletLogList, line, 6);
                }
            }
            statusView.setText(app.message);
            return;
        }
        if (currentScreen.equals("receive")) {
            if (app.bitWriter != null) {
                qrView.setVisibility(View.VISIBLE);
                qrView.board = app.bitWriter;
                qrView.setContentDescription("\u0631\u0645\u0632 QR \u0644\u0644\u0627\u0633\u062a\u0644\u0627\u0645 \u0627\u0644\u062f\u0627\u0626\u0645");
                qrView.invalidate();
                receiveCodeView.setText(app.receiveToken);
                permanentNoteView.setText("\u0631\u0645\u0632 \u062f\u0627\u0626\u0645 \u2014 \u0645\u0627 \u0628\u064a\u062a\u063a\u064a\u0651\u0631\u060c \u0648\u0628\u064a\u0642\u062f\u0631 \u0627\u0644\u0645\u0631\u0633\u0644 \u064a\u0636\u064a\u0641\u0643 \u0639\u0627\u0644\u0645\u0641\u0636\u0644\u0629");
            } else {
                qrView.setVisibility(View.INVISIBLE);
                receiveCodeView.setText("");
                permanentNoteView.setText("");
            }
            copyCodeButton.setEnabled(!app.busy && !app.receiveToken.isEmpty());
            statusView.setText(app.message);
            return;
        }
        if (currentScreen.equals("scan")) {
            pasteScanButton.setEnabled(!app.busy);
            View action = actionButton;
            if (action != null) {
                action.setEnabled(!app.busy);
            }
            statusView.setText(app.message);
            return;
        }
        if (currentScreen.equals("send")) {
            boolean noRecipient = app.walletToken.isEmpty();
            recipientCodeInput.setEnabled(!app.busy);
            submitButton.setEnabled(!app.busy);
            recipientCodeInput.setVisibility(!noRecipient ? View.GONE : View.VISIBLE);
            submitButton.setVisibility(!noRecipient ? View.GONE : View.VISIBLE);
            scanQrButton.setText(!noRecipient
                    ? "\ud83d\udcf7 \u0627\u0645\u0633\u062d \u0631\u0645\u0632\u0627\u064b \u0622\u062e\u0631"
                    : "\ud83d\udcf7 \u0627\u0645\u0633\u062d \u0631\u0645\u0632 QR");
            scanQrButton.setEnabled(!app.busy);
            if (!noRecipient) {
                StringBuilder recipient = new StringBuilder("\u0627\u0644\u0645\u0633\u062a\u0644\u0645: ")
                        .append(app.recipientName);
                if (!app.recipientLabel.isEmpty()) {
                    text = " (" + app.recipientLabel + ")";
                }
                text = recipient.append(text).toString();
            }
            sendRecipientView.setText(text);
            pointsInput.setVisibility(!noRecipient ? View.VISIBLE : View.GONE);
            sendNoteInput.setVisibility(!noRecipient ? View.VISIBLE : View.GONE);
            sendButton.setVisibility(!noRecipient ? View.VISIBLE : View.GONE);
            sendButton.setEnabled(!app.busy);
            View action = actionButton;
            if (action != null) {
                action.setEnabled(!app.busy);
            }
            statusView.setText(app.message);
            return;
        }
        if (currentScreen.equals("entry")) {
            statusView.setText(app.configLoaded ? app.message : "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026");
            return;
        }
        if (currentScreen.equals("delegate")) {
            statusView.setText(app.message);
            return;
        }
        if (currentScreen.equals("customer")) {
            statusView.setText(app.message);
            return;
        }
        if (currentScreen.equals("onboarding")) {
            View name = nameInput;
            if (name != null) {
                name.setEnabled(!app.requestPending);
            }
            phoneInput.setEnabled(!app.requestPending);
            View action = actionButton;
            if (action != null) {
                action.setEnabled(!app.requestPending);
            }
            View referral = referralInput;
            if (referral != null) {
                referral.setEnabled(!app.requestPending && !app.hasReferralCode());
                if (app.hasReferralCode()) {
                    String current = referralInput.getText().toString();
                    String expected;
                    if (!app.embeddedReferral.isEmpty()) {
                        String link = app.embeddedReferral;
                        expected = link != null && link.matches("JRF1:[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}:[A-Za-z0-9_-]{22}")
                                ? link.substring(5, 13) : "";
                    } else {
                        expected = app.referralCode;
                    }
                    if (!current.equals(expected)) {
                        if (!app.embeddedReferral.isEmpty()) {
                            String link = app.embeddedReferral;
                            if (link != null
                                    && link.matches("JRF1:[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}:[A-Za-z0-9_-]{22}")) {
                                text = link.substring(5, 13);
                            }
                        } else {
                            text = app.referralCode;
                        }
                        referralInput.setText(text);
                    }
                }
                View paste = pasteReferralButton;
                if (paste != null) {
                    paste.setEnabled(!app.requestPending && !app.hasReferralCode());
                }
            }
            View gps = gpsButton;
            if (gps != null) {
                gps.setEnabled(!app.requestPending && !app.locating);
            }
            int wait = app.countdown.secondsLeft(SystemClock.elapsedRealtime(), System.currentTimeMillis());
            submitButton.setEnabled(!app.requestPending && wait == 0);
            submitButton.setText(wait > 0
                    ? "\u0623\u0639\u062f \u0627\u0644\u0625\u0631\u0633\u0627\u0644 \u0628\u0639\u062f " + wait
                    + " \u062b" : "\u0623\u0631\u0633\u0644 \u0631\u0645\u0632 \u0627\u0644\u062a\u062d\u0642\u0642");
            statusView.setText(app.message);
            return;
        }
        if (!currentScreen.equals("signup_name") && !currentScreen.equals("signup_location")) {
            if (currentScreen.equals("pending")) {
                statusView.setText(app.message);
                return;
            }
            if (currentScreen.equals("store_location")) {
                View gps = gpsButton;
                if (gps != null) {
                    gps.setEnabled(!app.locating);
                }
                statusView.setText(app.message);
                return;
            }
            if (currentScreen.equals("login_location")) {
                int state = app.locationState();
                TimedLocation location = app.lastLocation;
                boolean valid = AppUtils.hasValidCoordinates(location);
                String pickLabel = "\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639\u0643\u2026";
                String message;
                if (state == 2 && valid) {
                    message = "\u0644\u0642\u064a\u0646\u0627 \u0645\u0648\u0642\u0639\u0643 \u062a\u0642\u0631\u064a\u0628\u0627\u064b \u2014 \u0639\u0645 \u0646\u062d\u0633\u0651\u0646 \u0627\u0644\u062f\u0642\u0629\u2026";
                } else {
                    int ordinal = OrdinalUtils.toZeroBased(state);
                    message = ordinal != 1
                            ? ordinal != 2
                            ? ordinal != 3
                            ? ordinal != 4
                            ? ordinal != 5
                            ? "\u0645\u0646\u062d\u062a\u0627\u062c \u0645\u0648\u0642\u0639\u0643 \u0644\u0646\u0648\u0635\u0644\u0643 \u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0623\u0633\u0631\u0639"
                            : "\u0627\u0644\u0645\u0648\u0642\u0639 \u0645\u0637\u0641\u064a \u0628\u0627\u0644\u062c\u0648\u0627\u0644 \u2014 \u0634\u063a\u0651\u0644\u0647"
                            : "\u0645\u0627 \u0642\u062f\u0631\u0646\u0627 \u0646\u062d\u062f\u062f \u0645\u0648\u0642\u0639\u0643 \u2014 \u0641\u064a\u0643 \u062a\u0643\u0645\u0644 \u0648\u062a\u062d\u062f\u062f\u0647 \u0628\u0639\u062f\u064a\u0646"
                            : "\u0645\u0648\u0642\u0639\u0643 \u062a\u0642\u0631\u064a\u0628\u064a \u2014 \u0641\u064a\u0643 \u062a\u0643\u0645\u0644 \u0648\u062a\u062d\u062f\u062f\u0647 \u0628\u0639\u062f\u064a\u0646"
                            : "\u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639\u0643 \u2705"
                            : "\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639\u0643\u2026";
                }
                locationStatus.setText(message);
                locationStatus.setTextColor(state != 5 && state != 4 && state != 6 ? Styles.style.buttonColor : Styles.style.hintColor);
                nextButton.setEnabled(true);
                pickLocationButton.setEnabled(state == 6 || state != 2);
                if (state == 6) {
                    pickLabel = "\u2699\ufe0f \u0634\u063a\u0651\u0644 \u0627\u0644\u0645\u0648\u0642\u0639";
                } else if (state != 2) {
                    pickLabel = "\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639\u064a";
                }
                pickLocationButton.setText(pickLabel);
                String locationKey;
                if (AppUtils.hasValidCoordinates(location)) {
                    locationKey = location.latitude + "," + location.longitude + "," + location.radiusMeters;
                } else {
                    locationKey = "area";
                }
                if (!locationKey.equals(lastMapKey)) {
                    lastMapKey = locationKey;
                    if (AppUtils.hasValidCoordinates(location)) {
                        MapTileView map = mapView;
                        map.lat = location.latitude;
                        map.lng = location.longitude;
                        map.accuracyRadius = Math.max(0, location.radiusMeters);
                        map.showScale = true;
                        map.zoom = 16;
                        map.failedTiles.clear();
                        map.setContentDescription("\u062e\u0631\u064a\u0637\u0629 \u0645\u0648\u0642\u0639\u0643 \u2014 \u0627\u0644\u062f\u0628\u0648\u0633 \u0627\u0644\u0628\u0631\u062a\u0642\u0627\u0644\u064a \u0647\u0648 \u0623\u0646\u062a");
                        map.invalidate();
                    } else {
                        double[] fallback = AppUtils.parseLatLng(app.api.getPref("last_loc"));
                        MapTileView map = mapView;
                        map.lat = fallback[0];
                        map.lng = fallback[1];
                        map.showScale = false;
                        map.zoom = Math.max(3, Math.min(18, 12));
                        map.failedTiles.clear();
                        map.setContentDescription("\u062e\u0631\u064a\u0637\u0629 \u2014 \u0645\u0648\u0642\u0639\u0643 \u063a\u064a\u0631 \u0645\u062d\u062f\u062f \u0628\u0639\u062f");
                        map.invalidate();
                    }
                }
                statusView.setText(app.message);
                return;
            }
            if (currentScreen.equals("otp_wa")) {
                submitButton.setEnabled(!app.requestPending);
                View fallback = resendButton;
                if (fallback != null) {
                    fallback.setEnabled(!app.requestPending);
                }
                updateRoleButtons(!app.requestPending);
                statusView.setText(app.message);
                return;
            }
            if (currentScreen.equals("otp")) {
                codeInput.refresh();
                int wait = app.countdown.secondsLeft(SystemClock.elapsedRealtime(), System.currentTimeMillis());
                SessionInfo resend = AppUtils.resendAction(app.requestPending, wait, app.compose.text.matches("[0-9]{6}"), app.compose.step);
                resendButton.setEnabled(resend.enabled);
                resendButton.setText(resend.token);
                actionButton.setEnabled(true);
                retryButton.setVisibility(resend.verified ? View.VISIBLE : View.GONE);
                updateRoleButtons(app.compose.step == 1 && !app.requestPending);
                statusView.setText(app.message);
                return;
            }
            if (currentScreen.equals("main")) {
                DispatchConfig config = (DispatchConfig) app.dispatch.state;
                ActiveOrder currentOrder = config.selectedOrder;
                boolean selvalor4 = AppUtils.isSelvalor4Restaurant(config);
                gpsButton.setVisibility(config.setupRequired && (config.source.equals("device_proposed")
                        || config.source.equals("device_auto") && !config.locationProposalPending) ? View.VISIBLE : View.GONE);
                gpsButton.setEnabled(!app.locating);
                prepTimeInput.setVisibility(selvalor4 ? View.VISIBLE : View.GONE);
                boolean feeEnabled = config.minFare > 0;
                fareInput.setVisibility(feeEnabled ? View.VISIBLE : View.GONE);
                fareLabel.setVisibility(feeEnabled ? View.VISIBLE : View.GONE);
                if (feeEnabled) {
                    fareLabel.setText("\u0623\u062c\u0631\u0629 \u0627\u0644\u0637\u0644\u0628 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)");
                }
                int swipeState = app.dispatch.computeMode(prepTimeInput.getText().toString(), fareInput.getText().toString());
                titleView.setText(R.string.swipe_order);
                SwipeButton swipe = swipeButton;
                boolean canSwipe = app.dispatch.isBusy();
                // While the user is dragging, the new state is applied after the gesture ends
                if (swipe.activePointer != MotionEvent.INVALID_POINTER_ID) {
                    swipe.mode = swipeState;
                    swipe.armed = canSwipe;
                    swipe.description = "";
                    swipe.pending = true;
                    swipe.invalidate();
                } else {
                    swipe.pending = false;
                    swipe.setState(swipeState, "", canSwipe);
                }
                handleLocationRequest(config);
                updateOrderList();
                if (closureBanner != null) {
                    String closure = ClosureDialog.describeClosure(app.closureData);
                    closureBanner.setText(closure);
                    closureBanner.setVisibility(closure.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (app.dispatch.hasPendingItems()) {
                    userEditedOrder = true;
                } else if (userEditedOrder) {
                    userEditedOrder = false;
                    orderNoteInput.setText("");
                    app.label = "";
                    prepTimeInput.setText("");
                    app.prepTime = "";
                }
                orderNoteInput.setEnabled(!app.dispatch.hasPendingItems());
                prepTimeInput.setEnabled(!app.dispatch.hasPendingItems());
                fareInput.setEnabled(!app.dispatch.hasPendingItems());
                String message;
                if (!app.message.isEmpty()) {
                    message = app.message;
                } else if (app.dispatch.hasPendingItems()) {
                    message = "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u062d\u0627\u0644\u0629 \u0627\u0644\u0637\u0644\u0628\u2026";
                } else if ("pending".equals(config.approvalStatus)) {
                    message = "\u062d\u0633\u0627\u0628\u0643 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u2014 \u0631\u062d \u0646\u062a\u0648\u0627\u0635\u0644 \u0645\u0639\u0643 \u0642\u0631\u064a\u0628\u0627\u064b\u060c \u0648\u0628\u0639\u062f\u0647\u0627 \u0628\u062a\u0642\u062f\u0631 \u062a\u0637\u0644\u0628";
                } else if ("rejected".equals(config.approvalStatus)) {
                    message = new StringBuilder("\u0637\u0644\u0628 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0637\u0639\u0645 \u0627\u0646\u0631\u0641\u0636")
                            .append(!config.approvalNote.isEmpty() ? ": " + config.approvalNote : text)
                            .append(" \u2014 \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629")
                            .toString();
                } else if (config.setupRequired) {
                    message = getString(R.string.setup_required);
                } else if (selvalor4 && AppUtils.parseDelayMinutes(config.maxPrepMinutes, prepTimeInput.getText().toString()) == 0) {
                    message = "\u0627\u0643\u062a\u0628 \u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632 \u0628\u0627\u0644\u062f\u0642\u0627\u0626\u0642 \u062b\u0645 \u0627\u0633\u062d\u0628";
                } else {
                    message = feeEnabled && AppUtils.hasInvalidAmount(fareInput.getText().toString(), config)
                            ? AppUtils.feeValidationError(fareInput.getText().toString(), config)
                            : currentOrder != null
                            ? "\u064a\u0645\u0643\u0646\u0643 \u0637\u0644\u0628 \u0643\u0627\u0628\u062a\u0646 \u0622\u062e\u0631 \u0628\u0627\u0644\u062a\u0648\u0627\u0632\u064a \u2014 \u062d\u0627\u0644\u0629 \u0643\u0644 \u0637\u0644\u0628 \u0628\u0627\u0644\u0623\u0633\u0641\u0644"
                            : config.lastClosedStatus.equals("cancelled")
                            ? "\u0623\u064f\u0644\u063a\u064a \u0627\u0644\u0637\u0644\u0628"
                            : config.lastClosedStatus.equals("delivered")
                            ? "\u062a\u0645 \u0627\u0644\u062a\u0633\u0644\u064a\u0645 \u2014 \u0634\u0643\u0631\u0627\u064b"
                            : config.lastClosedStatus.equals("expired")
                            ? "\u0644\u0627 \u064a\u0648\u062c\u062f \u0643\u0628\u0627\u062a\u0646 \u0645\u062a\u0648\u0641\u0631\u0629 \u062d\u0627\u0644\u064a\u0627\u064b"
                            : app.dispatch.pendingReply
                            ? "\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629\u2026"
                            : "\u062c\u0627\u0647\u0632 \u0644\u0644\u0637\u0644\u0628";
                }
                int statusCode = AppUtils.orderStatusCode(config, app.dispatch.hasPendingItems(), app.isError);
                statusView.setBackground(Styles.tintedBackground(this, statusCode));
                statusView.setTextColor(Styles.colorFor(statusCode));
                statusView.setText(message);
                boolean hideStatus = app.message.isEmpty() && !app.dispatch.hasPendingItems() && !app.isError
                        && !config.setupRequired && swipeState == 1;
                statusView.setVisibility(hideStatus ? View.GONE : View.VISIBLE);
                return;
            }
            statusView.setText("");
            return;
        }
        View name = nameInput;
        if (name != null) {
            name.setEnabled(!app.requestPending);
        }
        View address = addressInput;
        if (address != null) {
            address.setEnabled(!app.requestPending);
        }
        View gps = gpsButton;
        if (gps != null) {
            gps.setEnabled(!app.requestPending && !app.locating);
        }
        submitButton.setEnabled(!app.requestPending);
        statusView.setText(app.message);
    }
}
