package org.talend.transform.io.config;

/**
 * Unchecked failure of an input or output setting, such as an unsupported source or result.
 */
public class IOConfigException extends RuntimeException {

    /**
     * Serial form version; change it only when the serialized fields change.
     */
    private static final long serialVersionUID = 1L;

    public IOConfigException(String message) {
        super(message);
    }

    public IOConfigException(Throwable cause) {
        super(cause);
    }
}
