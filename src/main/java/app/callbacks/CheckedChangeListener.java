/*
 * Reacts to the pay-on-delivery switch by capturing the token and session id and running a
 * MainTask kind 1 on app.executor, which POSTs the new state in the background.
 */
package app.callbacks;

import android.widget.CompoundButton;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

/**
 * Sends the pay-on-delivery switch state to the server.
 */
public final class CheckedChangeListener
            implements CompoundButton.OnCheckedChangeListener {
                public final MainActivity activity;

                public CheckedChangeListener(final MainActivity activity) {
                    this.activity = activity;
                }

                @Override
                public void onCheckedChanged(final CompoundButton compoundButton,
                                             final boolean on) {
                    final BoxitApp app = activity.app;
                    // Ignores the change when the state already matches, there is no session or
                    // API, or a change is already in flight. Setting payDeliveryBusy before
                    // starting the task blocks further toggles until something clears it.
                    if (on == app.walletOn || !app.hasSession() || app.deviceApi == null || app.payDeliveryBusy) return;
                    final String token = app.sessionToken;
                    final long generation = app.generation;
                    app.payDeliveryBusy = true;
                    app.notifyListeners();
                    app.executor.execute(new MainTask(1, generation, app, token, on));
                }
            }
