/*
 * Receives the print route or error text, and whether printing succeeded.
 */
package app.device;

public interface ResultCallback {
    void onResult(String via, boolean ok);
}
