package org.talend.transform.io;

import org.xml.sax.ContentHandler;

/**
 * Writes a representation from the SAX element events it is fed.
 */
public interface SaxWriter extends ContentHandler {

    /**
     * Whether the fields of a record may arrive in another order than the schema's.
     */
    boolean acceptsOutOfOrderFields();

    /**
     * Whether the root element may hold a map.
     */
    boolean acceptsMapAsRoot();
}
