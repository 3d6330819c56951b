/*
 * Makes the given ringtone loop so playback repeats continuously.
 */
package app.callbacks;

import android.media.Ringtone;

public abstract class RingtoneUtils {
    public static void loopRingtone(Ringtone r) {
        r.setLooping(true);
    }
}
