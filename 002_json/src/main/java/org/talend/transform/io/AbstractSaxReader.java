package org.talend.transform.io;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base of the readers: sends element events, in the reader's namespace and under its prefix, to
 * the content handler. Each root element declares the namespace and the xsi prefix.
 */
public abstract class AbstractSaxReader implements SaxReader {

    public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String XSI_PREFIX = "xsi";

    public static final String NIL = "nil";

    /**
     * Local name of the attribute that marks an element as an array item; AbstractSaxWriter reads
     * it back.
     */
    public static final String ARRAY_ITEM = "arrayItem";

    private static final Attributes NO_ATTRIBUTES = new AttributesImpl();

    private ContentHandler _contentHandler;

    private ErrorHandler _errorHandler;

    private String _xmlNamespace = "";

    private String _xmlNamespacePrefix = "";

    /**
     * The count of open elements. It is zero between rows, which is where the prefix mappings
     * start and end.
     */
    private int _depth;

    @Override
    public void setContentHandler(ContentHandler handler) {
        _contentHandler = handler;
    }

    @Override
    public ContentHandler getContentHandler() {
        return _contentHandler;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        _errorHandler = handler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    public AbstractSaxReader setXmlNamespace(String xmlNamespace) {
        _xmlNamespace = xmlNamespace;
        return this;
    }

    public AbstractSaxReader setXmlNamespacePrefix(String xmlNamespacePrefix) {
        _xmlNamespacePrefix = xmlNamespacePrefix;
        return this;
    }

    protected void startDocument() throws SAXException {
        // Reset so that the first element of each document starts the prefix mappings again.
        _depth = 0;
        _contentHandler.startDocument();
    }

    protected void endDocument() throws SAXException {
        _contentHandler.endDocument();
    }

    /**
     * Opens the elements the rows are read inside; this reader reads its rows at the top level and
     * opens none.
     */
    protected void startParentElements() throws SAXException {
    }

    protected void endParentElements() throws SAXException {
    }

    protected void startElement(String name) throws SAXException {
        startElement(name, NO_ATTRIBUTES);
    }

    protected void startElement(String name, Attributes attributes) throws SAXException {
        // Only a root element declares the mappings, so every row carries its own declarations. An
        // empty prefix maps the default namespace.
        if (_depth++ == 0) {
            _contentHandler.startPrefixMapping(_xmlNamespacePrefix, _xmlNamespace);
            _contentHandler.startPrefixMapping(XSI_PREFIX, XSI_NAMESPACE);
        }
        _contentHandler.startElement(_xmlNamespace, name, qName(name), attributes);
    }

    protected void endElement(String name) throws SAXException {
        _contentHandler.endElement(_xmlNamespace, name, qName(name));
        // The mappings end in reverse order of their start, after the root's end event.
        if (--_depth == 0) {
            _contentHandler.endPrefixMapping(XSI_PREFIX);
            _contentHandler.endPrefixMapping(_xmlNamespacePrefix);
        }
    }

    protected void characters(String saxName, String text) throws SAXException {
        _contentHandler.characters(text.toCharArray(), 0, text.length());
    }

    /**
     * The attributes of a null element: xsi:nil="true".
     */
    protected Attributes getNilAttributes() {
        AttributesImpl attributes = new AttributesImpl();
        // The attribute is in the xsi namespace whatever the reader's prefix. The writer knows it
        // by that namespace or by the qName xsi:nil.
        attributes.addAttribute(XSI_NAMESPACE, NIL, XSI_PREFIX + ":" + NIL, "CDATA", "true");
        return attributes;
    }

    /**
     * The given attributes plus the array item marker.
     */
    protected Attributes withArrayItemMarker(Attributes attributes) {
        AttributesImpl marked = new AttributesImpl(attributes);
        // The marker is in the reader's own namespace, but the writer matches it by local name
        // only.
        marked.addAttribute(_xmlNamespace, ARRAY_ITEM, qName(ARRAY_ITEM), "CDATA", "true");
        return marked;
    }

    private String qName(String name) {
        // With no prefix the qName is the bare name, e.g. "row". With prefix "p" it is "p:row".
        return _xmlNamespacePrefix.isEmpty() ? name : _xmlNamespacePrefix + ":" + name;
    }
}
