/*
 * Hands a bound service's binder to a waiting thread. On connection the binder goes into slot 0
 * before the latch is released, so a thread past await sees it. Disconnection does nothing.
 */
package app.device;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public final class BinderConnection implements ServiceConnection {
    public final IBinder[] binders;
    public final CountDownLatch latch;

    public BinderConnection(IBinder[] b, CountDownLatch l) {
        this.binders = b;
        this.latch = l;
    }

    @Override
    public final void onServiceConnected(ComponentName n, IBinder b) {
        this.binders[0] = b;
        this.latch.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName n) {
    }
}
