/*
 * Makes the given ringtone loop so playback repeats continuously.
 */
package app.callbacks;

import android.media.Ringtone;

// app.callbacks.RingtoneUtils
public abstract class RingtoneUtils {
    public static void loopRingtone(Ringtone r) {
        r.setLooping(true);
    }
}
