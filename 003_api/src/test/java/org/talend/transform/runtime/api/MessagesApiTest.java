/*
 * Checks the two lookups: MessagesApi throws for a key its bundle lacks, while MessagesCore falls
 * back to the id.
 */
package org.talend.transform.runtime.api;

import static org.junit.Assert.assertEquals;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

import org.junit.Test;
import org.talend.transform.common.message.MessagesCore;

public class MessagesApiTest {

    @Test(expected = MissingResourceException.class)
    public void unknownKeyThrows() {
        MessagesApi.getString("no.such.key");
    }

    @Test
    public void bundleMessageIsFormattedAndUnknownIdFormatsItself() {
        ListResourceBundle bundle = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] { { "greet", "Hello {0}" } };
            }
        };
        assertEquals("Hello you", MessagesCore.getString("greet", bundle, "you"));
        // "Bye {0}" is not a key in the bundle, so the id itself becomes the pattern and gets the
        // argument.
        assertEquals("Bye you", MessagesCore.getString("Bye {0}", bundle, "you"));
    }
}
