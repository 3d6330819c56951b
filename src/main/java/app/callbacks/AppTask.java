/*
 * Sends an account deletion request off the main thread and delivers the resulting message to a
 * MessageDialogConsumer on the main thread. A kind 0 instance makes the POST, then posts a new
 * AppTask to app.handler: kind 1 carries the server message and kind 2 carries an error text.
 * On delivery, the task compares the session id captured at creation with app.generation, so a
 * reply that arrives after the session changed is dropped.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

import app.api.ApiException;

/**
 * Sends an account deletion request and hands the resulting message back on the main thread.
 */
public final class AppTask implements Runnable {
        /** 0 sends the request, 1 reports success, 2 reports failure. */
        public final int kind;
        public final BoxitApp app;
        /** The auth token (kind 0) or the message to show (kinds 1 and 2). */
        public final String token;
        /**
         * Holds the value of app.generation at the time the request was built; delivery compares it
         * with the current value.
         */
        public final long sessionId;
        public final MessageDialogConsumer callback;

        /**
         * Builds the request task, which must run off the main thread because run makes the API
         * call synchronously.
         */
        public AppTask(final BoxitApp app, final String token, final long sessionId,
                          final MessageDialogConsumer callback) {
            this.kind = 0;
            this.app = app;
            this.token = token;
            this.sessionId = sessionId;
            this.callback = callback;
        }

        /**
         * Builds a delivery task that keeps the text in token; any kind other than 0 or 1 behaves
         * like 2 in run.
         */
        public AppTask(final BoxitApp app, final long sessionId, final MessageDialogConsumer callback,
                          final String text, final int kind) {
            this.kind = kind;
            this.app = app;
            this.sessionId = sessionId;
            this.callback = callback;
            this.token = text;
        }

        @Override
        public void run() {
            switch (kind) {
                case 0:
                    final Handler main = app.handler;
                    try {
                        // Uses the server's message field when present, and a fixed fallback text
                        // otherwise.
                        final String message = app.deviceApi.request("POST", "/account/delete-request", new JSONObject(), token, null)
                            .optString("message",
                                "\u0648\u0635\u0644 \u0637\u0644\u0628 \u062d\u0630\u0641 \u062d\u0633\u0627\u0628\u0643 \u0644\u0644\u0625\u062f\u0627\u0631\u0629");
                        main.post(new AppTask(app, sessionId, callback, message, 1));
                    } catch (final Exception ex) {
                        // Shows an ApiException's message as it is; any other failure, such as a
                        // network or JSON error, gets a fixed text.
                        final String msg = ex instanceof ApiException ? ex.getMessage()
                            : "\u062a\u0639\u0630\u0631 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u2014 \u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629";
                        main.post(new AppTask(app, sessionId, callback, msg, 2));
                    }      return;
                case 1:
                    // Only deliver if the session has not changed meanwhile.
                    if (sessionId == app.generation) {
                        // On success the local session is reset before the callback receives the
                        // message.
                        app.signOut();
                        callback.accept(token);
                    }       return;
                default:
                    // A failure leaves the session untouched and only shows the message if the
                    // session is unchanged.
                    if (sessionId == app.generation) callback.accept(token);
                    break;
            }
        }
    }
