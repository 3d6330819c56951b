/*
 * Routes every button tap on the main screen to one action, picked by the integer given at
 * construction, so one class serves many buttons. Each branch reads and writes shared state on the
 * activity's BoxitApp instance, such as flags, status text, the current request and the pending
 * update. It then asks the activity to redraw or starts another activity. Longer work is handed
 * off: request changes go through runTask with progress and failure text, and the update download
 * runs on its own thread with a handler bound to the main looper.
 */
package app.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import app.device.BackgroundTask;
import app.ui.OtpInputView;
import app.util.AppUtils;
import app.util.UpdateInfo;

import com.selvalor.boxit.ApkProvider;
import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

import org.json.JSONObject;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; values 0 to 5 have their own case and any other value
     * triggers a refresh.
     */
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // Shared by cases 3 and 4: it holds the request status in one and the share text in the
        // other, and stays empty when nothing was found.
        String str = "";
        int i2 = this.action;
        MainActivity mainActivity = this.activity;
        switch (i2) {
            case 0:
                // In state 6 the system location settings are opened instead of going through the
                // permission path.
                if (mainActivity.app.locationState() != 6) {
                    if (ReceiverRegistry.hasLocationPermission(mainActivity)) {
                        mainActivity.requestLocationPermission();
                        return;
                    } else {
                        mainActivity.app.locationRequested = true;
                        // Request code 44 lets the activity match the permission result to this
                        // tap; locationRequested is set before the dialog is shown.
                        mainActivity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 44);
                        return;
                    }
                }
                // Set before launching settings so the activity can act when the user returns; it
                // is cleared again if no settings screen exists.
                mainActivity.pendingLocationRequest = true;
                try {
                    mainActivity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                    return;
                } catch (ActivityNotFoundException unused) {
                    // With no location settings activity on the device, the tap falls back to an
                    // on-screen instruction, and settingsAvailable is cleared before the views are
                    // redrawn.
                    mainActivity.pendingLocationRequest = false;
                    BoxitApp boxitApp = mainActivity.app;
                    boxitApp.message = "افتح إعدادات الجوال وشغّل الموقع";
                    boxitApp.settingsAvailable = false;
                    mainActivity.updateViews();
                    return;
                }
            case 1:
                mainActivity.openUrl(mainActivity.app.referralLink());
                return;
            case 2: {
                // The keyboard is hidden and the input text is cleared before the settings panel
                // opens, so no half-typed value carries over.
                View currentFocus = mainActivity.getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                    ((InputMethodManager) mainActivity.getSystemService("input_method"))
                            .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                mainActivity.lastDrawerSignature = "";
                mainActivity.updateDrawer();
                OtpInputView drawer = mainActivity.sideDrawer;
                View overlay = drawer.inputField;
                ScrollView panel = (ScrollView) drawer.digitCells;
                // Slide the panel in from the start edge and fade in the overlay
                if (!drawer.busy) {
                    drawer.busy = true;
                    drawer.setVisibility(View.VISIBLE);
                    float width = panel.getLayoutParams().width;
                    // Layout direction 1 is right-to-left, so there the panel starts one
                    // panel-width off the right edge, and otherwise off the left edge. For a 300
                    // px panel in a left-to-right layout it starts at -300 and slides to 0.
                    panel.setTranslationX(drawer.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL ? -width : width);
                    overlay.setAlpha(0.0f);
                    overlay.animate().alpha(1.0f).setDuration(180L).start();
                    panel.animate().translationX(0.0f).setDuration(220L).start();
                    // Each opening shows the panel from its top.
                    panel.scrollTo(0, 0);
                }
                mainActivity.app.onSettingsOpened();
                return;
            }
            case 3: {
                BoxitApp boxitApp2 = mainActivity.app;
                JSONObject closureData = boxitApp2.closureData;
                // Nothing happens when no request is loaded or while another request task is
                // running, so taps do not stack.
                if (closureData == null || boxitApp2.actionInFlight) {
                    return;
                }
                JSONObject request = closureData.optJSONObject("request");
                if (request != null && !request.isNull("status")) {
                    str = request.optString("status", "");
                }
                boolean closed = closureData.optBoolean("closed", false);
                boolean scheduled = closureData.optBoolean("scheduled", false);
                String nextAction;
                // Order matters. A pending status always means cancel, even when closed or
                // scheduled is set. Otherwise a request that is neither closed nor scheduled is
                // closed, and one that is either is reopened. For example, status "done" with
                // closed true gives reopen.
                if ("pending".equals(str)) {
                    nextAction = "cancel";
                } else if (!closed && !scheduled) {
                    nextAction = "close";
                } else {
                    nextAction = "reopen";
                }
                if ("cancel".equals(nextAction)) {
                    BoxitApp boxitApp3 = mainActivity.app;
                    // request is non-null here, because str can only be "pending" when the
                    // nested request object was present. A missing or non-positive id skips the
                    // cancel without any message.
                    long requestId = request.optLong("id", 0L);
                    if (requestId > 0L) {
                        boxitApp3.runAsync(new CancelCloseRequest(boxitApp3, requestId), "جارٍ إلغاء الطلب…", "تعذر إلغاء الطلب — أعد المحاولة", new StatusMessageMapper(0));
                    }
                    return;
                } else if ("reopen".equals(nextAction)) {
                    BoxitApp boxitApp3 = mainActivity.app;
                    // The two strings are the progress and failure messages shown while the task
                    // runs.
                    boxitApp3.runAsync(new ReopenHandler(boxitApp3, 2), "جارٍ الإرسال…", "تعذر الإرسال — أعد المحاولة", new StatusMessageMapper(2));
                    return;
                } else {
                    // Sends an immediate manual close with fixed reason fields.
                    mainActivity.app.requestClose("now", "", "manual", "", "other", "سكّر من زر التطبيق");
                    return;
                }
            }
            case 4:
                BoxitApp boxitApp4 = mainActivity.app;
                String referral = boxitApp4.activeReferral;
                String role = boxitApp4.role;
                // When rawCode yields no reference code, the text stays empty and nothing is
                // shared.
                String extractReferenceCode = AppUtils.extractReferenceCode(referral);
                if (extractReferenceCode != null) {
                    // The delegate role gets differently worded text, and the link is also built
                    // from the role.
                    if ("delegate".equals(role)) {
                        str = "حمّل تطبيق نخلة وسجّل كمندوب برمز الإحالة ";
                    } else {
                        str = "حمّل تطبيق نخلة وسجّل برمز الإحالة ";
                    }
                    str = str + extractReferenceCode + "\n" + AppUtils.buildReferenceLink(extractReferenceCode, role);
                }
                if (!str.isEmpty()) {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", str);
                    try {
                        mainActivity.startActivity(Intent.createChooser(intent, "مشاركة رمز الإحالة"));
                        return;
                    } catch (ActivityNotFoundException unused2) {
                        return;
                    }
                } else {
                    return;
                }
            case 5:
                BoxitApp boxitApp5 = mainActivity.app;
                UpdateInfo updateInfo = boxitApp5.updateInfo;
                // While a download is running, taps do nothing.
                if (!boxitApp5.downloading) {
                    if (boxitApp5.updateReady) {
                        // Before API 26 there is no per-app install permission, so the installer
                        // opens directly. From 26 on, the app must be allowed to install packages;
                        // otherwise the user is sent to that settings screen with a status line.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mainActivity.getPackageManager().canRequestPackageInstalls()) {
                            mainActivity.app.updateMessage = "";
                            mainActivity.invoke();
                            Intent intent2 = new Intent("android.intent.action.VIEW");
                            int unusedProviderState = ApkProvider.RESERVED;
                            // The downloaded package is addressed through this app's content
                            // authority rather than a file path.
                            Uri uriForFile = Uri.parse("content://" + mainActivity.getPackageName() + ".apk/update.apk");
                            intent2.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Read access is granted to every activity that can handle the install
                            // intent, so whichever one is chosen can open the file.
                            for (ResolveInfo resolveInfo : mainActivity.getPackageManager().queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY)) {
                                mainActivity.grantUriPermission(resolveInfo.activityInfo.packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            mainActivity.startActivity(intent2);
                            return;
                        }
                        BoxitApp boxitApp6 = mainActivity.app;
                        boxitApp6.updateMessage = "فعّل «السماح من هذا المصدر» ثم ارجع لنخلة واضغط مجدداً";
                        mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())));
                        mainActivity.invoke();
                        return;
                    } else if (updateInfo.status != 1) {
                        String str4 = updateInfo.url;
                        // An empty download URL gives a contact message instead of a download.
                        if (str4.isEmpty()) {
                            mainActivity.app.updateMessage = "تواصل مع الإدارة لتنزيل النسخة الجديدة";
                            mainActivity.invoke();
                            return;
                        }
                        // downloading is set before the thread starts, so a second tap during the
                        // download is stopped by the guard above.
                        boxitApp5.downloading = true;
                        boxitApp5.updateMessage = "جارٍ التنزيل…";
                        mainActivity.invoke();
                        BoxitApp boxitApp7 = mainActivity.app;
                        ReopenHandler onDownloaded = new ReopenHandler(boxitApp7, 6);
                        // A handler bound to the main looper is passed to the background task
                        // together with the completion callback.
                        Handler handler = new Handler(Looper.getMainLooper());
                        Context applicationContext = mainActivity.getApplicationContext();
                        new Thread(new BackgroundTask(applicationContext, updateInfo, handler, onDownloaded), "nakhla-update").start();
                        return;
                    }
                    return;
                }
                return;
            default:
                BoxitApp boxitApp8 = mainActivity.app;
                // Marks the refresh as user-started before running it.
                boxitApp8.profileDismissed = true;
                boxitApp8.notifyListeners();
                return;
        }
    }
}
