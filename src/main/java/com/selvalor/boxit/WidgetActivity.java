/*
 * Shows a compact panel over a dimmed backdrop that lets a restaurant account request a captain by
 * swiping, or cancel an active order when launched with the cancel action. onCreate builds the
 * whole view tree in code, and readIntent then snapshots the app's request and cancel counters.
 * refresh redraws every control from the live app and dispatch state. It runs on each new intent
 * and on each app state change while the activity is started. When the relevant counter moves past
 * its snapshot during a pending attempt, the panel shows a success message and closes itself after
 * a short delay.
 */
package com.selvalor.boxit;

import app.callbacks.AlertHandler;
import app.callbacks.InsetsListener;
import app.callbacks.RunnableClickListener;
import app.callbacks.UiAction;
import app.callbacks.VoidCallback;
import app.callbacks.WidgetActivityTask;
import app.callbacks.WidgetClickListener;
import app.callbacks.WidgetTextWatcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ActiveOrder;
import app.util.AppUtils;
import app.util.ColorTheme;
import app.util.DispatchConfig;
import app.util.DispatchState;
import app.util.WidgetStatus;

import app.ui.Styles;
import app.ui.SwipeButton;

/**
 * نافذة الودجت — شاشة مختصرة بنفس هوية التطبيق لطلب كابتن أو إلغاء طلب.
 */
public final class WidgetActivity extends Activity implements VoidCallback {
    /**
     * Assigned in onCreate and read by every method afterwards; all live state comes through it.
     */
    public BoxitApp app;
    /**
     * Bound to the main looper so the delayed close runs on the UI thread; onDestroy clears it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TextView statusText, messageText;
    public EditText durationInput, fareInput;
    public SwipeButton orderView;
    public Button primaryButton, secondaryButton;

    /** قيد الانتظار الذي يخص هذي النافذة فقط (يُحسم إما بإلغاء أو بطلب كابتن). */
    public boolean awaitingOrder, cancelRequested;
    /**
     * Id of the order targeted for cancellation; empty means none has been chosen yet, and
     * readIntent resets it for each intent.
     */
    public String selectedOrderId = "";
    /** قيم العدّادات عند فتح النافذة: تغيّرها يعني أن الطلب انحسم. */
    public int startRequestCount, startCancelCount;
    /**
     * Once true, refresh returns immediately, so the success screen cannot be overwritten before
     * the window closes.
     */
    public boolean finished;

