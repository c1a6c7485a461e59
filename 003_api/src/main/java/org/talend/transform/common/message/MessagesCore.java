package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Base of the message classes: formats a bundle's message with its arguments.
 */
public class MessagesCore {

    protected MessagesCore() {
    }

    /**
     * The bundle's message for msgId formatted with args, or msgId itself formatted with args when
     * the bundle lacks that key.
     */
    public static String getString(String msgId, ResourceBundle bundle, Object... args) {
        // A key the bundle lacks is not an error: the id itself becomes the pattern.
        String pattern = bundle.containsKey(msgId) ? bundle.getString(msgId) : msgId;
        // A fallback id is parsed as a MessageFormat pattern too, so any quotes or braces in it
        // are treated as pattern syntax.
        return MessageFormat.format(pattern, args);
    }
}
