/*
 * One OnClickListener serves many dialog buttons. The kind set at construction picks the branch
 * and also the owner's type: kinds 0 to 7 expect a MainActivity, and any other kind expects a
 * ResultViews. Branches either change shared flags and deadlines on the activity or BoxitApp, or
 * hand network work to app.executor so the click thread does not block. Prompt deadlines use
 * SystemClock.elapsedRealtime, so wall-clock changes do not move them.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

import app.ui.ResultViews;
import app.util.ItemCollector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dialog-button OnClickListener handlers, selected by kind. */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;

    /** @param kind which button handler: 0 = send points, 1 = accept the prompt (follow-up in 2 minutes), 2 = snooze the prompt for an hour, 3 = close-request dialog closed, 4 = welcome dialog closed, 5 = retry, 6 = print a test receipt, 7 = start the background call for the message dialog, any other = request a renewal from the result view. */
    public DialogClickHandler(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int w) {
        switch (kind) {
            case 0: {
                MainActivity outer = (MainActivity) owner;
                // Both field texts are passed raw; any parsing or validation is up to
                // saveWalletIntent.
                outer.app.saveWalletIntent(outer.pointsInput.getText().toString(), outer.sendNoteInput.getText().toString());
                break;
            }
            case 1: {
                MainActivity outer = (MainActivity) owner;
                outer.locationPromptShown = false;
                // One timestamp feeds both fields. For example, now = 1,000,000 ms gives
                // nextPromptAt = 1,120,000, which is two minutes later.
                long now = SystemClock.elapsedRealtime();
                BoxitApp app = outer.app;
                app.promptAnsweredAt = now;
                app.nextPromptAt = now + 120000L;
                outer.requestLocationThen(new ActionRunner(outer, 24));
                break;
            }
            case 2: {
                MainActivity outer = (MainActivity) owner;
                outer.locationPromptShown = false;
                // Snooze deadline is now plus 3,600,000 ms (one hour). Unlike the accept branch,
                // promptAnsweredAt is left unchanged.
                outer.app.nextPromptAt = SystemClock.elapsedRealtime() + 3600000L;
                break;
            }
            case 3:
                ((MainActivity) owner).closeRequestShown = false;
                break;
            case 4:
                ((MainActivity) owner).welcomeShown = false;
                break;
            case 5:
                ((MainActivity) owner).app.unlinkDevice();
                break;
            case 6: {
                MainActivity outer = (MainActivity) owner;
                final String receiptTitle = outer.receiptTitle();
                // Locale.US keeps the date digits ASCII whatever the device locale is.
                final String receiptTime = new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.US).format(new Date());
                final String receiptDevice = Build.MANUFACTURER + " " + Build.MODEL;
                // Lines print in the order they are added. The two separators split the header,
                // the body and the footer.
                ItemCollector lines = new ItemCollector();
                lines.addItem(receiptTitle, 30, true, true);
                lines.addItem("تجربة الطابعة ✓", 36, true, true);
                lines.addItem(receiptTime, 22, false, true);
                lines.addSeparator();
                lines.addItem("إذا شايف هالورقة، الطباعة شغّالة وبتقدر تطبع كل طلب من زر «اطبع».", 24, false, false);
                lines.addItem(receiptDevice, 18, false, true);
                lines.addSeparator();
                lines.addItem("متجر تجريبي", 20, false, true);
                outer.printSlip(lines);
                break;
            }
            case 7: {
                MainActivity outer = (MainActivity) owner;
                BoxitApp app = outer.app;
                MessageDialogConsumer consumer = new MessageDialogConsumer(outer);
                // Without a session no call is started, although the consumer is still created.
                if (app.hasSession()) {
                    String token = app.sessionToken;
                    long generation = app.generation;
                    // Token and generation are captured now, so the background call's reply can be
                    // matched to this session.
                    app.executor.execute(new AppTask(app, token, generation, consumer));
                }
                break;
            }
            default: {
                ResultViews views = (ResultViews) owner;
                BoxitApp app = views.app;
                // The renewing flag stops a second tap from starting another renewal while one is
                // in flight. A missing api also skips the renewal.
                if (app.hasSession() && app.deviceApi != null && !app.adSubmitting) {
                    String token = app.sessionToken;
                    long generation = app.generation;
                    app.adSubmitting = true;
                    app.message = "\u062c\u0627\u0631\u064d \u0637\u0644\u0628 \u0627\u0644\u062a\u062c\u062f\u064a\u062f\u2026";
                    app.isError = false;
                    app.notifyListeners();
                    // The generation passed here lets the renewal reply be ignored if the session
                    // changes before it returns.
                    app.executor.execute(new ServerCallTask(3, generation, app, token));
                }
                // The dialog is dismissed whether or not a renewal was started.
                views.dialog.dismiss();
                break;
            }
        }
    }
}
