package org.talend.transform.org.json;

/**
 * Unchecked failure of the JSON classes: a missing key, a value of the wrong kind or bad text.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        // Keeps the cause, such as the IOException of a failed read in JSONTokener.
        super(message, cause);
    }
}
