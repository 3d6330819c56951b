/*
 * Passes a fixed status message to a ReopenHandler through applyState, chosen by mode. Modes 0 and
 * 1 give the same prompt with the last flag false. Mode 2 and every other value give failure texts
 * with both flags true.
 */
package app.ui;

import app.callbacks.ReopenHandler;

public final class MessageRunnable implements Runnable {
    public final int mode;
    public final ReopenHandler dialog;

    public MessageRunnable(ReopenHandler reopenHandler, int i) {
        this.mode = i;
        this.dialog = reopenHandler;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.dialog.applyState("اضغط «تثبيت» لتكمل", true, false);
                return;
            case 1:
                this.dialog.applyState("اضغط «تثبيت» لتكمل", true, false);
                return;
            case 2:
                this.dialog.applyState("الملف ما طابق — ما رح يتثبّت", true, true);
                return;
            default:
                this.dialog.applyState("تعذر التنزيل — جرّب مرة تانية", true, true);
                return;
        }
    }
}
