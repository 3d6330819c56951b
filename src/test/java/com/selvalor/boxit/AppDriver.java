package com.selvalor.boxit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import boxit.stub.BackendStub;
import boxit.stub.DeviceKeyStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the stand-in backend for one test, and a user's hands and eyes on the app's screens. */
public final class AppDriver {
    public final BackendStub stub;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public AppDriver() {
        BackendStub.trustForThisJvm();
        DeviceKeyStore.install();
        stub = BackendStub.start(0);
        System.setProperty("boxit.backend", stub.origin());
        System.setProperty("boxit.images", stub.origin());
        System.setProperty("boxit.updates", stub.origin());
    }

    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        stub.stop();
    }

    public BoxitApp app() { return (BoxitApp) org.robolectric.RuntimeEnvironment.getApplication(); }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper. */
    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the app's worker threads and the main looper (its clock moving on) run until the condition holds. */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen:\n" + screenText());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public void waitForText(String text) { waitUntil("\"" + text + "\"", () -> screenText().contains(text)); }

    public void waitForScreen(String screen) { waitUntil("screen " + screen, () -> screen.equals(app().currentScreen())); }

    /** Every text the view is given from now on, a short-lived one included (the next poll's reply clears the status line). */
    public static List<String> shown(TextView v) {
        List<String> out = new ArrayList<>();
        v.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
            public void onTextChanged(CharSequence t, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable t) { out.add(t.toString()); }
        });
        return out;
    }

    public View root() { return activity.getWindow().getDecorView(); }

    public String screenText() { return screenText(root()); }

    public static String screenText(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : visible(root)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    public static List<View> visible(View v) {
        List<View> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(visible(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The visible view whose text contains the given text. */
    public TextView find(String text) { return find(root(), text); }

    public static TextView find(View root, String text) {
        for (View v : visible(root)) {
            if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        }
        throw new AssertionError("no view shows \"" + text + "\" in:\n" + screenText(root));
    }

    /** The visible, enabled button whose whole text is label, or null. */
    public android.widget.Button button(String label) {
        for (View v : visible(root()))
            if (v instanceof android.widget.Button && v.isEnabled() && ((TextView) v).getText().toString().equals(label)) return (android.widget.Button) v;
        return null;
    }

    public void click(String text) {
        TextView v = find(text);
        if (!v.isEnabled()) throw new AssertionError("\"" + text + "\" is disabled");
        v.performClick();
        idle();
    }

    /** Opens the side drawer (☰) and touches the row showing the label, once the drawer shows it. */
    public void drawer(String label) {
        click("\u2630");
        waitUntil("the drawer row " + label, () -> screenText(activity.sideDrawer).contains(label));
        View v = find(activity.sideDrawer, label);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The Back key, pressed and released. */
    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    public void type(int id, String text) {
        EditText e = activity.findViewById(id);
        e.setText(text);
        idle();
    }

    /** Signs in from the first screen the way a user does, with the code the stand-in sent. */
    public void signIn(String phone) {
        if (activity == null) launch();
        if ("entry".equals(app().currentScreen())) {
            // The entry screen asks for the account type; the delegate button comes with /config.
            String role = BackendStub.DELEGATE_PHONE.equals(phone) ? "\u0645\u0646\u062f\u0648\u0628" : "\u0645\u0637\u0639\u0645";
            waitUntil("the " + role + " button", () -> button(role) != null);
            button(role).performClick();
            idle();
        }
        waitForScreen("login_location");
        click("\u0627\u0644\u062a\u0627\u0644\u064a");
        waitForScreen("onboarding");
        type(R.id.phone, phone);
        click("\u0623\u0631\u0633\u0644 \u0631\u0645\u0632 \u0627\u0644\u062a\u062d\u0642\u0642");
        waitForScreen("otp");
        String code = stub.lastCode(phone);
        EditText cells = activity.findViewById(R.id.otp);
        cells.setText(code);
        waitUntil("signed in", () -> app().hasSession() && !"success".equals(app().currentScreen()));
    }

    public static Activity started(Activity a) { return a; }
}
