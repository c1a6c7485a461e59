/*
 * Looks up message texts for the JSON reader from this package's resource bundle and formats the
 * given arguments through the shared core helper.
 */
package org.talend.transform.io.json.input;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.io.json.input.messages");

    /**
     * Private, since the class offers only static lookups.
     */
    private Messages() {
    }

    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
