/*
 * Takes the result of a history page load and merges it into the MainActivity's history state,
 * then re-renders. The loading flag is cleared in every case, even when the result is ignored
 * because the user left the history screen or historyList is null. An error is stored for
 * rendering. A page is appended to historyWeeks, sets historyHasMore from has_older, and fills the
 * balance bar when it carries earnings.
 */
package app.callbacks;

import android.view.View;

import com.selvalor.boxit.MainActivity;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Applies a loaded history page to the history screen.
 */
public final class HistoryUpdater {
        public final MainActivity activity;
        /** With mode 0 the balance bar is hidden when the page carries no earnings. */
        public final int mode;

        public HistoryUpdater(final MainActivity activity, final int mode) {
            this.activity = activity;
            this.mode = mode;
        }

        /**
         * Expects exactly one of the two to be set; data must be non-null whenever error is null.
         */
        public void onLoaded(final String error, final JSONObject data) {
            activity.historyLoading = false;
            if (!activity.currentScreen.equals("history") || activity.historyList == null) return;
            if (error != null) {
                activity.historyError = error;
            } else {
                activity.historyWeeks.add(data);
                activity.historyHasMore = data.optBoolean("has_older", false);
                final JSONObject earnings = data.optJSONObject("earnings");
                if (earnings != null) {
                    activity.balanceBar.setVisibility(View.VISIBLE);
                    // Prefers total, then balance, then 0. Locale.US with %,d groups the digits,
                    // so 12345 shows as 12,345.
                    activity.balanceView.setText("\u0623\u0631\u0628\u0627\u062d\u064a \u0645\u0646 \u0627\u0644\u0637\u0644\u0628\u0627\u062a: "
                        + String.format(Locale.US, "%,d", earnings.optLong("total", earnings.optLong("balance", 0L)))
                        + " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643\n\u062a\u0642\u0631\u064a\u0631 \u2014 \u062a\u064f\u062d\u0648\u064e\u0651\u0644 \u0644\u0644\u0645\u062d\u0641\u0638\u0629 \u062d\u0633\u0628 \u062a\u0633\u0648\u064a\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629");
                } else if (mode == 0) {
                    activity.balanceBar.setVisibility(View.GONE);
                }
            }
            activity.renderHistory();
        } }
