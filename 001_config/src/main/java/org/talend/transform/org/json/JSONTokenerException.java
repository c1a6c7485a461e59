package org.talend.transform.org.json;

/**
 * A syntax error of the JSON text; the message ends with the line and column where it was found.
 */
public class JSONTokenerException extends JSONException {

    /**
     * As a JSONException, it is also caught by handlers of JSON failures in general.
     */
    private static final long serialVersionUID = 1L;

    public JSONTokenerException(String message) {
        super(message);
    }
}
