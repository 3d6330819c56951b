/*
 * Click listener for one carousel AdItem that hands the item to the owner's callback through
 * showInfoDialog.
 */
package app.ui;

import android.view.View;

import app.util.AdItem;

public final class ClickHandler implements View.OnClickListener {
    public final AdCarousel owner;
    public final AdItem item;

    public final int kind;

    public ClickHandler(AdCarousel owner, AdItem item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Every kind value, including 0, takes the same path, so kind does not change the outcome.
        switch (kind) {
            case 0: {
                // The callback is read at click time, so a null callback makes the click do
                // nothing.
                if (owner.callback != null) {
                    owner.callback.showInfoDialog(item);
                }
                break;
            }
            default: {
                if (owner.callback != null) {
                    owner.callback.showInfoDialog(item);
                }
                break;
            }
        }
    }
}
