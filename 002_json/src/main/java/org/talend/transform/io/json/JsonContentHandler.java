/*
 * Extends the SAX ContentHandler with one callback that takes a property name.
 */
package org.talend.transform.io.json;

import org.xml.sax.ContentHandler;

public interface JsonContentHandler extends ContentHandler {

    void startMapEntryOfChoice(String propertyName);

}
