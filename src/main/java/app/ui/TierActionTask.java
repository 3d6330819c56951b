/*
 * Runnable that acts on target according to kind when run. Kind 0 treats target as a CameraPreview
 * whose start failed; any other kind treats it as a ReopenHandler receiving download progress.
 */
package app.ui;

/**
 * Posted UI updates: the camera start failure message, or the download progress text.
 */
public final class TierActionTask implements Runnable {
    public final int kind;
        public final Object target;
        public final int argument;

        public TierActionTask(Object target, int argument, int kind) {
            this.kind = kind;
            this.target = target;
            this.argument = argument;
        }

        @Override
        public void run() {
            switch (kind) {
                case 0: { // camera could not be started for this generation
                    app.ui.CameraPreview cp = (app.ui.CameraPreview) target;
                    // The generation check drops a failure posted for an earlier camera start, and
                    // nothing happens once the preview has stopped. Otherwise the camera is closed
                    // before the message is shown.
                    if (argument != cp.generation || !cp.running) {
                        break;
                    }
                    cp.closeCamera();
                    app.callbacks.MainStateListener l = cp.listener;
                    if (l != null) {
                        l.activity.app.startSend(
                                "تعذر تشغيل الكاميرا — الصق رمز المستلم أو جرّب مرة ثانية", true);
                    }
                    break;
                }
                // A negative argument shows the text without a percentage.
                default: { // download progress, percentage only when known
                    ((app.callbacks.ReopenHandler) target).applyState(argument >= 0
                            ? "جارٍ التنزيل… " + argument + "%"
                            : "جارٍ التنزيل…", false, false);
                    break;
                }
            }
        }
    }
