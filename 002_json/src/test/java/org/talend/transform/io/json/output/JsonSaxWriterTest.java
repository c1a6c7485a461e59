/*
 * Tests the JSON writer by feeding it SAX events, either from the JSON reader in a round trip or
 * from XML text. The roundTrip, writeXml, reader and writer helpers come from the shared test
 * support. Most cases compare the written JSON text exactly, so key order, spacing and escaping
 * all matter. The tests cover the DSQL runtime flag, defaults for empty or keyless XML, pretty
 * printing, row wrapping, the omit options, the supported results with their encoding, and the
 * refusal of other result types.
 */
package org.talend.transform.io.json.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.transform.io.DsqlSaxIO;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.json.JsonTestSupport;

public class JsonSaxWriterTest extends JsonTestSupport {

    /**
     * l and s carry schema defaults that the XML test expects for empty elements. items and m
     * refer back to Item, which makes the schema recursive. c is a union of int and two records, u
     * is an int with the uint logical type, and mm nests a map inside a map.
     */
    static final Schema ROOT = schema("{'type':'record','name':'Root','fields':["
            + "{'name':'i','type':'int'},{'name':'l','type':'long','default':42},{'name':'d','type':'double'},"
            + "{'name':'b','type':'boolean'},{'name':'dec','type':{'type':'bytes','logicalType':'decimal','precision':9,'scale':2}},"
            + "{'name':'day','type':{'type':'int','logicalType':'date'}},{'name':'s','type':'string','default':'dflt'},"
            + "{'name':'tags','type':{'type':'array','items':'string'}},"
            + "{'name':'items','type':{'type':'array','items':{'type':'record','name':'Item','fields':[{'name':'x','type':'int'},"
            + "  {'name':'sub','type':['null','Item']}]}}},"
            + "{'name':'grid','type':{'type':'array','items':{'type':'array','items':'int'}}},"
            + "{'name':'m','type':{'type':'map','values':['null','Item']}},"
            + "{'name':'c','type':['int',{'type':'record','name':'P','fields':[{'name':'p','type':'int'}]},"
            + "  {'type':'record','name':'Q','fields':[{'name':'q','type':'string'}]}]},"
            + "{'name':'n','type':['null','string']},"
            + "{'name':'u','type':{'type':'int','logicalType':'uint'}},"
            + "{'name':'mm','type':{'type':'map','values':{'type':'map','values':'int'}}}"
            + "]}");

    /**
     * A round trip must return this text unchanged. Along the way it passes an escaped quote and a
     * null inside tags, a recursive sub, an empty inner grid array, a null map value and the Q
     * alternative of c.
     */
    static final String DOCUMENT = "{\"i\":1,\"l\":2,\"d\":3.5,\"b\":true,\"dec\":1.50,\"day\":\"2020-01-01\",\"s\":\"x\","
            + "\"tags\":[\"a\",null,\"b\\\"c\"],\"items\":[{\"x\":1,\"sub\":{\"x\":2,\"sub\":null}},{\"x\":3}],"
            + "\"grid\":[[1,2],[],[3]],\"m\":{\"z\":{\"x\":4},\"a\":null},\"c\":{\"q\":\"v\"},\"n\":null}";

