/*
 * Runnable that carries one of two deferred results, picked by kind. Kind 0, from the first
 * constructor, installs a routing config and a referral flag on the app. Every other kind (1, from
 * the second constructor) passes a message and a success flag to a ResultCallback.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import app.device.ResultCallback;
import app.util.RoutingConfig;

/**
 * Either applies a loaded routing config to the app, or delivers a result
 * to a {@link ResultCallback}.
 */
public final class DeferredAction implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;
    public final boolean flag;

    public DeferredAction(BoxitApp app, RoutingConfig config, boolean referralEnabled) {
        this.kind = 0;
        this.target = app;
        this.payload = config;
        this.flag = referralEnabled;
    }

    @Override
    public void run() {
        switch (kind) {

            case 0: {
                BoxitApp app = (BoxitApp) target;
                app.routing = (RoutingConfig) payload;
                app.configLoaded = true;
                // The serialized config, and the referral flag as "1" or "0", are both saved to
                // the store before notifyListeners, so listeners see the updated state.
                app.api.setPref("entry", app.routing.serialize());
                app.referralProgram = flag;
                app.api.setPref("referral_program", flag ? "1" : "0");
                app.notifyListeners();
                break;
            }

            default: {
                ((ResultCallback) target).onResult((String) payload, flag);
                break;
            }
        }
    }

    public DeferredAction(ResultCallback cb, boolean ok, String msg) {
        this.kind = 1;
        this.target = cb;
        this.flag = ok;
        this.payload = msg;
    }
}
