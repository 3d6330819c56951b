/*
 * Promotes CbAlertService to a foreground service, showing the supplied notification under the
 * fixed id 7101. Calling it again with another notification replaces the one shown.
 */
package app.callbacks;

import android.app.Notification;

import com.selvalor.boxit.CbAlertService;

/** Foreground-service helper for {@link CbAlertService}. */
public abstract class NotificationHelper {

    /**
     * Starts the service in the foreground with the special-use
     * foreground service type.
     */
    public static void startForegroundNotification(CbAlertService service, Notification n) {
        service.startForeground(
                7101,
                n,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
