package app.callbacks;

/**
 * A callback without arguments or result.
 */
public interface VoidCallback {
            /**
             * @throws Exception when the operation fails.
             */
            void run() throws Exception;
        }
