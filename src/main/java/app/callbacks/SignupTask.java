/*
 * Background Runnable with two kinds that share fields: kind 0 completes a signup through
 * /signup/complete, and kind 1 asks a JsonSource to load a value. Results are posted to
 * app.mainHandler inside tasks that carry the captured generation. Failures become
 * ErrorHandlerTask code 2 for signup, or AppErrorTask kind 1 for loads. Fields hold different
 * types for each kind and are cast back in run, so each instance must come from the matching
 * constructor.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import java.util.function.Function;

import org.json.JSONObject;

import app.api.BoxitApi;

/**
 * Completes a signup (kind 0) or loads JSON from a source (kind 1) in the background.
 */
public final class SignupTask implements Runnable {
                public final int kind;
                public final BoxitApp app;
                /** The address (kind 0) or the JSON source (kind 1). */
                public final Object sourceOrAddress;
                /** The signup token (kind 0) or the value passed to the source (kind 1). */
                public final String token;
                public final long generation;
                /** The location (kind 0) or the response handler (kind 1). */
                public final Object handlerOrLocation;
                /** The user's name (kind 0) or the fallback error message (kind 1). */
                public final String text;

                /**
                 * Builds a kind 1 loader; the raw Function is passed on untouched to
                 * BackgroundJob.
                 */
                public SignupTask(final BoxitApp app, final JsonSource source, final String token,
                                     final long generation,
                                     @SuppressWarnings("rawtypes") final Function responseHandler, final String fallbackError) {
                    this.kind = 1;
                    this.app = app;
                    this.sourceOrAddress = source;
                    this.token = token;
                    this.generation = generation;
                    this.handlerOrLocation = responseHandler;
                    this.text = fallbackError;
                }

                /**
                 * Builds a kind 0 signup. address must be non-null because run calls isEmpty on
                 * it, while location may be null.
                 */
                public SignupTask(final BoxitApp app, final String signupToken, final String name,
                                     final String address, final JSONObject location, final long generation) {
                    this.kind = 0;
                    this.app = app;
                    this.token = signupToken;
                    this.text = name;
                    this.sourceOrAddress = address;
                    this.handlerOrLocation = location;
                    this.generation = generation;
                }

                @SuppressWarnings("rawtypes")
                @Override
                public void run() {
                    switch (kind) {
                        case 0: {
                            // Six slots form three key/value pairs for jsonOf. Slot 5 is filled
                            // inside the try, so a failing cast of deviceKey is reported like any
                            // request error.
                            final String[] fields = new String[6];
                            fields[0] = "signup_token";
                            fields[1] = token;
                            fields[2] = "name";
                            fields[3] = text;
                            fields[4] = "device_key";
                            final String address = (String) sourceOrAddress;
                            final JSONObject location = (JSONObject) handlerOrLocation;
                            final Handler main = app.handler;
                            try {
                                fields[5] = (String) app.deviceApi.store;
                                final JSONObject body = BoxitApi.jsonOf(fields);
                                // An empty address is left out of the body instead of being sent
                                // as an empty string; a null location is likewise omitted.
                                if (!address.isEmpty()) {
                                    body.put("address", address);
                                }
                                if (location != null) {
                                    body.put("location", location);
                                }
                                // No auth token is passed; the signup token travels in the body
                                // instead.
                                final JSONObject data = app.deviceApi.request("POST", "/signup/complete", body, null, null);
                                // applySession is called on this background thread after the
                                // RequestDoneTask post, and an exception from it also leads to
                                // ErrorHandlerTask code 2.
                                main.post(new RequestDoneTask(app, generation, 0));
                                app.onVerifySuccess(data, generation);
                            } catch (final Exception ex) {
                                main.post(new ErrorHandlerTask(app, generation, ex, 2));
                            }      break;
                        }
                        default: {
                            final JsonSource source = (JsonSource) sourceOrAddress;
                            final Function responseHandler = (Function) handlerOrLocation;
                            final Handler main = app.handler;
                            try {
                                // token is handed to the source as its lookup value, and the
                                // result, even if null, goes to BackgroundJob with kind 2.
                                final JSONObject res = source.load(token);
                                main.post(new BackgroundJob(app, generation, res, responseHandler, 2));
                            } catch (final Exception ex) {
                                // text is the fallback error message; kind 1 marks this caller,
                                // while NetworkTask passes 0.
                                main.post(new AppErrorTask(app, generation, ex, text, 1));
                            }      break;
                        }
                    }
                }
            }
