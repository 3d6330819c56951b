/*
 * Handles clicks for three kinds of targets, selected by the kind passed to the constructor. Kind
 * 0 switches the main screen's section, kind 1 runs a side-drawer menu action, and any other kind
 * toggles the chosen reason in a closure dialog. Menu actions mostly build and show AlertDialogs,
 * read shared app state such as the ad state, the closure state, the session and the points
 * balance, and hand real work to listener and task classes or the app's executor. The
 * "close_restaurant" case creates kind-2 instances of this same class for its reason buttons, so
 * both ends of that flow live here.
 */
package app.callbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.PrinterHelper;
import app.ui.ActionClickListener;
import app.ui.PublishClickListener;
import app.ui.AspectImageView;
import app.ui.CancelClickListener;
import app.ui.Choice;
import app.ui.ClosureDialog;
import app.ui.DayToggleListener;
import app.ui.DialogShowListener;
import app.ui.DismissResetListener;
import app.ui.PickImageClickListener;
import app.ui.ResultViews;
import app.ui.ScheduleToggleListener;
import app.ui.Styles;
import app.ui.SubmitClickListener;
import app.util.AppUtils;
import app.util.DispatchConfig;
import app.util.RoutingConfig;
import app.util.UrlRules;

/**
 * One listener class serves several roles instead of one class per button; the constructor's kind
 * decides which branch of onClick runs and what type target is cast to.
 */
