/*
 * Defines a task whose run method produces a JSONObject result.
 */
package app.callbacks;

import org.json.JSONObject;

/** Work that produces a JSON result. */
public interface JsonTask {
    JSONObject run() throws Exception;
}
