package app.callbacks;

/**
 * A callback without arguments or result.
 */
public interface VoidCallback {
            /**
             * Runs the callback.
             */
            void invoke();
        }
