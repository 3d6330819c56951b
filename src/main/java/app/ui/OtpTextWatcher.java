/*
 * Watches the code field's text, copies accepted digits into the shared ComposeState, and starts
 * verification once six digits are in; every edit ends with OtpInputView.refresh and then the
 * onComplete callback.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.callbacks.ActionRunner;
import app.util.AppUtils;
import app.util.ComposeState;

public final class OtpTextWatcher implements TextWatcher {
        public final ComposeState model;
        public final OtpInputView owner;
        public final ActionRunner onComplete;

	public OtpTextWatcher(
            final OtpInputView owner,
            final ComposeState model,
            final ActionRunner onComplete) {
            this.owner=owner;
            this.model=model;
            this.onComplete=onComplete;
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (owner.busy) return; // تغيير صادر عن refresh نفسه
            final String raw=s.toString();
            if (model.step==1) {
                final String clean=AppUtils.toWesternDigits(raw);
                // Input is taken only while it stays at six digits or fewer and differs from the
                // stored code; pasting "1234567" over "123" fails the pattern, so the text stays
                // "123".
                if (clean.matches("[0-9]{0,6}") && !clean.equals(model.text)) {
                    model.text=clean;
                    if (clean.matches("[0-9]{6}")) {
                        model.step=2;
                        model.view.app.verifyCode(model.text);
                    }
                }
            }
            // This also runs for rejected input, so refresh writes model.text back into the field
            // and undoes the edit.
            owner.refresh();
            onComplete.run();
        }
}
