/*
 * Two stages share this class. A kind-0 instance runs on a worker thread: it requests the link,
 * passes it through UrlRules.buildAllowedUrl, and posts a kind-1 instance carrying the result to
 * the app handler. The kind-1 instance then sets the status and opens the link through the
 * activity. The requestId travels through both stages and is compared with app.generation, so a
 * result that arrives for an outdated request is dropped.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

import app.util.UrlRules;

import org.json.JSONObject;

/** POST /menu/link for the menu dashboard link, then applies the result on the handler thread. */
public final class MenuLinkLoader implements Runnable {
    public final int kind;
    public final BoxitApp app;
    public final long requestId;
    public final String value;
    public final MainActivityCallbacks callback;

    /** Applies a fetched link (null = failed). */
    public MenuLinkLoader(BoxitApp app, long requestId, String value, MainActivityCallbacks callback) {
        this.kind = 1;
        this.app = app;
        this.requestId = requestId;
        this.value = value;
        this.callback = callback;
    }

    /** Fetches the link with the given session token. */
    public MenuLinkLoader(BoxitApp app, String value, long requestId, MainActivityCallbacks callback) {
        this.kind = 0;
        this.app = app;
        this.value = value;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final String token = this.value;
                final long requestId = this.requestId;
                final MainActivityCallbacks callback = this.callback;
                final BoxitApp app = this.app;
                final Handler h = app.handler;
                try {
                    // A reply without "url" yields an empty string, which is still passed to
                    // buildAllowedUrl.
                    String built = app.deviceApi.request("POST", "/menu/link", new JSONObject(), token, null).optString("url", "");
                    final String url = UrlRules.buildAllowedUrl("https://service.example", built);
                    // The kind-1 stage treats a null url as failure and shows the error status
                    // instead of opening anything.
                    h.post(new MenuLinkLoader(app, requestId, url, callback));
                } catch (final Exception e) {
                    // Failures are posted as ErrorHandlerTask with code 10, not as a kind-1 stage,
                    // so the success path never sees them.
                    h.post(new ErrorHandlerTask(app, requestId, e, 10));
                }
                return;
            }
            default: {
                final BoxitApp app = this.app;
                // A mismatch means the generation moved on since the fetch began; then the status
                // is not touched and nothing opens.
                if (requestId == app.generation) {
                    final String url = value;
                    // Success clears both the text and the error flag. refresh runs before
                    // openUrl, so the cleared status is drawn first.
                    app.message = url == null
                            ? "\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0644\u0648\u062d\u0629 \u0627\u0644\u0645\u064a\u0646\u0648"
                            : "";
                    app.isError = url == null;
                    app.notifyListeners();
                    if (url != null) {
                        MainActivity activity = callback.activity;
                        activity.openUrl(url);
                    }
                }
                return;
            }
        }
    }
}
