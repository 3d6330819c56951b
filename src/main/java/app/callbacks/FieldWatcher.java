/*
 * Mirrors edits in MainActivity's text inputs into the shared BoxitApp state, with one watcher per
 * field chosen by mode. Only afterTextChanged acts. It reads the whole field text rather than the
 * changed range, so each edit replaces the stored value. Modes 0 and 1 also persist the phone and
 * referral code through saveState. Modes 2 to 4 only write into app, and for fare and prep time
 * they call updateViews to redraw.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

public final class FieldWatcher implements TextWatcher {
    /**
     * Picks the target field: 0 is phone, 1 is referral code, 2 is fare, 3 is order note, and any
     * other value is prep time.
     */
    public final int mode;
    public final MainActivity activity;

    public FieldWatcher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                BoxitApp boxitApp = activity.app;
                String phone = activity.phoneInput.getText().toString();
                // The phone is stored only while no code request is in flight and no code has been
                // sent. Clearing loginToken means a changed number drops any earlier login token.
                if (!boxitApp.requestPending && boxitApp.challenge.isEmpty()) {
                    boxitApp.loginToken = "";
                    boxitApp.phone = phone;
                    boxitApp.saveOnboarding();
                }
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                BoxitApp boxitApp = activity.app;
                if (!boxitApp.hasSession()) {
                    String referral = activity.referralInput.getText().toString();
                    // Edits are ignored once signed in or while a code is being sent, so the
                    // referral code stays fixed for that attempt; a null text is stored as an
                    // empty string.
                    if (!boxitApp.requestPending && !boxitApp.hasSession()) {
                        boxitApp.referralCode = referral == null ? "" : referral;
                        boxitApp.saveOnboarding();
                    }
                }
                break;
            }
            case 2: {
                MainActivity activity = this.activity;
                // Disabled inputs are skipped, so text set while the field is locked never reaches
                // app state.
                if (activity.fareInput.isEnabled()) {
                    activity.app.setOrderFare(activity.fareInput.getText().toString());
                    activity.updateViews();
                }
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                if (activity.orderNoteInput.isEnabled()) {
                    activity.app.label = activity.orderNoteInput.getText().toString();
                }
                break;
            }
            // Covers mode 4 and any unknown mode, writing prepTime.
            default: {
                MainActivity activity = this.activity;
                if (activity.prepTimeInput.isEnabled()) {
                    activity.app.prepTime = activity.prepTimeInput.getText().toString();
                    activity.updateViews();
                }
                break;
            }
        }
    }

}
