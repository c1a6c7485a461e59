package org.talend.transform.io;

/**
 * Unchecked failure of a writer, with the location it was writing.
 */
public class SaxWriterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SaxWriterException(AbstractSaxWriter writer, Throwable cause) {
        // The message is the cause's text followed by the writer's current location.
        super(cause + " at " + writer.getCurrentLocation(), cause);
    }
}