public final class MenuActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 for section navigation, 1 for drawer menu actions, anything
     * else for closure reason toggling.
     */
    public final int kind;
    /**
     * Cast in onClick to the main activity for kinds 0 and 1, and to a ClosureDialog for every
     * other kind, so the object passed must match the kind or the cast throws ClassCastException.
     */
    public final Object target;
    /**
     * For kind 0 it is a section key to parse, for kind 1 a menu action key matched by the switch,
     * and for other kinds a closure reason key.
     */
    public final String action;

    /**
     * Argument order is target, action, kind, unlike the field order; the closure reason buttons
     * below pass (closure, reasonKey, 2).
     */
    public MenuActionListener(Object target, String action, int kind) {
        this.kind = kind;
        this.target = target;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Section navigation: clicks that arrive while the app is busy are ignored, so a
            // section change can't start in the middle of other work.
            case 0: {
                BoxitApp app = ((MainActivity) target).app;
                if (!app.requestPending) {
                    // The section is parsed from the action string with false as the second
                    // argument, then the section-change hook runs before listeners are notified,
                    // so listeners see the updated section.
                    app.newRole = AppUtils.sanitizeRole(action, false);
                    app.saveOnboarding();
                    app.notifyListeners();
                }
                return;
            }
            // Drawer menu: the drawer is closed first, whatever the action, so the dialog or
            // screen opened next isn't covered by it; an unknown action only closes the drawer.
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.sideDrawer.hide();
                switch (action) {
                    case "bind_referral": {
                        // Builds a single input field with a fresh view id and an empty initial
                        // value; the positive button's DialogClickListener receives this view, so
                        // it reads the typed code from the same object.
                        View input = activity.createInputField(View.generateViewId(),
                                "\u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629 \u0627\u0644\u0630\u064a \u062f\u0639\u0627\u0643",
                                "", false);
                        // Text direction 3 is View.TEXT_DIRECTION_LTR, which keeps the code
                        // left-to-right inside an otherwise right-to-left interface.
                        input.setTextDirection(3);
                        LinearLayout layout = activity.createVerticalLayout();
                        int padding = Styles.dp(activity, 16.0F);
                        // Pads with 16dp on three sides and zero at the bottom, so the field sits
                        // close to the dialog buttons.
                        layout.setPadding(padding, padding, padding, 0);
                        layout.addView(input);
                        // The negative button has a null listener, so it only dismisses the
                        // dialog; binding runs only through DialogClickListener mode 2.
                        new AlertDialog.Builder(activity)
                                .setTitle("\u0631\u0628\u0637 \u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629")
                                .setView(layout)
                                .setPositiveButton("\u0631\u0628\u0637", new DialogClickListener(activity, input, 2))
                                .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null).show();
                        break;
                    }
                    // Shows a read-only summary built from cached app fields; nothing here is
                    // fetched or changed, and the only button just closes the dialog.
                    case "account": {
                        // Dispatch settings come from the shared config store; its enabled flag
                        // picks which of the two location lines is shown below.
                        DispatchConfig dispatch = (DispatchConfig) activity.app.dispatch.state;
                        StringBuilder builder = new StringBuilder();
                        // The display name is preferred and the plain name is the fallback; when
                        // both are empty the name line is left out entirely.
                        String displayName;
                        if (!activity.app.profileName.isEmpty()) {
                            displayName = activity.app.profileName;
                        } else {
                            displayName = activity.app.restaurantName;
                        }
                        if (!displayName.isEmpty()) {
                            builder.append("\u0627\u0644\u0627\u0633\u0645: ").append(displayName).append("\n");
                        }
                        // The phone line is added only when the server sent the number's last 4 digits.
                        if (!activity.app.phoneLast4.isEmpty()) {
                            builder.append("\u0627\u0644\u0647\u0627\u062a\u0641: \u2026").append(activity.app.phoneLast4).append("\n");
                        }
                        builder.append("\u0646\u0648\u0639 \u0627\u0644\u062d\u0633\u0627\u0628: ");
                        // The role is normalised, and "restaurant" is shown with the "store" role
                        // label, so both spellings display the same; any other normalised role is
                        // passed to roleName as it is. For example, a normalised role of
                        // "restaurant" becomes roleName("store").
                        builder.append(RoutingConfig.roleName(AppUtils.normalizeRole(activity.app.role).equals("restaurant") ? "store"
                                : AppUtils.normalizeRole(activity.app.role)));
                        builder.append("\n");
                        // The location line appears only for restaurant-type roles, so other
                        // accounts see just name, phone and role.
                        if (AppUtils.isRestaurantType(activity.app.role)) {
                            builder.append(dispatch.setupRequired
                                    ? "\u0627\u0644\u0645\u0648\u0642\u0639: \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0636\u0628\u0637\u0647 \u0645\u0646 \u0627\u0644\u0625\u062f\u0627\u0631\u0629"
                                    : "\u0627\u0644\u0645\u0648\u0642\u0639: \u0645\u0639\u062a\u0645\u062f \u0645\u0646 \u0627\u0644\u0625\u062f\u0627\u0631\u0629");
                        }
                        // A fixed closing note always ends the message, after a blank line.
                        builder.append("\n\n\u0644\u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0627\u0633\u0645 \u0623\u0648 \u0627\u0644\u0645\u0648\u0642\u0639 \u0623\u0648 \u0627\u0644\u0631\u0642\u0645 \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629.");
                        new AlertDialog.Builder(activity).setTitle("\u0627\u0644\u062d\u0633\u0627\u0628")
                                .setMessage(builder.toString())
                                .setPositiveButton("\u062d\u0633\u0646\u0627\u064b", null).show();
                        break;
                    }
                    // Logout only happens through the confirmation's positive button, handled by
                    // DialogClickHandler mode 5; cancelling leaves the session untouched.
                    case "logout": {
                        new AlertDialog.Builder(activity)
                                .setTitle("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c\u061f")
                                .setPositiveButton("\u062e\u0631\u0648\u062c", new DialogClickHandler(activity, 5))
                                .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null).show();
                        break;
                    }
                    // Account deletion is also gated behind a confirmation; the explanatory
                    // message is shown first and the request is handed to DialogClickHandler mode
                    // 7 only on the positive button.
                    case "delete_account": {
                        new AlertDialog.Builder(activity)
                                .setTitle("\u062d\u0630\u0641 \u0627\u0644\u062d\u0633\u0627\u0628\u061f")
                                .setMessage("\u0631\u062d \u064a\u0648\u0635\u0644 \u0637\u0644\u0628 \u062d\u0630\u0641 \u062d\u0633\u0627\u0628\u0643 \u0644\u0644\u0625\u062f\u0627\u0631\u0629\u060c \u0648\u0628\u064a\u0646\u062d\u0630\u0641 \u062d\u0633\u0627\u0628\u0643 \u0648\u0628\u064a\u0627\u0646\u0627\u062a\u0643 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 (\u0627\u0644\u0627\u0633\u0645 \u0648\u0627\u0644\u0631\u0642\u0645 \u0648\u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a) \u062e\u0644\u0627\u0644 30 \u064a\u0648\u0645\u060c \u0648\u0628\u062a\u0637\u0644\u0639 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0647\u0644\u0642.\n\n\u2022 \u0625\u0630\u0627 \u0641\u064a \u0631\u0635\u064a\u062f \u0628\u0645\u062d\u0641\u0638\u062a\u0643\u060c \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0644\u062a\u0633\u062d\u0628\u0647 \u0642\u0628\u0644 \u0627\u0644\u062d\u0630\u0641.\n\u2022 \u0633\u062c\u0644\u0627\u062a \u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0648\u0627\u0644\u062a\u062d\u0648\u064a\u0644\u0627\u062a \u0628\u062a\u0646\u062d\u0641\u0638 \u0628\u0644\u0627 \u0627\u0633\u0645\u0643 \u0648\u0631\u0642\u0645\u0643 \u0644\u0644\u0645\u062f\u0629 \u0627\u0644\u0644\u064a \u0628\u064a\u0637\u0644\u0628\u0647\u0627 \u0627\u0644\u0642\u0627\u0646\u0648\u0646.\n\n\u0627\u0644\u062d\u0630\u0641 \u0646\u0647\u0627\u0626\u064a \u0648\u0645\u0627 \u0628\u064a\u0631\u062c\u0639.")
                                .setPositiveButton("\u0627\u0637\u0644\u0628 \u0627\u0644\u062d\u0630\u0641",
                                        new DialogClickHandler(activity, 7)).setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null)
                                .show();
                        break;
                    }
                    // The wallet needs no confirmation and is opened directly through the app
                    // object.
                    case "wallet":
                        activity.app.openWallet();
                        break;
                    case "printer": {
                        UUID sppUuid = PrinterHelper.SPP_UUID;
                        // Auto-print is stored in a private shared-preferences file under the key
                        // "auto" and defaults to true when nothing has been saved yet, so a fresh
                        // install reports auto-print as on.
                        boolean autoPrint = activity.getApplicationContext().getSharedPreferences("selvalor_printer", Context.MODE_PRIVATE)
                                .getBoolean("auto", true);
                        // The message text and the neutral button label both follow the current
                        // autoPrint value; AutoPrintToggleListener receives that same value, so
                        // the label and the toggle start from one reading of the preference.
                        new AlertDialog.Builder(activity)
                                .setTitle("\ud83d\udda8\ufe0f \u0637\u0627\u0628\u0639\u0629 \u0627\u0644\u0641\u0648\u0627\u062a\u064a\u0631")
                                .setMessage((autoPrint
                                        ? "\u0627\u0644\u0637\u0628\u0627\u0639\u0629 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a\u0629 \u0634\u063a\u0651\u0627\u0644\u0629 \u2705\n\u0643\u0644 \u0637\u0644\u0628 \u0628\u064a\u0646\u0637\u0628\u0639 \u0644\u062d\u0627\u0644\u0648 \u0623\u0648\u0644 \u0645\u0627 \u064a\u062a\u0623\u0643\u0651\u062f: \u0637\u0644\u0628 \u0643\u0627\u0634 \u0628\u0627\u0643 \u0644\u0645\u0627 \u0627\u0644\u0645\u0637\u0639\u0645 \u064a\u0623\u0643\u0651\u062f\u0647\u060c \u0648\u0637\u0644\u0628 \u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0644\u0645\u0627 \u062a\u0633\u062d\u0628 \u0627\u0644\u0634\u0631\u064a\u0637."
                                        : "\u0627\u0644\u0637\u0628\u0627\u0639\u0629 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a\u0629 \u0645\u0648\u0642\u0651\u0641\u0629.\n\u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0645\u0627 \u0639\u0645 \u062a\u0646\u0637\u0628\u0639 \u0644\u062d\u0627\u0644\u0647\u0627.")
                                        .concat("\n\n\u062c\u0631\u0651\u0628 \u0627\u0644\u0637\u0627\u0628\u0639\u0629 \u0623\u0648\u0644 \u0645\u0631\u0629 \u0644\u062a\u062a\u0623\u0643\u062f \u0625\u0646\u0647\u0627 \u0634\u063a\u0651\u0627\u0644\u0629."))
                                .setPositiveButton("\u0627\u0637\u0628\u0639 \u0648\u0631\u0642\u0629 \u062a\u062c\u0631\u0628\u0629",
                                        new DialogClickHandler(activity, 6))
                                .setNeutralButton(autoPrint
                                        ? "\u0648\u0642\u0651\u0641 \u0627\u0644\u0637\u0628\u0627\u0639\u0629 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a\u0629"
                                        : "\u0634\u063a\u0651\u0644 \u0627\u0644\u0637\u0628\u0627\u0639\u0629 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a\u0629",
                                        new AutoPrintToggleListener(activity, autoPrint)).setNegativeButton("\u0625\u063a\u0644\u0627\u0642", null)
                                .show();
                        break;
                    }
                    case "privacy":
                        // The privacy page is opened only through a URL built by
                        // UrlRules.buildAllowedUrl from a base and a path, not from a raw string.
                        activity.openUrl(UrlRules.buildAllowedUrl("https://app-host.example", "/selvalor/privacy.html"));
                        break;
                    // Opening the menu panel needs a network step, so it runs only for a logged-in
                    // user with a non-null session; otherwise the click does nothing beyond
                    // closing the drawer.
                    case "menu": {
                        BoxitApp app = activity.app;
                        MainActivityCallbacks callbacks = new MainActivityCallbacks(activity);
                        if (app.hasSession() && app.deviceApi != null) {
                            // Token and user id are read on the UI thread and handed to the task,
                            // so the background work uses the values current at the moment of the
                            // click.
                            String token = app.sessionToken;
                            long userId = app.generation;
                            // A status message is set, success is marked false and listeners are
                            // notified before the task is queued, so the UI can show progress
                            // before MenuLinkLoader reports back through the callbacks.
                            app.message = "\u062c\u0627\u0631\u064d \u0641\u062a\u062d \u0644\u0648\u062d\u0629 \u0627\u0644\u0645\u064a\u0646\u0648\u2026";
                            app.isError = false;
                            app.notifyListeners();
                            app.executor.execute(new MenuLinkLoader(app, token, userId, callbacks));
                        }
                        break;
                    }
                    // Shows the ad screen. When the app already holds an ad state, a
                    // status-and-plans dialog is built; otherwise a simple request form is built.
                    // Both store their views on one ResultViews object that later listeners read.
                    case "my_ad": {
                        // Only one ad picker is kept on the activity; an earlier one is retired
                        // before the new one replaces it.
                        ResultViews previous = activity.adPhotoPicker;
                        if (previous != null) {
                            // The old picker's state counter is incremented before its
                            // dialog is dismissed, so anything the dismissal triggers already sees
                            // the new value.
                            previous.imageRequestId++;
                            Dialog previousDialog = previous.dialog;
                            if (previousDialog != null) {
                                previousDialog.dismiss();
                            }
                        }
                        // The new picker is stored on the activity before any views are built, so
                        // listeners created below that look up activity.adPhotoPicker find this
                        // instance.
                        ResultViews picker = new ResultViews(activity, activity.app);
                        activity.adPhotoPicker = picker;
                        BoxitApp pickerApp = picker.app;
                        JSONObject adState = pickerApp.ads;
                        Activity pickerActivity = picker.activity;
                        // Branch for an existing ad state; picker.busy is set true here and false
                        // in the request-form branch below.
                        if (adState != null) {
                            picker.busy = true;
                            LinearLayout layout = new LinearLayout(pickerActivity);
                            // Orientation 1 is LinearLayout.VERTICAL and layout direction 1 is
                            // View.LAYOUT_DIRECTION_RTL; the same pair is used for every layout in
                            // this class.
                            layout.setOrientation(1);
                            layout.setLayoutDirection(1);
                            layout.setPadding(picker.dp(20), picker.dp(4), picker.dp(20), picker.dp(16));
                            layout.setBackgroundColor(Styles.style.surfaceColor);
                            // Each of the four states is optional; optJSONObject returns null for
                            // a missing key, and each null simply skips its badge.
                            JSONObject live = adState.optJSONObject("live");
                            JSONObject pending = adState.optJSONObject("pending");
                            JSONObject rejectedLast = adState.optJSONObject("rejected_last");
                            JSONObject lastExpired = adState.optJSONObject("last_expired");
                            // The title is a custom label instead of setTitle, so it can take its
                            // own size, start gravity (8388611 is Gravity.START), padding and
                            // background.
                            TextView titleLabel = Styles.createLabel(pickerActivity, "\u0625\u0639\u0644\u0627\u0646\u064a", 24.0F, true);
                            titleLabel.setGravity(8388611);
                            titleLabel.setPadding(picker.dp(20), picker.dp(18), picker.dp(20), picker.dp(2));
                            titleLabel.setBackgroundColor(Styles.style.surfaceColor);
                            // Tracks whether any status badge was added; when none were, a general
                            // intro text is shown instead.
                            boolean shownStatus = false;
                            if (live != null) {
                                // The last argument to addBadge is a style selector passed through
                                // unchanged: 4 for live, 2 for pending, 5 for rejected and 1 for
                                // expired.
                                picker.addBadge(layout,
                                        ResultViews.formatTier("\u2705 \u0625\u0639\u0644\u0627\u0646\u0643 \u0638\u0627\u0647\u0631 \u0627\u0644\u0622\u0646 \u0628\u0643\u0644 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062c",
                                                live), 4);
                                shownStatus = true;
                            }
                            if (pending != null) {
                                StringBuilder builder = new StringBuilder()
                                        .append(ResultViews.formatTier("\u23f3 \u0625\u0639\u0644\u0627\u0646\u0643 \u0639\u0646\u062f \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0644\u0644\u0645\u0631\u0627\u062c\u0639\u0629",
                                                pending));
                                String charged;
                                // A charged amount is mentioned only when price_charged is
                                // positive. For example, price_charged 1500 adds a line with the
                                // value formatted by formatThousands, while 0 or a missing key
                                // adds nothing.
                                if (pending.optLong("price_charged", 0L) > 0L) {
                                    charged = "\n\u0627\u0646\u062e\u0635\u0645 "
                                            + AppUtils.formatThousands(pending.optLong("price_charged", 0L))
                                            + " \u0646\u0642\u0637\u0629 \u2014 \u0628\u062a\u0631\u062c\u0639 \u0625\u0630\u0627 \u0627\u0646\u0631\u0641\u0636";
                                } else {
                                    charged = "";
                                }
                                picker.addBadge(layout, builder.append(charged).toString(), 2);
                                shownStatus = true;
                            }
                            if (rejectedLast != null) {
                                // The isNull check comes first so a JSON null reason becomes empty
                                // rather than text, and then no ": reason" suffix is appended.
                                String reason = rejectedLast.isNull("reject_reason") ? ""
                                        : rejectedLast.optString("reject_reason", "");
                                picker.addBadge(layout,
                                        "\u2716 \u0631\u064f\u0641\u0636\u062a \u0622\u062e\u0631 \u0635\u0648\u0631\u0629"
                                                + (reason.isEmpty() ? "" : ": " + reason), 5);
                                shownStatus = true;
                            }
                            // The expired badge is shown only when there is neither a live nor a
                            // pending ad, so an old expiry doesn't sit next to a current ad.
                            if (live == null && pending == null && lastExpired != null) {
                                picker.addBadge(layout,
                                        "\u231b \u0627\u0646\u062a\u0647\u0649 \u0625\u0639\u0644\u0627\u0646\u0643 \u0627\u0644\u0633\u0627\u0628\u0642",
                                        1);
                                shownStatus = true;
                            }
                            // The intro text appears only when none of the four status badges was
                            // added, which is the case for a user with no ad history.
                            if (!shownStatus) {
                                TextView intro = Styles.createLabel(pickerActivity,
                                        "\u0625\u0639\u0644\u0627\u0646\u0643 \u0635\u0648\u0631\u0629 \u0648\u0627\u062d\u062f\u0629 \u062a\u0638\u0647\u0631 \u0628\u0643\u0644 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062c \u0628\u0639\u062f \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629. \u0628\u0644\u0627 \u0639\u0646\u0648\u0627\u0646 \u0648\u0644\u0627 \u0646\u0635.",
                                        16.0F, false);
                                intro.setGravity(8388611);
                                intro.setLineSpacing(0.0F, 1.2F);
                                picker.addPaddedView(layout, intro);
                            }
                            // Scans the plan list once just to learn whether "paid" is offered;
                            // the result controls the price and balance block further down,
                            // separately from the radio buttons.
                            JSONArray plans = adState.optJSONArray("plans");
                            boolean hasPaid = false;
                            if (plans != null) {
                                for (int i = 0; i < plans.length(); i++) {
                                    if ("paid".equals(plans.optString(i))) {
                                        hasPaid = true;
                                    }
                                }
                            }
                            picker.addSectionHeader(layout, "\u0635\u0648\u0631\u0629 \u0627\u0644\u0625\u0639\u0644\u0627\u0646");
                            (picker.primaryButton = new Button(pickerActivity))
                                    .setText(live == null && pending == null
                                            ? "\u0627\u062e\u062a\u064a\u0627\u0631 \u0635\u0648\u0631\u0629 \u0627\u0644\u0625\u0639\u0644\u0627\u0646 (\u0642\u0635 900\u00d7450)"
                                            : "\u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0635\u0648\u0631\u0629 (\u0642\u0635 900\u00d7450)");
                            picker.primaryButton.setAllCaps(false);
                            picker.primaryButton.setTextSize(17.0F);
                            picker.primaryButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            // The same fixed text color is applied again to the dialog's positive
                            // button below, so both actions look alike.
                            picker.primaryButton.setTextColor(-65794);
                            picker.primaryButton.setBackground(Styles.selectorBackground(pickerActivity));
                            picker.primaryButton.setMinHeight(picker.dp(56));
                            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
                            buttonParams.topMargin = picker.dp(8);
                            layout.addView(picker.primaryButton, buttonParams);
                            (picker.preview = new AspectImageView(pickerActivity)).setScaleType(ImageView.ScaleType.CENTER_CROP);
                            picker.preview.setContentDescription("\u0645\u0639\u0627\u064a\u0646\u0629 \u0635\u0648\u0631\u0629 \u0627\u0644\u0625\u0639\u0644\u0627\u0646");
                            picker.preview.setVisibility(8);
                            picker.addPaddedView(layout, picker.preview);
                            (picker.statusView = Styles.createLabel(pickerActivity,
                                    "\u0627\u0644\u0635\u0648\u0631\u0629 \u062a\u064f\u0642\u0635 \u0625\u0644\u0632\u0627\u0645\u064a\u0627\u064b \u0628\u0627\u0644\u0623\u0628\u0639\u0627\u062f 900\u00d7450 \u2014 \u0628\u0644\u0627 \u0623\u0631\u0642\u0627\u0645 \u0623\u0648 \u0631\u0648\u0627\u0628\u0637",
                                    14.0F, false)).setTextColor(Styles.style.hintColor);
                            picker.addPaddedView(layout, picker.statusView);
                            (picker.secondaryButton = new Button(pickerActivity)).setVisibility(8);
                            // picker.items is cleared and refilled with one plan key per radio
                            // button, in the same order, so an index in the group matches an index
                            // in items.
                            ArrayList items = picker.items;
                            items.clear();
                            picker.choiceGroup = new RadioGroup(pickerActivity);
                            JSONArray planList = adState.optJSONArray("plans");
                            if (planList != null) {
                                // One radio button is built per plan. "trial" and "paid" get their
                                // own text built from adState fields with defaults (15 trial days,
                                // 30 paid days, price 0), and any other value gets the generic
                                // free text. For plans ["trial","paid"], items becomes [trial,
                                // paid] and trial is checked.
                                for (int i = 0; i < planList.length(); i++) {
                                    String plan = planList.optString(i);
                                    RadioButton option = new RadioButton(pickerActivity);
                                    // Each option needs a generated id because RadioGroup.check
                                    // works by view id.
                                    option.setId(View.generateViewId());
                                    option.setTextColor(Styles.style.textColor);
                                    if (plan.equals("trial")) {
                                        option.setText("\ud83c\udf81 \u0645\u062c\u0627\u0646\u064a \u0623\u0648\u0644 "
                                                + adState.optInt("trial_days", 15)
                                                + " \u064a\u0648\u0645 (\u0645\u0631\u0629 \u0648\u062d\u062f\u0629)"
                                                + ResultViews.formatChecklist(adState.optJSONArray("free_features")));
                                    } else if (plan.equals("paid")) {
                                        option.setText("\u2b50 \u0645\u062f\u0641\u0648\u0639 \u0634\u0647\u0631\u064a: "
                                                + AppUtils.formatThousands(adState.optLong("monthly_price", 0L))
                                                + " \u0646\u0642\u0637\u0629 / " + adState.optInt("paid_days", 30)
                                                + " \u064a\u0648\u0645"
                                                + ResultViews.formatChecklist(adState.optJSONArray("paid_features"))
                                                + "\n   \u0628\u064a\u0646\u062e\u0635\u0645 \u0645\u0646 \u0646\u0642\u0627\u0637\u0643 \u0641\u0648\u0631\u0627\u064b \u0639\u0646\u062f \u0627\u0644\u0625\u0631\u0633\u0627\u0644");
                                    } else {
                                        option.setText("\ud83c\udd93 \u0645\u062c\u0627\u0646\u064a"
                                                + ResultViews.formatChecklist(adState.optJSONArray("free_features")));
                                    }
                                    option.setTextSize(15.0F);
                                    option.setLineSpacing(0.0F, 1.15F);
                                    // 8388627 is Gravity.START combined with
                                    // Gravity.CENTER_VERTICAL.
                                    option.setGravity(8388627);
                                    option.setBackground(Styles.roundedStrokeBackground(pickerActivity, 14));
                                    option.setPadding(picker.dp(10), picker.dp(12), picker.dp(12), picker.dp(12));
                                    RadioGroup.LayoutParams optionParams = new RadioGroup.LayoutParams(-1, -2);
                                    // Only the first option has no top margin; each later one is
                                    // spaced 10dp from the one above.
                                    optionParams.topMargin = i == 0 ? 0 : picker.dp(10);
                                    items.add(plan);
                                    picker.choiceGroup.addView(option, optionParams);
                                    // The first plan is preselected, so whenever plans exist a
                                    // choice is always checked.
                                    if (i == 0) {
                                        picker.choiceGroup.check(option.getId());
                                    }
                                }
                            }
                            // The "trial already used" note shows only when the server says the
                            // trial was used and no trial option is offered. For example,
                            // trial_used true with plans ["paid"] shows it, while trial_used true
                            // with plans ["trial"] doesn't.
                            boolean trialUsed = adState.optBoolean("trial_used", false) && !items.contains("trial");
                            // The options header is added when there is anything to put under it:
                            // plan buttons, the trial note or the paid price block.
                            if (!items.isEmpty() || trialUsed || hasPaid) {
                                picker.addSectionHeader(layout,
                                        "\u062e\u064a\u0627\u0631\u0627\u062a \u0627\u0644\u0625\u0639\u0644\u0627\u0646");
                            }
                            // The radio group is attached only when it has options; it is always
                            // created, so picker.choiceGroup is never null afterwards.
                            if (!items.isEmpty()) {
                                picker.addPaddedView(layout, picker.choiceGroup);
                            }
                            if (trialUsed) {
                                TextView trialLabel = Styles.createLabel(pickerActivity,
                                        "\u0627\u0633\u062a\u062e\u062f\u0645\u062a \u0627\u0644\u0625\u0639\u0644\u0627\u0646 \u0627\u0644\u0645\u062c\u0627\u0646\u064a \u0645\u0646 \u0642\u0628\u0644",
                                        13.0F, false);
                                trialLabel.setTextColor(Styles.style.hintColor);
                                trialLabel.setGravity(8388611);
                                picker.addPaddedView(layout, trialLabel);
                            }
                            if (hasPaid) {
                                // A negative balance leaves out both the balance line and the
                                // shortfall warning. For example, balance 500 with monthly_price
                                // 1000 shows the balance and the warning, balance 2000 shows only
                                // the balance, and balance -1 shows neither.
                                long balance = pickerApp.walletBalance;
                                long monthlyPrice = adState.optLong("monthly_price", 0L);
                                TextView priceLabel = Styles.createLabel(pickerActivity,
                                        new StringBuilder()
                                                .append(balance >= 0L
                                                        ? "\u0631\u0635\u064a\u062f \u0646\u0642\u0627\u0637\u0643: "
                                                        + AppUtils.formatThousands(balance) + "\n" : "")
                                                .append("\u0633\u0639\u0631 \u0627\u0644\u0625\u0639\u0644\u0627\u0646: ")
                                                .append(AppUtils.formatThousands(monthlyPrice))
                                                .append(" \u0646\u0642\u0637\u0629 \u0644\u0643\u0644 ")
                                                .append(adState.optInt("paid_days", 30))
                                                .append(" \u064a\u0648\u0645\n\u0628\u064a\u0646\u062e\u0635\u0645 \u0645\u0646 \u0646\u0642\u0627\u0637\u0643 \u0641\u0648\u0631\u0627\u064b \u0639\u0646\u062f \u0627\u0644\u0625\u0631\u0633\u0627\u0644\u060c \u0648\u0628\u064a\u0631\u0648\u062d \u0644\u0644\u0625\u062f\u0627\u0631\u0629 \u062a\u0631\u0627\u062c\u0639\u0647 \u2014 \u0625\u0630\u0627 \u0631\u0641\u0636\u062a\u0647 \u0628\u062a\u0631\u062c\u0639\u0644\u0643 \u0627\u0644\u0646\u0642\u0627\u0637.")
                                                .append(balance >= 0L && balance < monthlyPrice
                                                        ? "\n\u26a0\ufe0f \u0646\u0642\u0627\u0637\u0643 \u0645\u0627 \u0628\u062a\u0643\u0641\u064a \u2014 \u0627\u0634\u062d\u0646 \u0646\u0642\u0627\u0637 \u0623\u0648\u0644\u0627\u064b"
                                                        : "").toString(), 15.0F, true);
                                priceLabel.setGravity(8388611);
                                priceLabel.setLineSpacing(0.0F, 1.2F);
                                priceLabel.setBackground(Styles.activityBackground(pickerActivity, 14));
                                priceLabel.setPadding(picker.dp(12), picker.dp(10), picker.dp(12), picker.dp(10));
                                LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-1, -2);
                                priceParams.topMargin = picker.dp(12);
                                layout.addView(priceLabel, priceParams);
                            }
                            // The whole form is wrapped in a ScrollView so the badges, plan
                            // options and price block stay reachable on short screens.
                            ScrollView scroll = new ScrollView(pickerActivity);
                            scroll.addView(layout);
                            AlertDialog.Builder builder = new AlertDialog.Builder(pickerActivity).setCustomTitle(titleLabel)
                                    .setView(scroll).setNegativeButton("\u0625\u063a\u0644\u0627\u0642", null);
                            // Submission is offered only when at least one plan exists; with no
                            // plans the dialog has no positive button at all.
                            if (!items.isEmpty()) {
                                builder.setPositiveButton("\u0625\u0631\u0633\u0627\u0644 \u0644\u0644\u0645\u0631\u0627\u062c\u0639\u0629",
                                        null);
                            }
                            // The neutral renew button appears only when adState has renewable set
                            // to true.
                            if (adState.optBoolean("renewable", false)) {
                                builder.setNeutralButton("\u062c\u062f\u0651\u062f \u0634\u0647\u0631\u0627\u064b",
                                        null);
                            }
                            (picker.dialog = builder.create()).setOnDismissListener(new DismissResetListener(picker, 1));
                            // The dialog must be shown before getButton is called, because
                            // AlertDialog creates its buttons while showing; before that the calls
                            // return null.
                            picker.dialog.show();
                            // -1, -2 and -3 are DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE
                            // and BUTTON_NEUTRAL. Positive and neutral can be null when they
                            // weren't added above.
                            Button positive = picker.dialog.getButton(-1);
                            Button negative = picker.dialog.getButton(-2);
                            Button neutral = picker.dialog.getButton(-3);
                            if (positive != null) {
                                positive.setTextColor(-65794);
                                positive.setBackground(Styles.selectorBackground(pickerActivity));
                                positive.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            }
                            picker.styleButton(positive);
                            picker.styleButton(negative);
                            picker.styleButton(neutral);
                            if (picker.dialog.getButton(-3) != null) {
                                // The neutral button's click handler is replaced on the button
                                // view itself and not set through the builder, so clicking it
                                // doesn't auto-dismiss the dialog; PublishClickListener mode 0
                                // decides what happens next.
                                picker.dialog.getButton(-3).setOnClickListener(new PublishClickListener(picker, adState, 0));
                            }
                            // With no plans the image button is disabled and the hint text is
                            // replaced, so the screen explains why nothing can be submitted.
                            picker.primaryButton.setEnabled(!items.isEmpty());
                            if (items.isEmpty()) {
                                picker.statusView.setText("\u0646\u0634\u0631 \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0644\u0644\u0625\u062f\u0627\u0631\u0629 \u0641\u0642\u0637 \u062d\u0627\u0644\u064a\u0627\u064b");
                            }
                            if (picker.dialog.getButton(-1) != null) {
                                // The positive button's handler is replaced on the view after show
                                // for the same reason as the neutral one: PublishClickListener mode
                                // 1 controls submitting and closing, and a failed check leaves the
                                // dialog open.
                                picker.dialog.getButton(-1).setOnClickListener(new PublishClickListener(picker, adState, 1));
                            }
                            picker.primaryButton.setOnClickListener(new PickImageClickListener(picker, 0));
                            break;
                        }
                        // No ad state yet: show the simple ad request form.
                        picker.busy = false;
                        LinearLayout layout = new LinearLayout(pickerActivity);
                        layout.setOrientation(1);
                        layout.setLayoutDirection(1);
                        layout.setPadding(picker.dp(18), picker.dp(8), picker.dp(18), picker.dp(12));
                        layout.setBackgroundColor(Styles.style.surfaceColor);
                        // Title and body inputs come from createInput with 40 and 120 as the first
                        // argument; the listener receives these same EditText objects to read them
                        // on submit.
                        EditText titleInput = picker.createInput(40,
                                "\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0625\u0639\u0644\u0627\u0646 (\u0662\u2013\u0664\u0660 \u062d\u0631\u0641\u0627\u064b)");
                        EditText bodyInput = picker.createInput(120,
                                "\u0646\u0635 \u0642\u0635\u064a\u0631 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)");
                        picker.addPaddedView(layout, titleInput);
                        picker.addPaddedView(layout, bodyInput);
                        (picker.primaryButton = new Button(pickerActivity))
                                .setText("\u0627\u062e\u062a\u064a\u0627\u0631 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0627\u0644\u0645\u0639\u0631\u0636");
                        picker.addPaddedView(layout, picker.primaryButton);
                        (picker.preview = new ImageView(pickerActivity)).setScaleType(ImageView.ScaleType.FIT_CENTER);
                        picker.preview.setAdjustViewBounds(true);
                        picker.preview.setMaxHeight(picker.dp(200));
                        picker.preview.setContentDescription("\u0645\u0639\u0627\u064a\u0646\u0629 \u0635\u0648\u0631\u0629 \u0627\u0644\u0625\u0639\u0644\u0627\u0646 \u0643\u0627\u0645\u0644\u0629");
                        picker.preview.setVisibility(8);
                        picker.addPaddedView(layout, picker.preview);
                        picker.addPaddedView(layout,
                                picker.statusView = Styles.createLabel(pickerActivity,
                                        "\u0627\u0644\u0635\u0648\u0631\u0629 \u0627\u062e\u062a\u064a\u0627\u0631\u064a\u0629 \u2014 \u0644\u0646 \u062a\u064f\u0646\u0634\u0631 \u0642\u0628\u0644 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629",
                                        14.0F, false));
                        (picker.secondaryButton = new Button(pickerActivity))
                                .setText("\u062d\u0630\u0641 \u0627\u0644\u0635\u0648\u0631\u0629 \u0627\u0644\u0645\u062e\u062a\u0627\u0631\u0629");
                        picker.secondaryButton.setVisibility(8);
                        picker.addPaddedView(layout, picker.secondaryButton);
                        // Two placement options are offered with the first one preselected; the
                        // listener receives the group and the second button so it can check which
                        // one is selected.
                        RadioGroup placementGroup = new RadioGroup(pickerActivity);
                        RadioButton innerScreen = new RadioButton(pickerActivity);
                        RadioButton firstScreen = new RadioButton(pickerActivity);
                        innerScreen.setId(View.generateViewId());
                        firstScreen.setId(View.generateViewId());
                        innerScreen.setText("\u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u062f\u0627\u062e\u0644\u064a\u0629");
                        firstScreen.setText("\u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0623\u0648\u0644\u0649");
                        innerScreen.setTextColor(Styles.style.textColor);
                        firstScreen.setTextColor(Styles.style.textColor);
                        placementGroup.addView(innerScreen);
                        placementGroup.addView(firstScreen);
                        placementGroup.check(innerScreen.getId());
                        picker.addPaddedView(layout, placementGroup);
                        CheckBox storeCard = new CheckBox(pickerActivity);
                        storeCard.setText("\u0643\u0631\u062a \u0645\u0637\u0639\u0645\u064a (\u0627\u0644\u0627\u0633\u0645 \u0648\u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u0639\u062a\u0645\u062f)");
                        storeCard.setTextColor(Styles.style.textColor);
                        picker.addPaddedView(layout, storeCard);
                        // The pricing note depends on the app's adsPaid flag; when it is true,
                        // adPrice is formatted with formatThousands.
                        picker.addPaddedView(layout,
                                Styles.createLabel(pickerActivity,
                                        pickerApp.adsPaid
                                                ? "\u0633\u0639\u0631 \u0627\u0644\u0625\u0639\u0644\u0627\u0646 "
                                                + AppUtils.formatThousands(pickerApp.adPrice)
                                                + " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643 \u2014 \u064a\u064f\u062e\u0635\u0645 \u0639\u0646\u062f \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0641\u0642\u0637"
                                                : "\u0627\u0644\u0625\u0639\u0644\u0627\u0646 \u0645\u062c\u0627\u0646\u064a \u0648\u064a\u064f\u0646\u0634\u0631 \u0628\u0639\u062f \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629",
                                        14.0F, false));
                        ScrollView scroll = new ScrollView(pickerActivity);
                        scroll.addView(layout);
                        (picker.dialog = new AlertDialog.Builder(pickerActivity)
                                .setTitle("\u0623\u0639\u0644\u0646 \u0639\u0646 \u0645\u0637\u0639\u0645\u0643")
                                .setView(scroll)
                                .setPositiveButton("\u0625\u0631\u0633\u0627\u0644 \u0644\u0644\u0645\u0631\u0627\u062c\u0639\u0629",
                                        null).setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null).create())
                                .setOnDismissListener(new DismissResetListener(picker, 0));
                        picker.dialog.show();
                        // No null check is needed here because the builder always adds a positive
                        // button in this branch. SubmitClickListener gets every input view, so it
                        // reads their state only when the user taps.
                        picker.dialog.getButton(-1).setOnClickListener(new SubmitClickListener(picker, titleInput, bodyInput, placementGroup, firstScreen, storeCard));
                        picker.primaryButton.setOnClickListener(new PickImageClickListener(picker, 1));
                        picker.secondaryButton.setOnClickListener(new PickImageClickListener(picker, 2));
                        break;
                    }
                    // The terms are a static message with one button that only dismisses it;
                    // nothing is loaded or saved.
                    case "terms": {
                        new AlertDialog.Builder(activity)
                                .setTitle("\u0627\u0644\u0634\u0631\u0648\u0637 \u0648\u0627\u0644\u0623\u062d\u0643\u0627\u0645")
                                .setMessage("\u2022 \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0645\u062b\u0627\u0644 \u062e\u062f\u0645\u0629 \u0637\u0644\u0628 \u0643\u0628\u0627\u062a\u0646 \u062a\u0648\u0635\u064a\u0644 \u0644\u0644\u0645\u0637\u0627\u0639\u0645 \u0648\u0627\u0644\u0645\u062a\u0627\u062c\u0631 \u0627\u0644\u0645\u0633\u062c\u0644\u0629.\n\u2022 \u0645\u0648\u0642\u0639 \u0627\u0644\u0627\u0633\u062a\u0644\u0627\u0645 \u064a\u0639\u062a\u0645\u062f\u0647 \u0641\u0631\u064a\u0642 \u0627\u0644\u0625\u062f\u0627\u0631\u0629.\n\u2022 \u0627\u0644\u062d\u0635\u0635 \u0648\u0627\u0644\u0623\u062c\u0648\u0631 \u062d\u0633\u0628 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0648\u0642\u062a \u0625\u0646\u0634\u0627\u0621 \u0643\u0644 \u0637\u0644\u0628.\n\u2022 \u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u0628\u064a\u0646 \u0627\u0644\u0645\u062d\u0627\u0641\u0638 \u0646\u0647\u0627\u0626\u064a \u0648\u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0644\u062a\u0631\u0627\u062c\u0639 \u0639\u0646\u0647.\n\u2022 \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u062a\u064f\u0646\u0634\u0631 \u0628\u0639\u062f \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0641\u0642\u0637.\n\u0644\u0623\u064a \u0627\u0633\u062a\u0641\u0633\u0627\u0631 \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629.")
                                .setPositiveButton("\u062d\u0633\u0646\u0627\u064b", null).show();
                        break;
                    }
                    // Builds the restaurant closure dialog from the cached closure state. It shows
                    // the current status, a cancel or reopen control when they apply, and a
                    // request form when no closure is active or pending.
                    case "close_restaurant": {
                        // The activity keeps the current ClosureDialog in the field named
                        // closureDialog; any earlier one is dismissed so only one closure dialog is
                        // open at a time.
                        ClosureDialog previous = activity.closureDialog;
                        if (previous != null) {
                            previous.dismissDialog();
                        }
                        ClosureDialog closure = new ClosureDialog(activity, activity.app);
                        activity.closureDialog = closure;
                        BoxitApp closureApp = closure.app;
                        // A server task with mode 2 is queued only for a logged-in user with a
                        // session; the dialog below is built from closureData as it stands when
                        // it is read next, and is not rebuilt here when the task finishes.
                        if (closureApp.hasSession() && closureApp.deviceApi != null) {
                            String token = closureApp.sessionToken;
                            long userId = closureApp.generation;
                            Executor executor = closureApp.executor;
                            executor.execute(new ServerCallTask(2, userId, closureApp, token));
                        }
                        JSONObject state = closureApp.closureData;
                        Activity closureActivity = closure.activity;
                        LinearLayout layout = new LinearLayout(closureActivity);
                        layout.setOrientation(1);
                        layout.setLayoutDirection(1);
                        layout.setPadding(closure.dp(18), closure.dp(8), closure.dp(18), closure.dp(12));
                        layout.setBackgroundColor(Styles.style.surfaceColor);
                        ScrollView scroll = new ScrollView(closureActivity);
                        scroll.addView(layout);
                        AlertDialog.Builder builder = new AlertDialog.Builder(closureActivity)
                                .setTitle("\u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0645\u0637\u0639\u0645")
                                .setView(scroll).setNegativeButton("\u0631\u062c\u0648\u0639", null);
                        // When no closure state is cached yet, only a notice and the back button
                        // are shown, and the dialog is stored on the ClosureDialog before
                        // returning.
                        if (state == null) {
                            closure.addSpaced(layout,
                                    closure.createHeader("\u0627\u0644\u062e\u062f\u0645\u0629 \u0644\u0633\u0627 \u0645\u0634 \u062c\u0627\u0647\u0632\u0629 \u2014 \u062c\u0631\u0651\u0628 \u0628\u0639\u062f \u0634\u0648\u064a \u0623\u0648 \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629.",
                                            false), 8);
                            closure.alertDialog = builder.show();
                            break;
                        }
                        // request may be missing; the optStringField calls take it as an argument,
                        // and the pending check below tests it for null before using it.
                        JSONObject request = state.optJSONObject("request");
                        boolean closed = state.optBoolean("closed", false);
                        boolean scheduled = state.optBoolean("scheduled", false);
                        String status = ClosureDialog.optStringField("status", request);
                        String requestKind = ClosureDialog.optStringField("kind", request);
                        String description = ClosureDialog.describeClosure(state);
                        // When describeClosure gives text, it is shown as a framed label, followed
                        // by the reason label. The closure object's reason_label is preferred and
                        // the request's is the fallback, and the line is skipped when both are
                        // empty.
                        if (!description.isEmpty()) {
                            TextView descriptionLabel = Styles.createLabel(closureActivity, description, 16.0F, true);
                            descriptionLabel.setGravity(8388611);
                            descriptionLabel.setBackground(Styles.roundedStrokeBackground(closureActivity, 12));
                            descriptionLabel.setPadding(closure.dp(12), closure.dp(10), closure.dp(12), closure.dp(10));
                            closure.addSpaced(layout, descriptionLabel, 6);
                            JSONObject closureInfo = state.optJSONObject("closure");
                            String reasonLabel;
                            if (ClosureDialog.optStringField("reason_label", closureInfo).isEmpty()) {
                                reasonLabel = ClosureDialog.optStringField("reason_label", request);
                            } else {
                                reasonLabel = ClosureDialog.optStringField("reason_label", closureInfo);
                            }
                            if (!reasonLabel.isEmpty()) {
                                closure.addSpaced(layout, closure.createHeader("\u0627\u0644\u0633\u0628\u0628: ".concat(reasonLabel), false), 4);
                            }
                        } else if ("rejected".equals(status)) {
                            String reviewNote = ClosureDialog.optStringField("review_note", request);
                            closure.addSpaced(layout,
                                    closure.createHeader("\u2716 \u0622\u062e\u0631 \u0637\u0644\u0628 \u0627\u0646\u0631\u0641\u0636 \u0645\u0646 \u0627\u0644\u0625\u062f\u0627\u0631\u0629"
                                            + (!reviewNote.isEmpty() ? ": ".concat(reviewNote) : ""), false), 6);
                        }
                        // A pending request can be cancelled. The id falls back to 0 when it is
                        // missing or JSON null, and the button is disabled while actionInFlight was
                        // set at build time.
                        if ("pending".equals(status) && request != null) {
                            long requestId = request.isNull("id") ? 0L : request.optLong("id", 0L);
                            Button cancelButton = new Button(closureActivity);
                            cancelButton.setText("\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0637\u0644\u0628");
                            cancelButton.setAllCaps(false);
                            cancelButton.setTextColor(Styles.style.shadowColor);
                            cancelButton.setBackground(Styles.solidRoundedDrawable(closureActivity, Styles.style.surfaceColor, 14));
                            cancelButton.setEnabled(!closureApp.actionInFlight);
                            cancelButton.setOnClickListener(new CancelClickListener(closure, requestId));
                            closure.addSpaced(layout, cancelButton, 10);
                        }
                        // Reopen is offered when the restaurant is closed or scheduled, unless a
                        // reopen request is already pending. For example, closed with a pending
                        // "reopen" request shows no reopen button, while closed with a pending
                        // request of another kind shows it.
                        if ((closed || scheduled) && (!"pending".equals(status) || !"reopen".equals(requestKind))) {
                            Button reopenButton = new Button(closureActivity);
                            reopenButton.setText("\u0631\u062c\u0651\u0639\u0646\u064a \u0641\u0627\u062a\u062d");
                            reopenButton.setAllCaps(false);
                            reopenButton.setTextColor(-65794);
                            reopenButton.setBackground(Styles.selectorBackground(closureActivity));
                            reopenButton.setEnabled(!closureApp.actionInFlight);
                            reopenButton.setOnClickListener(new ActionClickListener(closure, 0));
                            closure.addSpaced(layout, reopenButton, 10);
                            // The approval note appears only for an actual closure that needs
                            // approval to reopen, not for one that is only scheduled.
                            if (closed && state.optBoolean("reopen_requires_approval", false)) {
                                closure.addSpaced(layout,
                                        closure.createHeader("\u0627\u0644\u0641\u062a\u062d \u0628\u064a\u062d\u062a\u0627\u062c \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u2014 \u0628\u064a\u0646\u0628\u0639\u062a\u0644\u0647\u0627 \u0637\u0644\u0628.",
                                                false), 4);
                            }
                        }
                        // A new closure request is offered only when nothing is closed, scheduled
                        // or pending; this single flag controls the form, the positive button and
                        // the show listener below.
                        boolean canRequest = !closed && !scheduled && !"pending".equals(status);
                        if (canRequest) {
                            // requires_approval defaults to true when the key is missing, so the
                            // form assumes the admin must approve unless the state says otherwise.
                            boolean requiresApproval = state.optBoolean("requires_approval", true);
                            closure.addSpaced(layout,
                                    closure.createHeader("\u0625\u064a\u0645\u062a\u0649 \u0628\u062f\u0643 \u062a\u0633\u0643\u0651\u0631\u061f",
                                            true), 12);
                            RadioGroup whenGroup = new RadioGroup(closureActivity);
                            CompoundButton nowOption = closure.createRadio("\u0647\u0644\u0651\u0642");
                            RadioButton atTimeOption = closure.createRadio("\u0628\u0648\u0642\u062a \u0645\u062d\u062f\u062f");
                            whenGroup.addView(nowOption);
                            whenGroup.addView(atTimeOption);
                            // "Now" is checked by default and the time button starts hidden;
                            // ScheduleToggleListener gets the timed option so it can show or hide
                            // closure.atButton when the selection changes.
                            nowOption.setChecked(true);
                            closure.addSpaced(layout, whenGroup, 2);
                            (closure.atButton = closure.createOptionButton("\u0627\u062e\u062a\u0627\u0631 \u0633\u0627\u0639\u0629 \u0627\u0644\u0625\u063a\u0644\u0627\u0642",
                                    new Choice(closure, 0))).setVisibility(8);
                            closure.addSpaced(layout, closure.atButton, 2);
                            whenGroup.setOnCheckedChangeListener(new ScheduleToggleListener(closure, atTimeOption));
                            closure.addSpaced(layout, closure.createHeader("\u0644\u0625\u064a\u0645\u062a\u0649\u061f", true), 12);
                            RadioGroup untilGroup = new RadioGroup(closureActivity);
                            RadioButton laterTodayOption = closure.createRadio("\u0644\u0628\u0639\u062f \u0634\u0648\u064a \u0627\u0644\u064a\u0648\u0645");
                            RadioButton tomorrowOption = closure.createRadio("\u0644\u0628\u0643\u0631\u0627");
                            CompoundButton manualOption = closure.createRadio("\u0644\u062d\u062a\u0649 \u0631\u062c\u0651\u0639 \u0627\u0641\u062a\u062d \u0628\u0646\u0641\u0633\u064a");
                            untilGroup.addView(laterTodayOption);
                            untilGroup.addView(tomorrowOption);
                            untilGroup.addView(manualOption);
                            // "Manual reopen" is the default end option; DayToggleListener
                            // receives the later-today and tomorrow options so it can decide when
                            // closure.timeButton shows.
                            manualOption.setChecked(true);
                            closure.addSpaced(layout, untilGroup, 2);
                            (closure.timeButton = closure.createOptionButton("\u0627\u062e\u062a\u0627\u0631 \u0633\u0627\u0639\u0629 \u0627\u0644\u0641\u062a\u062d",
                                    new Choice(closure, 1))).setVisibility(8);
                            closure.addSpaced(layout, closure.timeButton, 2);
                            untilGroup.setOnCheckedChangeListener(new DayToggleListener(closure, laterTodayOption, tomorrowOption));
                            closure.addSpaced(layout, closure.createHeader("\u0627\u0644\u0633\u0628\u0628", true), 12);
                            ViewGroup firstRow = new LinearLayout(closureActivity);
                            ViewGroup secondRow = new LinearLayout(closureActivity);
                            // closure.options is cleared and refilled with the reason buttons in
                            // key order, so updateButtons can style them by the tag set from
                            // CLOSE_REASON_KEYS.
                            ArrayList options = closure.options;
                            options.clear();
                            // Builds four reason buttons in a two-by-two grid: indices 0 and 1 go
                            // in the first row and 2 and 3 in the second, and odd indices get a
                            // 6dp start margin. Width 0 with weight 1 splits each row evenly. This
                            // needs at least four entries in both reason arrays.
                            for (int i = 0; i < 4; i++) {
                                String reasonKey = AppUtils.CLOSE_REASON_KEYS[i];
                                Button reasonButton = new Button(closureActivity);
                                reasonButton.setText(AppUtils.CLOSE_REASON_LABELS[i]);
                                reasonButton.setAllCaps(false);
                                reasonButton.setTextSize(14.0F);
                                reasonButton.setTag(reasonKey);
                                // Each reason button gets a kind-2 instance of this class, which
                                // lands in the default branch of onClick and toggles
                                // closure.reason.
                                reasonButton.setOnClickListener(new MenuActionListener(closure, reasonKey, 2));
                                options.add(reasonButton);
                                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, closure.dp(44),
                                        1.0F);
                                if (i % 2 == 1) {
                                    params.setMarginStart(closure.dp(6));
                                }
                                (i < 2 ? firstRow : secondRow).addView(reasonButton, params);
                            }
                            closure.addSpaced(layout, firstRow, 4);
                            closure.addSpaced(layout, secondRow, 6);
                            (closure.reasonField = new EditText(closureActivity))
                                    .setHint("\u062a\u0641\u0627\u0635\u064a\u0644 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)");
                            closure.reasonField.setTextColor(Styles.style.textColor);
                            closure.reasonField.setHintTextColor(Styles.style.hintColor);
                            closure.reasonField.setInputType(InputType.TYPE_CLASS_TEXT);
                            closure.reasonField.setBackground(Styles.cardBackground(closureActivity));
                            closure.reasonField.setPadding(closure.dp(12), closure.dp(8), closure.dp(12), closure.dp(8));
                            // Reason details are limited to 120 characters by an
                            // InputFilter.LengthFilter.
                            closure.reasonField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
                            closure.addSpaced(layout, closure.reasonField, 8);
                            // updateButtons runs after the reason buttons and the details field
                            // exist, so the first styling already matches closure.reason.
                            closure.updateButtons();
                            closure.addSpaced(layout,
                                    closure.createHeader(requiresApproval
                                            ? "\u0627\u0644\u0637\u0644\u0628 \u0628\u064a\u0631\u0648\u062d \u0644\u0644\u0625\u062f\u0627\u0631\u0629 \u0644\u062a\u0648\u0627\u0641\u0642 \u0639\u0644\u064a\u0647\u060c \u0648\u0628\u064a\u0648\u0635\u0644\u0643 \u0627\u0644\u0631\u062f \u0647\u0648\u0646."
                                            : "\u0645\u0637\u0639\u0645\u0643 \u0628\u064a\u062a\u0633\u0643\u0651\u0631 \u0628\u0627\u0644\u0648\u0642\u062a \u064a\u0644\u064a \u0627\u062e\u062a\u0631\u062a\u0647 \u0648\u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0628\u062a\u0646\u0628\u0644\u0651\u063a.",
                                            false), 10);
                        }
                        if (canRequest) {
                            // The positive label depends on requires_approval with the same true
                            // default as above; its listener is null here and is set when the
                            // dialog is shown.
                            builder.setPositiveButton(state.optBoolean("requires_approval", true)
                                    ? "\u0627\u0628\u0639\u062a \u0627\u0644\u0637\u0644\u0628"
                                    : "\u0633\u0643\u0651\u0631 \u0627\u0644\u0645\u0637\u0639\u0645", null);
                        }
                        AlertDialog dialog = closure.alertDialog = builder.create();
                        if (canRequest) {
                            // DialogShowListener is attached only when the request form exists,
                            // since it works on the positive button that only that case adds.
                            dialog.setOnShowListener(new DialogShowListener(closure));
                        }
                        closure.alertDialog.show();
                        break;
                    }
                    case "history":
                        // The history flag is set before invoke() so the activity can see it when
                        // it runs.
                        activity.showingHistory = true;
                        activity.invoke();
                        break;
                    default:
                        break;
                }
                return;
            }
            // Every kind other than 0 and 1 ends up here, and target must be a ClosureDialog.
            default: {
                // Toggle the selected closure reason.
                ClosureDialog closure = (ClosureDialog) target;
                // Clicking the selected reason clears it to an empty string, and clicking any
                // other reason selects that one. For example, with reason "busy", clicking "busy"
                // gives "" and clicking another key switches to it. updateButtons then restyles
                // the buttons to match.
                closure.reason = !action.equals(closure.reason) ? action : "";
                closure.updateButtons();
                return;
            }
        }
    }
}
