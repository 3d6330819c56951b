/*
 * Background Runnable with two kinds that share fields: kind 0 runs a JsonTask, and kind 1 uploads
 * an ad image to /ads/image. Either way the outcome is posted to app.mainHandler as a new task
 * that carries the captured generation. taskOrPlan and handlerOrToken hold different types for
 * each kind and are cast back in run, so every instance must come from the constructor that
 * matches its kind.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

import app.api.BoxitApi;

/**
 * Runs a request in the background and posts the outcome to the main thread.
 */
public final class NetworkTask implements Runnable {
        /** 0 runs a JSON task, 1 uploads an ad image. */
        public final int kind;
        public final BoxitApp app;
        /** The task (kind 0) or the plan (kind 1). */
        public final Object taskOrPlan;
        /**
         * Captured at creation and passed on unchanged with every result or error task.
         */
        public final long generation;
        /** The response handler (kind 0) or the auth token (kind 1). */
        public final Object handlerOrToken;
        /** The fallback error message (kind 0) or the base64 image (kind 1). */
        public final String text;

        public NetworkTask(final BoxitApp app, final JsonTask task, final long generation,
                                 final ReopenHandler responseHandler, final String fallbackError) {
            this.kind = 0;
            this.app = app;
            this.taskOrPlan = task;
            this.generation = generation;
            this.handlerOrToken = responseHandler;
            this.text = fallbackError;
        }

        public NetworkTask(final BoxitApp app, final String imageBase64, final String plan,
                                 final String token, final long generation) {
            this.kind = 1;
            this.app = app;
            this.text = imageBase64;
            this.taskOrPlan = plan;
            this.handlerOrToken = token;
            this.generation = generation;
        }

        @Override
        public void run() {
            switch (kind) {
                case 0: {
                    // The casts here depend on the first constructor having set these fields.
                    final JsonTask task = (JsonTask) taskOrPlan;
                    final ReopenHandler responseHandler = (ReopenHandler) handlerOrToken;
                    final Handler main = app.handler;
                    try {
                        final JSONObject data = task.run();
                        // The parsed reply goes to BackgroundJob with kind 1 together with the
                        // response handler.
                        main.post(new BackgroundJob(app, generation, responseHandler, data, 1));
                    } catch (final Exception ex) {
                        // On failure, text (the fallback error message) goes along with the
                        // exception. Kind 0 marks this caller; SignupTask passes 1 for its own
                        // failures.
                        main.post(new AppErrorTask(app, generation, ex, text, 0));
                    }      return;
                }
                default: {
                    // Alternating key/value pairs for BoxitApi.jsonOf, which give the body its
                    // image_base64 and plan fields.
                    final String[] tokens = {"image_base64", text, "plan", (String) taskOrPlan};
                    final String token = (String) handlerOrToken;
                    final Handler main = app.handler;
                    try {
                        final JSONObject body = BoxitApi.jsonOf(tokens);
                        // The upload is authenticated with the token stored in handlerOrToken.
                        final JSONObject data = app.deviceApi.request("POST", "/ads/image", body, token, null);
                        main.post(new AppStateTask(app, generation, data, 5));
                    } catch (final Exception ex) {
                        // Any failure, including building the JSON body, is reported as
                        // ErrorHandlerTask code 14.
                        main.post(new ErrorHandlerTask(app, generation, ex, 14));
                    }      break;
                }
            }
        }
    }
