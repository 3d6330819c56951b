/*
 * Runnable with three kinds. Kind 0 reads a signing token from the file at value and posts a
 * kind-2 instance with the result to the handler. Kind 2 stores it as the referral code, marks the
 * check done in prefs and refreshes. Kind 1 sends the logout POST with value as the token and
 * ignores any failure.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import app.util.ApkSignatureReader;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;

/** kind 0 = read the embedded referral from the file at the given path, 1 = the best-effort logout call, any other = store the referral. */
public final class ReferralTask implements Runnable {
    public final int kind;
    public final BoxitApp app;
    public final String value;

    public ReferralTask(BoxitApp app, String value, int kind) {
        this.kind = kind;
        this.app = app;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                String sha = null;
                // try-with-resources closes the file even when reading throws.
                try (RandomAccessFile rf = new RandomAccessFile(new File(value), "r")) {
                    sha = ApkSignatureReader.readSigningToken(rf);
                } catch (Exception ignored) {}
                // A read failure or null token becomes an empty code, so kind 2 still runs and
                // records the check.
                String code = sha == null ? "" : sha;
                app.handler.post(new ReferralTask(app, code, 2));
                break;
            }
            case 1: {
                String token = value;
                try { app.deviceApi.request("POST", "/logout", new JSONObject(), token, null); }
                catch (Exception ignored) { /* best effort */ }
                break;
            }
            default: {
                // An existing referral code is kept, and the read value only fills an empty one;
                // prefs then get the final code either way.
                if (app.embeddedReferral.isEmpty()) app.embeddedReferral = value;
                app.api.setPref("referral_embedded", app.embeddedReferral);
                // Written on every kind-2 run, so the check is recorded even when the code came
                // out empty.
                app.api.setPref("referral_checked", "1");
                app.notifyListeners();
                break;
            }
        }
    }
}