    /**
     * This gives the file-result test a fresh directory, which is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readerEventsWriteTheSameJsonBack() throws Exception {
        assertEquals(DOCUMENT, roundTrip(ROOT, new JsonRepConfig(), DOCUMENT));
        // 3000000000 is beyond the int range yet comes back unchanged through the uint field u.
        // c's value 7 takes the int alternative, and the zero and the empty array are kept as
        // well.
        String unsigned = "{\"i\":0,\"tags\":[],\"c\":7,\"u\":3000000000}";
        assertEquals(unsigned, roundTrip(ROOT, new JsonRepConfig(), unsigned));
    }

    @Test
    public void dsqlRuntimeKeepsANullFirstItemAnArray() throws Exception {
        String json = "{\"tags\":[null],\"items\":[]}";
        // Without the DSQL flag, an array whose only item is null is written back as a plain null.
        assertEquals("{\"tags\":null,\"items\":[]}", roundTrip(ROOT, new JsonRepConfig(), json));

        SaxReader reader = reader(ROOT, new JsonRepConfig());
        ((DsqlSaxIO) reader).setUsedWithDsqlRuntime(true);
        Recorder events = new Recorder();
        reader.setContentHandler(events);
        reader.parse(new StreamSource(new StringReader(json)));
        assertEquals("<Root><tags nil=\"true\" arrayItem=\"true\"></tags><items arrayItem=\"true\"></items></Root>",
                events._out.toString());

        StringWriter out = new StringWriter();
        SaxWriter writer = writer(ROOT, new JsonRepConfig(), new StreamResult(out));
        ((DsqlSaxIO) writer).setUsedWithDsqlRuntime(true);
        // The writer itself is the content handler, so the reader's events reach it directly with
        // no XML text in between.
        reader.setContentHandler(writer);
        reader.parse(new StreamSource(new StringReader(json)));
        assertEquals(json, out.toString());
    }

    @Test
    public void xmlWithoutTextKeysOrValuesGetsDefaults() throws Exception {
        // Root attributes go under "Attributes", the empty i becomes 0, and the empty l and s take
        // their schema defaults. Map entries without a key are named by position ("#1", "#2"). A
        // nil value gives null, a key without a value gives null, and the unknown element is
        // dropped.
        assertEquals("{\"Attributes\":{\"a\":\"1\"},\"i\":0,\"l\":42,\"s\":\"dflt\",\"m\":{\"#1\":{\"x\":1},\"#2\":null,\"k\":null},"
                + "\"mm\":{\"#1\":{\"#1\":1},\"#2\":{\"#1\":2}}}",
                writeXml(ROOT, new JsonRepConfig(), "<Root xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' a='1'>"
                        + "<i/><l/><s/><m><entry><value><x>1</x></value></entry><entry><value xsi:nil='true'/></entry>"
                        + "<entry><key>k</key></entry></m><mm><entry><value><entry><value>1</value></entry></value></entry>"
                        + "<entry><value><entry><value>2</value></entry></value></entry></mm><unknown><i>9</i></unknown></Root>"));
    }

    @Test
    public void textInPiecesIsWrittenOnce() throws Exception {
        // The SAX parser may deliver text around an entity in several character calls. The
        // expected output shows each value written as one string, not split or repeated.
        assertEquals("{\"s\":\"a&b\",\"tags\":[\"x&y\"]}",
                writeXml(ROOT, new JsonRepConfig(), "<Root><s>a&amp;b</s><tags>x&amp;y</tags></Root>"));
    }

    @Test
    public void backwardCompatibleWriterNamesRecordAlternatives() throws Exception {
        // In backward compatible mode, a record alternative of a union is wrapped in an object
        // keyed by its record name, Q here.
        assertEquals("{\"c\":{\"Q\":{\"q\":\"v\"}}}",
                roundTrip(ROOT, new JsonRepConfig().setWriterBackwardCompatible(true), "{\"c\":{\"q\":\"v\"}}"));
    }

    @Test
    public void prettyPrintIndentsByTheIndentCount() throws Exception {
        // With indent count 2, each nesting level adds two spaces, and a space follows each colon.
        assertEquals("{\n  \"i\": 1,\n  \"tags\": [\n    \"a\"\n  ]\n}", roundTrip(ROOT,
                new JsonRepConfig().setWriterPrettyPrint(true).setWriterIndentCount(2), "{\"i\":1,\"tags\":[\"a\"]}"));
    }

    @Test
    public void rowsAreWrappedAsConfigured() throws Exception {
        String rows = "{\"i\":1}{\"i\":2}";
        // Several rows are wrapped in one array by default, while the single row on the next line
        // stays a bare object.
        assertEquals("[{\"i\":1},{\"i\":2}]", roundTrip(ROOT, new JsonRepConfig(), rows));
        assertEquals("{\"i\":1}", roundTrip(ROOT, new JsonRepConfig(), "{\"i\":1}"));
        ByteArrayOutputStream forced = new ByteArrayOutputStream();
        // Forced wrapping puts even a single row inside an array.
        roundTrip(ROOT, new JsonRepConfig().setWriterForceArrayWrapping(true), "{\"i\":1}", new StreamResult(forced));
        assertEquals("[{\"i\":1}]", forced.toString(StandardCharsets.UTF_8));
        // With wrapping disabled, rows are separated only by commas. Newline-delimited mode
        // instead ends every row, the last one included, with a newline.
        assertEquals("{\"i\":1},{\"i\":2}", roundTrip(ROOT, new JsonRepConfig().setWriterDisableArrayWrapping(true), rows));
        assertEquals("{\"i\":1}\n{\"i\":2}\n", roundTrip(ROOT, new JsonRepConfig().setWriterNewlineDelimitedJson(true), rows));
    }

    @Test
    public void omitOptionsDropTheirFields() throws Exception {
        String json = "{\"i\":1,\"s\":\"\",\"tags\":[],\"m\":{},\"n\":null}";
        assertEquals(json, roundTrip(ROOT, new JsonRepConfig(), json));
        // Each omit option drops only its own kind of value: nulls drop n, empty values drop the
        // empty string s, empty arrays drop tags, and empty objects drop m.
        assertEquals("{\"i\":1,\"s\":\"\",\"tags\":[],\"m\":{}}", roundTrip(ROOT, new JsonRepConfig().setWriterOmitNullValues(true), json));
        assertEquals("{\"i\":1,\"tags\":[],\"m\":{},\"n\":null}", roundTrip(ROOT, new JsonRepConfig().setWriterOmitEmptyValues(true), json));
        assertEquals("{\"i\":1,\"s\":\"\",\"m\":{},\"n\":null}", roundTrip(ROOT, new JsonRepConfig().setWriterOmitEmptyArrays(true), json));
        assertEquals("{\"i\":1,\"s\":\"\",\"tags\":[],\"n\":null}", roundTrip(ROOT, new JsonRepConfig().setWriterOmitEmptyObjects(true), json));
        String emptyItem = "{\"i\":1,\"items\":[{},{\"x\":1}]}";
        // An empty object that is an array item is kept even with empty objects omitted, so items
        // keeps its length.
        assertEquals(emptyItem, roundTrip(ROOT, new JsonRepConfig().setWriterOmitEmptyObjects(true), emptyItem));
    }

    @Test
    public void everySupportedResultReceivesTheOutputInTheConfiguredEncoding() throws Exception {
        // Latin-1 makes ë a single byte, so each byte-based result is decoded with the same
        // charset before comparing.
        JsonRepConfig latin1 = new JsonRepConfig().setEncoding("ISO-8859-1");
        String xml = "<Root><s>Zoë</s></Root>";
        String expected = "{\"s\":\"Zoë\"}";

        // A character writer receives text directly, so no encoding applies to this check.
        StringWriter writer = new StringWriter();
        writeXml(ROOT, latin1, xml, new StreamResult(writer));
        assertEquals(expected, writer.toString());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeXml(ROOT, latin1, xml, new StreamResult(stream));
        assertEquals(expected, stream.toString(StandardCharsets.ISO_8859_1));

        File file = folder.newFile("out.json");
        // A result holding only a system id string is opened and written as a file.
        writeXml(ROOT, latin1, xml, new StreamResult(file.toURI().toString()));
        assertEquals(expected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));

        ByteArrayOutputStream objectStream = new ByteArrayOutputStream();
        // The ObjectResult wrapping a stream is written in the configured encoding too.
        writeXml(ROOT, latin1, xml, new ObjectResult(objectStream));
        assertEquals(expected, objectStream.toString(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void otherResultsAreRefused() throws Exception {
        try {
            // The refusal comes when the writer is created, before any event is sent.
            writer(ROOT, new JsonRepConfig(), new DOMResult());
            fail();
        } catch (IOConfigException e) {
            assertEquals("Unsupported result type: class javax.xml.transform.dom.DOMResult", e.getMessage());
        }
        try {
            // A StreamResult with nothing set is refused with its own message.
            writer(ROOT, new JsonRepConfig(), new StreamResult());
            fail();
        } catch (IOConfigException e) {
            assertEquals("The result holds no writer, output stream or system id", e.getMessage());
        }
    }
}
