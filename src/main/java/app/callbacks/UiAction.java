/*
 * Bundles several small UI actions into one Runnable, picked by kind, so a value produced
 * elsewhere can be applied later through a single type. first and second are cast to the types
 * each case expects, so a mismatched pairing throws a ClassCastException. Any kind above 6 falls
 * through to the image case.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;
import com.selvalor.boxit.WidgetActivity;

import app.api.ApiException;
import app.util.ItemCollector;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Small actions run as a {@link Runnable}, selected by {@code kind}; each
 * case hands a captured value to its target.
 */
public final class UiAction implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;

    public UiAction(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {

            case 0: {
                BoxitApp app = (BoxitApp) first;
                ArrayList acts = (ArrayList) second;
                // Quick actions are applied only while logged out. Once a session exists, the list
                // is dropped.
                if (!app.hasSession()) {
                    app.pendingItems = acts;
                    app.notifyListeners();
                }
                break;
            }

            case 1: {
                HistoryUpdater u = (HistoryUpdater) first;
                JSONObject r = (JSONObject) second;
                // A successful load passes no error text and the response. The failure case below
                // passes error text and no response.
                u.onLoaded(null, r);
                break;
            }

            case 2: {
                HistoryUpdater u = (HistoryUpdater) first;
                ApiException ex = (ApiException) second;
                // A 404 status is replaced by a fixed notice that history is not available yet.
                // Any other error shows the exception's own message.
                u.onLoaded(
                        ex.status == 404
                                ? "السجلات غير متاحة بعد — ستظهر بعد تحديث الخادم"
                                : ex.getMessage(), null);
                break;
            }

            case 3: {
                MainActivity a = (MainActivity) first;
                String roleTag = (String) second;
                // A customer tag opens the app URL in place of switching the role.
                if ("customer".equals(roleTag)) {
                    a.openUrl(a.app.referralLink());
                } else {
                    BoxitApp app = a.app;
                    // The role change is refused when the role is locked or a user is logged in.
                    // Otherwise role details and the status are cleared, the choice is saved under
                    // "role", and listeners are notified.
                    if (!app.roleLocked && !app.hasSession()) {
                        String target;
                        if ("delegate".equals(roleTag)) target = "delegate";
                        else if ("customer".equals(roleTag)) target = "customer";
                        else target = "restaurant";
                        app.role = target;
                        app.roleDetails = null;
                        app.message = "";
                        app.isError = false;
                        app.api.setPref("role", target);
                        app.notifyListeners();
                    }
                }
                break;
            }

            case 4: {
                MainActivity a = (MainActivity) first;
                Runnable then = (Runnable) second;
                a.requestLocationThen(then);
                break;
            }

            case 5: {
                MainActivity a = (MainActivity) first;
                ItemCollector acc = (ItemCollector) second;
                a.printSlip(acc);
                break;
            }

            case 6: {
                WidgetActivity a = (WidgetActivity) first;
                String cart = (String) second;
                // startCancelCount records the app's cancelCount as it stood before the order is placed,
                // and the waiting flag is set before refresh redraws.
                a.awaitingOrder = true;
                a.startCancelCount = a.app.cancelCount;
                a.app.cancelOrder(cart);
                a.refresh();
                break;
            }

            default: {
                ImageView iv = (ImageView) first;
                Bitmap bm = (Bitmap) second;
                // The background is cleared first, so only the loaded bitmap shows in the view.
                iv.setBackground(null);
                iv.setImageBitmap(bm);
                break;
            }
        }
    }
}
