/*
 * On any received intent, runs ReceiverRegistry.checkUpdateState with the stored BoxitApi and then the
 * supplied AppActionTask, in that order, whatever the intent's action.
 */
package app.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.api.BoxitApi;

public final class ActionReceiver extends BroadcastReceiver {
    public final BoxitApi session;
    public final AppActionTask callback;

    public ActionReceiver(BoxitApi session, AppActionTask callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ReceiverRegistry.checkUpdateState(context, session);
        callback.run();
    }

}
