/*
 * Handles a failed server request for BoxitApp, with `type` choosing which operation failed. Most
 * branches act only when the captured generation still equals `app.generation`. They clear the
 * operation's in-progress flag, show the ApiException's own message or a fixed fallback for other
 * exceptions, set `isError`, and call `notifyListeners`. Types 1, 4 and 8 delegate entirely to
 * `onVerifyFailed`, passing false for type 1 and true for the others. The poll branch also
 * decides the delay before the next poll, or signs the user out.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.CbAlertService;

import app.api.ApiException;
import app.api.BoxitApi;
import app.util.ToggleState;

public final class ErrorHandlerTask implements Runnable {
    /**
     * Chooses the failed operation: 0 transfer, 2 registration, 3 location, 5 state poll, 6
     * profile save, 7 alert send, 9 delivery settings, 12 and 14 ads, 13 referral binding, default
     * renewal. Types 1, 4 and 8 are load errors.
     */
    public final int type;

    public final BoxitApp app;
    /**
     * Snapshot of `app.generation` from when the request started; results from an older generation
     * are ignored.
     */
    public final long generation;
    public final Exception error;

    public ErrorHandlerTask(BoxitApp app, long generation, Exception error, int type) {
        this.type = type;
        this.app = app;
        this.generation = generation;
        this.error = error;
    }

    @Override
    public final void run() {
        // Delay in seconds for the next poll; only the type 5 branch assigns and uses it.
        int delaySeconds = 0;
        switch (this.type) {
            case 0: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.busy = false;
                    ApiException apiError = error instanceof ApiException ? (ApiException) error : null;
                    // Only a definite client rejection counts as final: status 400 to 499, except
                    // 408 and 429. For example, 422 clears the intent and shows the wallet error,
                    // while 429, a 5xx status or a non-API exception keep the intent and show the
                    // retry message.
                    if (apiError != null && apiError.status >= 400 && apiError.status < 500 && apiError.status != 408 && apiError.status != 429) {
                        ((BoxitApi) app.intentStore.store).setPref("wallet_intent", "");
                        app.handleError(error, "");
                    } else {
                        app.message = "لم يتأكد التحويل — اضغط «أعد المحاولة» (لن يُخصم المبلغ مرتين)";
                        app.isError = true;
                        app.notifyListeners();
                    }
                }
                return;
            }
            case 1: {
                BoxitApp app = this.app;
                app.onVerifyFailed(this.generation, this.error, false);
                return;
            }
            case 2: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.requestPending = false;
                    ApiException apiError = error instanceof ApiException ? (ApiException) error : null;
                    // An expired signup clears the signup token and returns to step 0, so the user
                    // has to start signup again instead of retrying with the old token.
                    if (apiError != null && "signup_expired".equals(apiError.code)) {
                        app.signupToken = "";
                        app.signupStep = 0;
                    }
                    // A non-ApiException, such as a network failure, gets the fixed fallback text.
                    app.message = apiError == null ? "تعذر التسجيل — أعد المحاولة" : apiError.getMessage();
                    app.isError = true;
                    app.notifyListeners();
                }
                return;
            }
            case 3: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر إرسال الموقع — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                }
                return;
            }
            case 4: {
                BoxitApp app = this.app;
                app.onVerifyFailed(this.generation, this.error, true);
                return;
            }
            case 5: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    ApiException apiError = error instanceof ApiException ? (ApiException) error : null;
                    // Any failure except a 401 with code "session_invalid" is treated as
                    // recoverable and leads to another poll. That exact pair signs the user out
                    // below. The code is compared without a null check, so it is assumed present
                    // whenever the status is 401.
                    if (apiError == null || apiError.status != 401 || !apiError.code.equals("session_invalid")) {
                        // A fatal ApiException shows its message at once. Otherwise the error
                        // appears only on the third consecutive failure. Because of
                        // short-circuiting, a fatal error does not raise `pollFailures`. The
                        // counter is reset by a successful poll in AppStateTask.
                        if ((apiError != null && apiError.isFatal()) || ++app.pollFailures >= 3) {
                            app.message = apiError == null ? "تعذر قراءة الحالة — جارٍ إعادة المحاولة" : apiError.getMessage();
                            app.isError = true;
                        }
                        app.notifyListeners();
                        // A 429 waits for the server's `retryAfter` value, and a 403 waits 300
                        // seconds. Neither changes `toggle.count`, so the next
                        // success or backoff starts from the previous interval.
                        if (apiError != null && apiError.status == 429) {
                            delaySeconds = apiError.retryAfter;
                        } else if (apiError != null && apiError.status == 403) {
                            delaySeconds = 300;
                        } else {
                            // Back off: double the poll interval, kept between 3 and 60 seconds
                            ToggleState pollState = app.toggle;
                            // For example, 30 becomes 60, 60 stays 60, and 2 becomes 4. The result
                            // is stored, so repeated failures keep doubling until they reach the
                            // 60 cap.
                            delaySeconds = Math.min(60, Math.max(3, pollState.count * 2));
                            pollState.count = delaySeconds;
                        }
                        app.schedulePoll(delaySeconds);
                        return;
                    }
                    // The session is over, so polling is not rescheduled here.
                    app.clearSession("انتهت الجلسة — سجّل الدخول من جديد");
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 6: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.profileSaving = false;
                    ApiException apiError = error instanceof ApiException ? (ApiException) error : null;
                    // A "name_locked" error also switches off name editing, so the form stops
                    // offering a change the server refuses.
                    if (apiError != null && "name_locked".equals(apiError.code)) {
                        app.nameEditable = false;
                    }
                    app.message = apiError != null ? apiError.getMessage() : "تعذر الحفظ — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 7: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.decisionInFlight = false;
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر الإرسال — تأكد من الإنترنت وأعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    // If the alert service is running, its alert runnable is re-run after a send
                    // failure. Removing pending copies before posting leaves only one queued.
                    CbAlertService service = CbAlertService.instance;
                    if (service != null) {
                        service.handler.removeCallbacks(service.alertRunnable);
                        service.handler.post(service.alertRunnable);
                        return;
                    }
                    return;
                }
                return;
            }
            case 8: {
                BoxitApp app = this.app;
                app.onVerifyFailed(this.generation, this.error, true);
                return;
            }
            case 9: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.payDeliveryBusy = false;
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر الحفظ — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 10: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر فتح لوحة المينو — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 11: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر حفظ مدة التجهيز — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 12: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.adSubmitting = false;
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر إرسال الإعلان — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 13: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر ربط الرمز — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 14: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.adSubmitting = false;
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر إرسال الإعلان — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            default: {
                BoxitApp app = this.app;
                long generation = this.generation;
                Exception error = this.error;
                if (generation == app.generation) {
                    app.adSubmitting = false;
                    // The default branch handles the renewal failure and, like the ad branches,
                    // clears `adSubmitting` so the form can be used again.
                    app.message = error instanceof ApiException ? error.getMessage() : "تعذر التجديد — أعد المحاولة";
                    app.isError = true;
                    app.notifyListeners();
                    return;
                }
                return;
            }
        }
    }
}
