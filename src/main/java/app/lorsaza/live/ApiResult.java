/*
 * Carries the outcome of a background call: a status string that callers compare with "ok", an
 * optional message and item list, and a string-to-string map of named values. Every setter returns
 * this, so calls can be chained.
 */
package app.lorsaza.live;

import java.util.ArrayList;
import java.util.HashMap;

public class ApiResult {
    String status;
    String message;
    ArrayList items = null;
    private HashMap<String, String> body = new HashMap<String, String>();

    public String getStatus() {
        return status;
    }

    public ApiResult setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ApiResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public ArrayList getItems() {
        return items;
    }

    public ApiResult setItems(ArrayList items) {
        this.items = items;
        return this;
    }

    public String getValue(String key) {
        return body.get(key);
    }

    public int getIntValue(String key) {
        // Throws NumberFormatException if the key is absent or its value is not a decimal integer.
        return Integer.parseInt(body.get(key));
    }

    public ApiResult addValue(String key, String value) {
        body.put(key, value);
        return this;
    }
}
