/*
 * Retries an order alert later: when run, it calls showOrderAlert on the same service with the
 * same items, label and body, passing index + 1.
 * As the print callback of one slip, it posts itself, so the next slip prints after this one.
 */
package app.callbacks;

import com.selvalor.boxit.CbAlertService;

import app.device.ResultCallback;

import java.util.ArrayList;

public final class RetryAlertTask implements Runnable, ResultCallback {
    public final CbAlertService service;
    public final ArrayList items;
    public final int index;
    public final String label;
    public final String body;

    public RetryAlertTask(CbAlertService service, ArrayList items, int index, String label, String body) {
        this.service = service;
        this.items = items;
        this.index = index;
        this.label = label;
        this.body = body;
    }

    @Override
    public final void run() {
        service.showOrderAlert(items, index + 1, label, body);
    }

    @Override
    public void onResult(String via, boolean ok) {
        service.handler.post(this);
    }

}