    /** يفتح التطبيق الرئيسي ويغلق النافذة. */
    public static void openMainApp(WidgetActivity activity) {
        try {
            // Opens MainActivity as a launcher entry in a new task, because the widget window may
            // not share a task with the main app.
            activity.startActivity(new Intent(activity, MainActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
            // ما في شي يفتح؛ النافذة تنغلق على كل حال
        }
        // Runs whether or not the launch succeeded, so the window never stays open after this
        // call.
        activity.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the application object is BoxitApp; any other class would throw
        // ClassCastException here.
        app = (BoxitApp) getApplication();

        // ألوان مطابقة للتطبيق حسب إعداد theme المحفوظ
        SharedPreferences prefs = getSharedPreferences("boxit", MODE_PRIVATE);
        // Starts from the system night mode; a saved "theme" of "dark" or "light" overrides it,
        // and any other value keeps the system choice (system night on plus "light" gives the
        // light theme).
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        String mode = prefs.getString("theme", "");
        if ("dark".equals(mode)) dark = true;
        else if ("light".equals(mode)) dark = false;
        // Styles.style is static and is set before any Styles call below, so every colour the
        // panel reads matches the chosen theme.
        Styles.style = dark ? ColorTheme.DARK_THEME : ColorTheme.LIGHT_THEME;

        // Forces right-to-left layout for the Arabic text regardless of the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        FrameLayout root = new FrameLayout(this);
        // Translucent black scrim behind the panel.
        root.setBackgroundColor(0x59000000);
        root.setOnClickListener(new WidgetClickListener(this, 0));
        root.setOnApplyWindowInsetsListener(new InsetsListener(1));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true); // يبلع اللمس حتى ما يوصل للخلفية الشفافة
        panel.setBackground(Styles.roundedStrokeBackground(this, 22));
        // 16dp on the sides and bottom, with a tighter 10dp at the top under the header.
        int pad = Styles.dp(this, 16);
        panel.setPadding(pad, Styles.dp(this, 10), pad, pad);

        // الصف العلوي: الأيقونة + اسم التطبيق + زر إغلاق
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView headerIcon = new ImageView(this);
        headerIcon.setImageResource(R.drawable.ic_bell);
        headerIcon.setColorFilter(0xFF4A2341);
        headerIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // الأيقونة زينة
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Styles.dp(this, 26), Styles.dp(this, 26));
        iconParams.setMarginEnd(Styles.dp(this, 8));
        headerRow.addView(headerIcon, iconParams);
        TextView headerTitle = Styles.createLabel(this, getString(R.string.app_name), 16, true);
        headerTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 makes the title take all space left between the icon and the
        // close button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headerRow.addView(headerTitle, titleParams);
        TextView close = Styles.createLabel(this, "✕", 20, false);
        close.setTextColor(Styles.style.hintColor);
        close.setContentDescription("إغلاق");
        close.setOnClickListener(new WidgetClickListener(this, 1));
        // The 44dp square gives the small ✕ glyph a usable touch target.
        headerRow.addView(close, new LinearLayout.LayoutParams(Styles.dp(this, 44), Styles.dp(this, 44)));
        panel.addView(headerRow, topMarginParams(0));

        statusText = Styles.createLabel(this, "", 20, true);
        panel.addView(statusText, topMarginParams(2));

        messageText = Styles.createLabel(this, "", 15, false);
        // A polite live region makes screen readers announce each new message without
        // interrupting.
        messageText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        messageText.setPadding(Styles.dp(this, 12), Styles.dp(this, 8), Styles.dp(this, 12), Styles.dp(this, 8));
        panel.addView(messageText, topMarginParams(6));

        durationInput = new EditText(this);
        durationInput.setHint("مدة التجهيز (دقائق)");
        durationInput.setContentDescription("مدة التجهيز بالدقائق");
        durationInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        durationInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        durationInput.setTextSize(18);
        durationInput.setTextColor(Styles.style.buttonColor);
        durationInput.setHintTextColor(Styles.style.hintColor);
        durationInput.setBackground(Styles.cardBackground(this));
        // Horizontal padding shared by both inputs.
        int inputPad = Styles.dp(this, 14);
        durationInput.setPadding(inputPad, Styles.dp(this, 10), inputPad, Styles.dp(this, 10));
        // Limits the duration to three digits, so at most 999 reaches parsing.
        durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        durationInput.addTextChangedListener(new WidgetTextWatcher(this, 0));
        panel.addView(durationInput, topMarginParams(8));

        fareInput = new EditText(this);
        fareInput.setHint("أجرة الطلب (اختياري)");
        fareInput.setContentDescription("أجرة الطلب بالليرة الجديدة");
        fareInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        fareInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        fareInput.setTextSize(18);
        fareInput.setTextColor(Styles.style.buttonColor);
        fareInput.setHintTextColor(Styles.style.hintColor);
        fareInput.setBackground(Styles.cardBackground(this));
        fareInput.setPadding(inputPad, Styles.dp(this, 10), inputPad, Styles.dp(this, 10));
        // Limits the fare to seven digits.
        fareInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        // The text is set before the watcher is attached, so the prefill does not trigger it.
        fareInput.setText(app.orderFare); // يبدأ بالأجرة المحفوظة
        fareInput.addTextChangedListener(new WidgetTextWatcher(this, 1));
        panel.addView(fareInput, topMarginParams(8));

        orderView = new SwipeButton(this);
        orderView.listener = new AlertHandler(this);
        // Fixed 76dp height for the swipe control, full panel width.
        LinearLayout.LayoutParams swipeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Styles.dp(this, 76));
        swipeParams.topMargin = Styles.dp(this, 12);
        panel.addView(orderView, swipeParams);

        primaryButton = new Button(this);
        primaryButton.setAllCaps(false);
        primaryButton.setTextColor(0xFFFEFEFE);
        primaryButton.setBackground(Styles.selectorBackground(this));
        panel.addView(primaryButton, topMarginParams(12));

        secondaryButton = new Button(this);
        secondaryButton.setAllCaps(false);
        secondaryButton.setTextColor(Styles.style.buttonColor);
        secondaryButton.setBackground(Styles.solidRoundedDrawable(this, Styles.style.borderColor, 14));
        panel.addView(secondaryButton, topMarginParams(8));

