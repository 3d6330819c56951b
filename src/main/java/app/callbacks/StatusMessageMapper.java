/*
 * Maps a server reply to the status text shown after a restaurant action, using the kind fixed at
 * construction. Kind 0 ignores the reply and always returns the same text. The other kinds each
 * read one boolean flag from the reply and choose between two texts. A missing flag counts as
 * false, so a bare reply always yields the second text.
 */
package app.callbacks;

import java.util.function.Function;

import org.json.JSONObject;

/** Status messages built from a server reply JSONObject. */
public final class StatusMessageMapper implements Function {
    /**
     * Selects the message branch; it is final and never changes after construction.
     */
    public final int kind;

    /** @param kind which message: 0 = order cancelled, 1 = close-request notice, any other = reopen notice. */
    public StatusMessageMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        // The cast throws ClassCastException if a non-JSONObject is passed. A null value passes
        // the cast, and kind 0 never reads it.
        JSONObject json = (JSONObject) value;
        switch (kind) {
            case 0: {
                return "\u0627\u0646\u0644\u063a\u0649 \u0627\u0644\u0637\u0644\u0628";
            }
            case 1: {
                // Only "auto" set to true selects the first text; false or absent selects the
                // second.
                return json.optBoolean("auto", false)
                        ? "\ud83d\udd12 \u062a\u0645 \u2014 \u0645\u0637\u0639\u0645\u0643 \u0645\u0633\u0643\u0651\u0631 \u0648\u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0627\u0646\u0628\u0644\u0651\u063a\u062a"
                        : "\u23f3 \u0627\u0646\u0628\u0639\u062a \u0637\u0644\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642 \u2014 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629";
            }
            default: {
                // Same rule with "reopened": true selects the first text, and false or missing
                // selects the second.
                return json.optBoolean("reopened", false)
                        ? "\ud83d\udd13 \u0631\u062c\u0639 \u0645\u0637\u0639\u0645\u0643 \u0641\u0627\u062a\u062d"
                        : "\u23f3 \u0627\u0646\u0628\u0639\u062a \u0637\u0644\u0628 \u0627\u0644\u0641\u062a\u062d \u2014 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629";
            }
        }
    }
}
