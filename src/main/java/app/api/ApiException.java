/*
 * Carries an HTTP status (0 for network or unreadable replies), server code, message, retry delay
 * and body; isFatal decides retrying.
 */
package app.api;

import org.json.JSONObject;

public final class ApiException extends Exception{
    public final int status;
    public final String code;
    public final int retryAfter;
    public final JSONObject body;
    public ApiException(int status,String code,String message,int retryAfter,JSONObject body){super(message);this.status=status;this.code=code;this.retryAfter=retryAfter;this.body=body;}

    /**
     * True only for a 4xx other than 408 or 429 with a listed code, so 409 state_changed is fatal
     * and 429 is not.
     */
    public final boolean isFatal(){if(status<400||status>=500||status==408||status==429)return false;return code.equals("active_order")||code.equals("setup_required")||code.equals("invalid_json")||code.equals("invalid_idempotency_key")||code.equals("order_not_found")||code.equals("already_delivered")||code.equals("state_changed");}
}
