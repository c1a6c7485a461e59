/*
 * Test helpers that run the JSON plug-in the way the host does. The provider names the factory
 * classes, each factory is built by reflection, and it is asked for a configuration built from an
 * ElementIOConfig around the JsonRepConfig, then for a reader or a writer. read turns JSON into a
 * compact XML trace through Recorder. roundTrip pipes a reader straight into a writer. writeXml
 * feeds XML parsed by the JDK into a writer through Forward, and Errors gathers the reports that
 * tests check.
 */
package org.talend.transform.io.json;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.JsonRepConfig;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs the plug-in as the host does: provider, factories by class name, configuration, reader or
 * writer.
 */
public class JsonTestSupport {

    protected static final JsonSaxFactoryProvider PROVIDER = new JsonSaxFactoryProvider();

    protected static Schema schema(String avsc) {
        // Schemas can be written with single quotes; every apostrophe becomes a double quote, so
        // "{'type':'string'}" parses as {"type":"string"}, and an apostrophe cannot appear
        // anywhere in the schema text.
        return new Schema.Parser().parse(avsc.replace('\'', '"'));
    }

    private static Object create(String className) throws Exception {
        // The factory class needs an accessible no-argument constructor; any reflective failure is
        // thrown as it is, which is why the callers declare Exception.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    protected static SaxReader reader(Schema schema, JsonRepConfig config) throws Exception {
        SaxReaderFactory factory = (SaxReaderFactory) create(PROVIDER.getReaderFactoryClassName());
        // The same schema goes to both getConfiguration and getReader, and each call gets a fresh,
        // empty map of execution properties.
        return factory.getReader(factory.getConfiguration(new ElementIOConfig(config), schema), schema, new HashMap<>());
    }

    protected static SaxWriter writer(Schema schema, JsonRepConfig config, Result result) throws Exception {
        SaxWriterFactory factory = (SaxWriterFactory) create(PROVIDER.getWriterFactoryClassName());
        return factory.getWriter(factory.getConfiguration(new ElementIOConfig(config), schema), schema, new HashMap<>(),
                result);
    }

    /**
     * Reads JSON text and returns its SAX events as compact XML: local names, xsi:nil as "nil", no
     * namespaces.
     */
    protected static String read(Schema schema, JsonRepConfig config, String json) throws Exception {
        // No error handler is given here; tests that need the reports use the four-argument form
        // with an Errors instance.
        return read(schema, config, new StreamSource(new StringReader(json)), null);
    }

    protected static String read(Schema schema, JsonRepConfig config, Source source, ErrorHandler errorHandler)
            throws Exception {
        SaxReader reader = reader(schema, config);
        Recorder recorder = new Recorder();
        reader.setContentHandler(recorder);
        reader.setErrorHandler(errorHandler);
        // Both handlers must be set before parse, since the reader emits its events during this
        // call.
        reader.parse(source);
        // The trace is complete once parse returns, because Recorder appends every event to its
        // buffer.
        return recorder._out.toString();
    }

    /**
     * Reads the JSON text straight into the writer, with the same schema and config.
     */
    protected static String roundTrip(Schema schema, JsonRepConfig config, String json) throws Exception {
        StringWriter out = new StringWriter();
        roundTrip(schema, config, json, new StreamResult(out));
        return out.toString();
    }

    protected static void roundTrip(Schema schema, JsonRepConfig config, String json, Result result) throws Exception {
        SaxReader reader = reader(schema, config);
        // The writer is the reader's content handler, so each SAX event the reader emits goes
        // straight into it, and both sides use the same schema and config.
        reader.setContentHandler(writer(schema, config, result));
        reader.parse(new StreamSource(new StringReader(json)));
    }

    /**
     * Parses the XML with the JDK's SAX parser into the writer.
     */
    protected static String writeXml(Schema schema, JsonRepConfig config, String xml) throws Exception {
        StringWriter out = new StringWriter();
        writeXml(schema, config, xml, new StreamResult(out));
        return out.toString();
    }

    protected static void writeXml(Schema schema, JsonRepConfig config, String xml, Result result) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness fills localName and the attribute URIs, which the writer uses to
        // match element names and to recognise xsi:nil by its namespace.
        factory.setNamespaceAware(true);
        // SAXParser.parse takes a DefaultHandler rather than a plain ContentHandler, so the writer
        // is wrapped in Forward.
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new Forward(writer(schema, config, result)));
    }

    /** Hands the parser's events on to a content handler. */
    private static class Forward extends DefaultHandler {
        private final ContentHandler _handler;

        Forward(ContentHandler handler) {
            _handler = handler;
        }

        /**
         * Only document, element and character events are passed on; whitespace, prefix mappings
         * and processing instructions stop at DefaultHandler's empty methods.
         */
        @Override
        public void startDocument() throws org.xml.sax.SAXException {
            _handler.startDocument();
        }

        @Override
        public void endDocument() throws org.xml.sax.SAXException {
            _handler.endDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws org.xml.sax.SAXException {
            _handler.startElement(uri, localName, qName, atts);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException {
            _handler.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
            _handler.characters(ch, start, length);
        }
    }

    /** Records element events as compact XML. */
    public static class Recorder extends DefaultHandler {
        public final StringBuilder _out = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Only local names are written, so prefixes disappear; text and attribute values are
            // appended as they are, with no escaping.
            _out.append('<').append(localName);
            for (int i = 0; i < atts.getLength(); i++) {
                // Attributes also appear under their local names, so an element v with
                // xsi:nil="true" is recorded as <v nil="true">.
                _out.append(' ').append(atts.getLocalName(i)).append("=\"").append(atts.getValue(i)).append('"');
            }
            _out.append('>');
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            _out.append("</").append(localName).append('>');
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text can arrive in several chunks, and appending each one in turn keeps it in one
            // piece.
            _out.append(ch, start, length);
        }
    }

    /** Collects warnings and errors as "warning|error line:column message". */
    public static class Errors implements ErrorHandler {
        public final List<String> _reports = new ArrayList<>();

        @Override
        public void warning(SAXParseException e) {
            // Line and column are taken from the exception, giving a report such as "warning 3:7"
            // followed by the message.
            _reports.add("warning " + e.getLineNumber() + ":" + e.getColumnNumber() + " " + e.getMessage());
        }

        @Override
        public void error(SAXParseException e) {
            _reports.add("error " + e.getLineNumber() + ":" + e.getColumnNumber() + " " + e.getMessage());
        }

        @Override
        public void fatalError(SAXParseException e) {
            // Fatal errors are labelled "fatal" and only recorded, since this handler never
            // throws.
            _reports.add("fatal " + e.getLineNumber() + ":" + e.getColumnNumber() + " " + e.getMessage());
        }
    }
}
