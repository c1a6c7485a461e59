package org.talend.transform.io;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Reads a representation and reports it as SAX element events to its content handler.
 */
public interface SaxReader {

    void setContentHandler(ContentHandler handler);

    ContentHandler getContentHandler();

    void setErrorHandler(ErrorHandler handler);

    ErrorHandler getErrorHandler();

    /**
     * A content handler must be set first, because AbstractSaxReader calls it without a null
     * check.
     */
    void parse(Source input) throws IOException, SAXException;
}
