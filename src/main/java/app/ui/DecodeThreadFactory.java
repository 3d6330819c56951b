/*
 * Creates decode threads with a fixed name and a priority one below normal, which is 4.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

public final class DecodeThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(final Runnable target) {
            final Thread t = new Thread(target, "selvalor-qr-decode");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
    }
}
