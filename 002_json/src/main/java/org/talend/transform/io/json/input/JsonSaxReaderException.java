/*
 * Unchecked wrapper that lets SAX and expression failures escape the JSON reader's callbacks and
 * lambdas.
 */
package org.talend.transform.io.json.input;

public class JsonSaxReaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonSaxReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonSaxReaderException(Throwable cause) {
        super(cause);
    }

}
