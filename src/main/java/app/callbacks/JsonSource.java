package app.callbacks;

import org.json.JSONObject;

/**
 * Loads a JSON object for a given value.
 */
public interface JsonSource {
        /**
         * @param token the value to load for.
         * @return the loaded JSON object.
         * @throws Exception when the operation fails.
         */
        JSONObject load(String token) throws Exception;
    }
