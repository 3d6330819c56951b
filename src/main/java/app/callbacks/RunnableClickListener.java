/*
 * Adapts a Runnable to a View click listener, so the action runs once per click on the thread that
 * dispatches the click.
 */
package app.callbacks;

import android.view.View;

/**
 * Click listener that runs the given action.
 */
public final class RunnableClickListener implements View.OnClickListener {
                public final int kind;
                public final Runnable action;

                /**
                 * The action runs directly inside onClick, so any exception it throws propagates
                 * out of the click handler.
                 */
                public RunnableClickListener(final Runnable action, final int kind) {
                    this.kind = kind;
                    this.action = action;
                }

                @Override
                public void onClick(final View view) {
                    switch (kind) {
                        case 0:
                            action.run();
                            return;
                        case 1:
                            action.run();
                            return;
                        case 2:
                            action.run();
                            return;
                        case 3:
                            action.run();
                            return;
                        default:
                            action.run();
                            break;
                    }
                }
            }
