/*
 * Click listener that acts on a fixed target view rather than the view that was clicked: kind 0
 * flips a Switch, and any other kind hides an OtpInputView.
 */
package app.callbacks;

import android.view.View;
import android.widget.Switch;

import app.ui.OtpInputView;

/**
 * Click listener that toggles a switch (kind 0) or hides an OTP input view.
 */
public final class ViewClickListener implements View.OnClickListener {
                public final int kind;
                /**
                 * Must be a Switch for kind 0 and an OtpInputView otherwise, because onClick casts
                 * it.
                 */
                public final View view;

                public ViewClickListener(final View view, final int kind) {
                    this.kind = kind;
                    this.view = view;
                }

                @Override
                public void onClick(final View view) {
                    switch (kind) {
                        case 0:
                            final Switch toggle = (Switch) this.view;
                            // A disabled switch is left as it is, so clicking the attached view
                            // cannot change it while it is disabled.
                            if (toggle.isEnabled()) {
                                toggle.toggle();
                            }
                            return;
                        default:
                            ((OtpInputView) this.view).hide();
                            break;
                    }
                }
            }