        // Panel width is the screen width minus 32dp, capped at 480dp; for example, a 360dp screen
        // gives 328dp and a 600dp screen gives 480dp.
        int maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels - Styles.dp(this, 32), Styles.dp(this, 480));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Anchored bottom-centre, 24dp above the edge.
        panelParams.bottomMargin = Styles.dp(this, 24);
        root.addView(panel, panelParams);

        setContentView(root);
        // Snapshots the counters for the launching intent; the views stay blank until refresh
        // runs.
        readIntent(getIntent());
    }

    @Override public final void onDestroy() {
        // Drops a pending delayed close so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent matches; state is reset for it and the panel is
        // redrawn at once.
        setIntent(intent);
        readIntent(intent);
        refresh();
    }

    /** تُستدعى من التطبيق عند تغيّر الحالة. */
    @Override public final void invoke() {
        // Entry point for app state changes; it is only registered between onStart and onStop.
        refresh();
    }

    @Override public final void onStart() {
        super.onStart();
        // Registered while started and removed in onStop, so a stopped window does no redraws.
        app.addListener(this, false);
    }

    @Override public final void onStop() {
        app.removeListener(this);
        super.onStop();
    }

    /** يقرأ الـ intent ويصفّر حالة الإطار. */
    public final void readIntent(Intent intent) {
        // Cancel mode applies only when the action equals the CANCEL string; a null intent or any
        // other action means request mode.
        cancelRequested = intent != null && "com.selvalor.boxit.widget.CANCEL".equals(intent.getAction());
        awaitingOrder = false;
        finished = false;
        selectedOrderId = "";
        // startRequestCount holds requestCount and startCancelCount holds cancelCount; refresh
        // compares the live values with these, so a requestCount going from 4 at open to 5 marks
        // the request done.
        startRequestCount = app.requestCount;
        startCancelCount = app.cancelCount;
        // The status is cleared only when nothing is queued, so the message for an in-flight send
        // survives reopening the window.
        if (!app.dispatch.hasPendingItems()) {
            app.message = "";
            app.isError = false;
        }
    }

    /** يرسم الإطار من الحالة الحيّة. */
    public final void refresh() {
        // The null check covers calls that arrive before onCreate has built the views.
        if (finished || statusText == null) return;
        // الطلب انحسم: طلب كابتن أو إلغاء
        if (awaitingOrder && !cancelRequested && app.requestCount != startRequestCount) {
            showDoneAndClose("تم طلب الكابتن — بانتظار كابتن يقبل طلبك"); return;
        }
        if (awaitingOrder && cancelRequested && app.cancelCount != startCancelCount) {
            showDoneAndClose("أُلغي الطلب"); return;
        }
        // If dispatch is idle again but the counter has not moved, the attempt ended without
        // success, so the normal screen returns.
        if (awaitingOrder && !app.dispatch.isBusy()) awaitingOrder = false;

        WidgetStatus ds = app.widgetStatus();
        // Account checks come first, so logged-out and non-restaurant accounts never reach the
        // order or cancel controls.
        if (ds.stateCode == 1) { // مسجّل خروج
            showStatus(1, "سجّل دخول بالتطبيق",
                    "افتح تطبيق المثال وسجّل دخولك، وبعدها بتقدر تطلب كابتن من الودجت.", true);
            return;
        }
        if (ds.stateCode == 2) { // ليس حساب مطعم
            showStatus(1, "للمطاعم فقط",
                    "طلب الكابتن من الودجت متاح لحسابات المطاعم بس.", false);
            return;
        }
        // In cancel mode an in-flight cancel shows progress, dispatch not waiting shows a checking
        // message, and otherwise the user is asked to confirm.
        if (cancelRequested) { // وضع الإلغاء
            statusText.setText("إلغاء الطلب");
            durationInput.setVisibility(View.GONE);
            fareInput.setVisibility(View.GONE);
            orderView.setVisibility(View.GONE);
            if (awaitingOrder) {
                // Shows the app's own message when it has one; kind 5 marks an error, and 2
                // otherwise.
                String msg = app.message.isEmpty() ? "جارٍ إلغاء الطلب…" : app.message;
                setMessage(app.isError ? 5 : 2, msg);
                setButtons(null, null, "إغلاق", new WidgetActivityTask(this, 1));
                return;
            }
            if (!app.dispatch.waiting) {
                String msg = app.isError && !app.message.isEmpty() ? app.message : "جارٍ التحقق من حالة الطلب…";
                setMessage(app.isError ? 5 : 1, msg);
                setButtons(null, null, "إغلاق", new WidgetActivityTask(this, 1));
                return;
            }
            // الطلب المراد إلغاؤه
            if (selectedOrderId.isEmpty() && ds.urgent)
                selectedOrderId = ds.orderId;
            ActiveOrder target = null;
            // Linear scan over the candidates; if ids repeat, the last match wins.
            for (ActiveOrder c : app.dispatch.getCandidates())
                if (c.id.equals(selectedOrderId)) target = c;
            // Confirmation is offered only when the id is a candidate and hasActiveBoxit also
            // accepts it; otherwise the user is told nothing can be cancelled.
            if (target != null && app.dispatch.hasActiveBoxit(selectedOrderId)) {
                // A pending error is placed on its own line above the confirmation question.
                String msg = (app.isError && !app.message.isEmpty() ? app.message + "\n" : "")
                        + "متأكد بدك تلغي " + AppUtils.orderLabel(target) + "؟";
                setMessage(app.isError ? 5 : 2, msg);
                // The id is copied so UiAction captures the value shown now, unaffected by later
                // changes to selectedOrderId.
                String id = selectedOrderId;
                setButtons("نعم، ألغِ", new UiAction(this, id, 6), "لا",
                        new WidgetActivityTask(this, 1));
                // Must follow setButtons, which resets the primary background; this gives the
                // confirm button a distinct colour.
                primaryButton.setBackground(Styles.solidRoundedDrawable(this, Styles.style.shadowColor, 14));
            } else {
                setMessage(1, app.isError && !app.message.isEmpty()
                        ? app.message : "ما في طلب قابل للإلغاء — يمكن الكابتن استلمه أو تغيّرت حالته.");
                setButtons("افتح التطبيق", new WidgetActivityTask(this, 0),
                        "إغلاق", new WidgetActivityTask(this, 1));
            }
            return;
        }
        statusText.setText("اطلب كابتن");
        DispatchState ms = app.dispatch;
        DispatchConfig cfg = (DispatchConfig) ms.state;
        // بوابة حساب المطعم: موافقة الإدارة وموقع الاستلام
        if (ms.waiting && !awaitingOrder && !ms.hasPendingItems()) {
            if ("pending".equals(cfg.approvalStatus)) {
                showStatus(2, "بانتظار موافقة الإدارة",
                        "حسابك بانتظار موافقة الإدارة — أول ما توافق بتقدر تطلب كابتن.", true);
                return;
            }
            if ("rejected".equals(cfg.approvalStatus)) {
                showStatus(5, "طلب التسجيل مرفوض",
                        cfg.approvalNote.isEmpty() ? "تواصل مع الإدارة لتعرف السبب." : "السبب: " + cfg.approvalNote, true);
                return;
            }
            if (cfg.setupRequired) {
                showStatus(2, "موقع المطعم غير معتمد",
                        "ما في موقع استلام معتمد لمطعمك — افتح التطبيق لتحدد الموقع وتنتظر اعتماد الإدارة.", true);
                return;
            }
        }

        // True when a prep time is required; it decides whether the duration field is shown and
        // used.
        boolean needsPrepTime = ms.waiting && AppUtils.isSelvalor4Restaurant(cfg);
        durationInput.setVisibility(needsPrepTime ? View.VISIBLE : View.GONE);
        // Both inputs lock while items are queued, so values cannot change mid-send.
        durationInput.setEnabled(!app.dispatch.hasPendingItems());
        // The fare field appears only when cfg.attempts is positive.
        boolean showFare = ms.waiting && cfg != null && cfg.minFare > 0;
        fareInput.setVisibility(showFare ? View.VISIBLE : View.GONE);
        fareInput.setEnabled(!app.dispatch.hasPendingItems());
        if (showFare) fareInput.setHint("أجرة الطلب (اختياري)");
        orderView.setVisibility(View.VISIBLE);
        // Duration text is passed only when the field is in use; mode 3 is used when dispatch is
        // not waiting.
        int mode = ms.waiting ? app.dispatch.computeMode(needsPrepTime ? durationInput.getText().toString() : "", fareInput.getText().toString()) : 3;
        boolean busy = app.dispatch.isBusy();
        // A pointer id other than -1 means a finger is down; the new state is parked in the
        // pending fields and only a redraw is requested, so an in-progress swipe is not reset.
        if (orderView.activePointer != -1) {
            // أثناء اللمس تُؤجَّل الحالة الجديدة
            orderView.mode = mode;
            orderView.armed = busy;
            orderView.description = "";
            orderView.pending = true;
            orderView.invalidate();
        } else {
            orderView.pending = false;
            orderView.setState(mode, "", busy);
        }

        String msg;
        int kind = 1;
        // Message priority: app status, sending, account check, missing prep time, rejected fare,
        // existing order, and finally the default swipe prompt.
        if (!app.message.isEmpty()) { msg = app.message; kind = app.isError ? 5 : 2; }
        else if (awaitingOrder || app.dispatch.hasPendingItems()) { msg = "جارٍ إرسال الطلب…"; kind = 2; }
        else if (!ms.waiting) msg = "جارٍ التحقق من حالة حسابك…";
        else if (needsPrepTime && AppUtils.parseDelayMinutes(cfg.maxPrepMinutes,
                durationInput.getText().toString()) == 0) {
            // Reached when parseDelayMinutes yields 0 for the typed text; the prompt quotes the
            // allowed range of 1 to cfg.maxPrepMinutes.
            msg = "اكتب مدة التجهيز بالدقائق (١–" + cfg.maxPrepMinutes + ") ثم اسحب"; kind = 2;
        }
        else if (showFare && AppUtils.hasInvalidAmount(fareInput.getText().toString(), cfg)) {
            msg = AppUtils.feeValidationError(fareInput.getText().toString(), cfg); kind = 2;
        }
        else if (ds.stateCode == 5 || ds.stateCode == 6) {
            msg = "عندك طلب حالي: " + ds.title + " (" + ds.note + ")\n"
                    + "فيك تطلب كابتن تاني بالتوازي";
            // State 6 uses message kind 3 and state 5 uses kind 2.
            kind = ds.stateCode == 6 ? 3 : 2;
        }
        else msg = getString(R.string.swipe_order);
        setMessage(kind, msg);
        // The open-app button appears only after an error, and not while this window is still
        // awaiting its own attempt.
        if (app.isError && !awaitingOrder)
            setButtons("افتح التطبيق", new WidgetActivityTask(this, 0), null, null);
        else
            setButtons(null, null, null, null);
    }

    /** رسالة نجاح وإغلاق تلقائي بعد ثانية ونص. */
    public final void showDoneAndClose(String msg) {
        // Set first so that any refresh during the delay leaves the success screen untouched.
        finished = true;
        statusText.setText("✅");
        setMessage(4, msg);
        durationInput.setVisibility(View.GONE);
        fareInput.setVisibility(View.GONE);
        orderView.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        // Announced explicitly because the controls around it disappear at the same moment.
        messageText.announceForAccessibility(msg);
        // After 1.5 seconds runs the same task the Close buttons use; onDestroy cancels it if the
        // window goes first.
        handler.postDelayed(new WidgetActivityTask(this, 1), 1500);
    }

    // شاشة حالة عامة مع زر فتح التطبيق اختيارياً
    public final void showStatus(int kind, String title, String msg, boolean showOpen) {
        // Hides every input and the swipe control; showOpen adds an open-app button beside Close.
        statusText.setText(title);
        setMessage(kind, msg);
        durationInput.setVisibility(View.GONE);
        fareInput.setVisibility(View.GONE);
        orderView.setVisibility(View.GONE);
        if (showOpen)
            setButtons("افتح التطبيق", new WidgetActivityTask(this, 0), "إغلاق", new WidgetActivityTask(this, 1));
        else
            setButtons(null, null, "إغلاق", new WidgetActivityTask(this, 1));
    }

    /** إظهار/إخفاء وترويس أزرار النافذة (الأساسي ملوّن ومعبّى). */
    public final void setButtons(String primary, Runnable act, String secondary, Runnable sec) {
        // A null label hides its button; the old text and listener stay but cannot be reached.
        primaryButton.setVisibility(primary != null ? View.VISIBLE : View.GONE);
        secondaryButton.setVisibility(secondary != null ? View.VISIBLE : View.GONE);
        if (primary != null) {
            primaryButton.setText(primary);
            primaryButton.setEnabled(true);
            // Resetting the background on every call undoes the confirm colour set for
            // cancellation.
            primaryButton.setBackground(Styles.selectorBackground(this));
            primaryButton.setOnClickListener(new RunnableClickListener(act, 2));
        }
        if (secondary != null) {
            secondaryButton.setText(secondary);
            secondaryButton.setEnabled(true);
            secondaryButton.setOnClickListener(new RunnableClickListener(sec, 3));
        }
    }

    public final void setMessage(int kind, String msg) {
        messageText.setText(msg);
        messageText.setBackground(Styles.tintedBackground(this, kind));
        messageText.setTextColor(Styles.colorFor(kind));
        // An empty message hides the tinted box entirely instead of showing an empty strip.
        messageText.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Full width and wrapped height, with the top margin given in dp.
     */
    public final LinearLayout.LayoutParams topMarginParams(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Styles.dp(this, topDp);
        return params;
    }
}
