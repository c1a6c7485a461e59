/*
 * Runs one conversion through the JSON plug-in, loading every plug-in class by name through
 * reflection: the provider names the reader and writer factory classes, which are created the same
 * way. main checks the arguments and wraps standard output so that closing it only flushes. run
 * builds the configuration, from defaults or a JSON file, parses the Avro schema and wires an
 * error handler. xml2json feeds a namespace-aware SAX parser into the JSON writer, json2xml feeds
 * the JSON reader into an indenting XML serializer, and json2json connects the reader straight to
 * the writer.
 */
package example;

import java.io.File;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The host's part, and no more: loads the JSON plug-in by class name and runs one conversion,
 * printing the result to standard output and each warning or error to standard error.
 */
public class Example {

    private static final String PROVIDER = "org.talend.transform.io.json.JsonSaxFactoryProvider";

    public static void main(String[] args) throws Exception {
        // The mode, schema and input are required and the config file is optional. Too few
        // arguments ends the program with exit status 2.
        if (args.length < 3) {
            System.err.println("usage: Example json2xml|xml2json|json2json <schema.avsc> <input> [<config.json>]");
            System.exit(2);
        }
        // the writer closes its output when done: standard output stays open for the host
        PrintStream out = new PrintStream(new FilterOutputStream(System.out) {
            @Override
            public void close() throws IOException {
                // Closing only flushes, so System.out stays open for the println that follows run.
                flush();
            }
        }, true, StandardCharsets.UTF_8);
        run(args[0], new File(args[1]), new File(args[2]), args.length > 3 ? new File(args[3]) : null, out, System.err);
        System.out.println();
    }

    static void run(String mode, File avsc, File input, File configFile, PrintStream out, PrintStream err)
            throws Exception {
        // Each created object is cast to the interface it must implement, so a wrong class name
        // fails here with an exception rather than later.
        RepSaxFactoryProvider provider = (RepSaxFactoryProvider) create(PROVIDER);
        SaxReaderFactory readerFactory = (SaxReaderFactory) create(provider.getReaderFactoryClassName());
        SaxWriterFactory writerFactory = (SaxWriterFactory) create(provider.getWriterFactoryClassName());
        JsonRepConfig repConfig = new JsonRepConfig();
        if (configFile != null) {
            // The config file is read as UTF-8 and parsed as one JSON object. Try-with-resources
            // closes the reader even when parsing fails.
            try (FileReader config = new FileReader(configFile, StandardCharsets.UTF_8)) {
                repConfig = new JsonRepConfig(new JSONObject(new JSONTokener(config)));
            }
        }
        // One element configuration serves both the reader and the writer factories.
        ElementIOConfig ioConfig = new ElementIOConfig(repConfig);
        Schema schema = new Schema.Parser().parse(avsc);
        ErrorHandler errors = new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
                report("warning", e);
            }

            @Override
            public void error(SAXParseException e) {
                report("error", e);
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXParseException {
                // Rethrowing a fatal error stops the parse and propagates out of run, whereas
                // warnings and errors let it continue.
                throw e;
            }

            private void report(String kind, SAXParseException e) {
                err.println(kind + " at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": "
                        + e.getMessage());
            }
        };

        // This mode returns early because it needs no JSON reader, only the writer fed by an XML
        // parser.
        if (mode.equals("xml2json")) {
            SaxWriter writer = writerFactory.getWriter(writerFactory.getConfiguration(ioConfig, schema), schema,
                    new HashMap<>(), new StreamResult(out));
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass URIs and local names to the writer.
            parserFactory.setNamespaceAware(true);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            xmlReader.setContentHandler(writer);
            xmlReader.setErrorHandler(errors);
            xmlReader.parse(input.toURI().toString());
            return;
        }
        // The reader is built before the mode is checked, so an unknown mode still creates it
        // before the exception is thrown.
        SaxReader reader = readerFactory.getReader(readerFactory.getConfiguration(ioConfig, schema), schema,
                new HashMap<>());
        reader.setErrorHandler(errors);
        if (mode.equals("json2xml")) {
            // A transformer handler with no stylesheet serializes the incoming SAX events as XML
            // text.
            TransformerHandler xml = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            xml.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
            xml.setResult(new StreamResult(out));
            reader.setContentHandler(xml);
        } else if (mode.equals("json2json")) {
            reader.setContentHandler(writerFactory.getWriter(writerFactory.getConfiguration(ioConfig, schema), schema,
                    new HashMap<>(), new StreamResult(out)));
        } else {
            throw new IllegalArgumentException("unknown mode: " + mode);
        }
        reader.parse(new StreamSource(input));
    }

    private static Object create(String className) throws Exception {
        // The class needs a no-argument constructor, and any reflection failure surfaces as an
        // exception from run.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
