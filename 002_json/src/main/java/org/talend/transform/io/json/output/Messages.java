package org.talend.transform.io.json.output;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Utility class to access messages from the message bundle.
 *
 */
public class Messages extends MessagesCore {

    /**
     * Message Bundle.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.io.json.output.messages"); //$NON-NLS-1$

    /**
     * Private default constructor.
     */
    private Messages() {
        super();
    }

    /**
     * Get the localized message.
     * 
     * @param msgId
     *            The message identifier
     * @param args
     *            Optional arguments for message template
     * @return The localized message
     */
    public static String getMessage(final String msgId, final Object... args) {
        // Looks up msgId in this package's message bundle through MessagesCore, passing args for
        // the message template.
        return getString(msgId, MESSAGE_BUNDLE, args);
    }
}
