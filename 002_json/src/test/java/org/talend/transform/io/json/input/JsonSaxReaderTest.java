package org.talend.transform.io.json.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.json.JsonTestSupport;
import org.talend.transform.org.json.JSONTokenerException;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;

public class JsonSaxReaderTest extends JsonTestSupport {

    static final Schema ORDER = schema("{'type':'record','name':'Order','fields':["
            + "{'name':'id','type':'int'},"
            + "{'name':'customer','type':['null',{'type':'record','name':'Customer','fields':[{'name':'name','type':'string'},"
            + "  {'name':'address','type':{'type':'record','name':'Address','fields':[{'name':'city','type':'string'}]}}]}]},"
            + "{'name':'lines','type':{'type':'array','items':{'type':'record','name':'Line','fields':[{'name':'sku','type':'string'},{'name':'qty','type':'int'}]}}},"
            + "{'name':'grid','type':{'type':'array','items':{'type':'array','items':'int'}}},"
            + "{'name':'props','type':{'type':'map','values':['null','string']}},"
            + "{'name':'value','type':['int','string']},"
            + "{'name':'shape','type':["
            + "  {'type':'record','name':'Circle','talend.expression.is.present':'/Order/shape[0]/radius','fields':[{'name':'radius','type':{'type':'double','talend.expression.operand.location':true}}]},"
            + "  {'type':'record','name':'Square','talend.expression.is.present':'/Order/shape[1]/side == \\u00273\\u0027','fields':[{'name':'side','type':{'type':'int','talend.expression.operand.location':true}}]}]},"
            + "{'name':'when','type':['null','string']},"
            + "{'name':'parent','type':['null','Order']},"
            + "{'name':'extra','type':['null',{'type':'record','name':'Extra','fields':[{'name':'Any','type':'string'}]}]}"
            + "]}");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(String json) throws Exception {
        return read(ORDER, new JsonRepConfig(), json);
    }

    @Test
    public void readsRecordsArraysMapsAndNulls() throws Exception {
        assertEquals("<Order><id>1</id><customer><name>Ann</name><address><city>Oslo</city></address></customer>"
                + "<lines><sku>a</sku><qty>1</qty></lines><lines><sku>b</sku><qty>2</qty></lines>"
                + "<grid><grid>1</grid><grid>2</grid></grid><grid><grid></grid></grid>"
                + "<props><entry><key>z</key><value>1</value></entry><entry><key>a</key><value nil=\"true\"></value></entry></props>"
                + "</Order>",
                read("{\"props\":{\"z\":\"1\",\"a\":null},\"grid\":[[1,2],[]],\"id\":1,"
                        + "\"customer\":{\"name\":\"Ann\",\"address\":{\"city\":\"Oslo\"}},\"lines\":[{\"sku\":\"a\",\"qty\":1},{\"qty\":2,\"sku\":\"b\"}]}"));
        assertEquals("<Order><customer nil=\"true\"></customer><lines></lines></Order>",
                read("{\"lines\":[], \"customer\":null}"));
    }

    @Test
    public void resolvesChoicesByMatcherAndByExpressionInARecursiveSchema() throws Exception {
        assertEquals("<Order><value><string>x</string></value><shape><Square><side>3</side></Square></shape>"
                + "<parent><value><int>5</int></value><shape><Circle><radius>1.5</radius></Circle></shape></parent></Order>",
                read("{\"value\":\"x\",\"shape\":{\"side\":3},\"parent\":{\"value\":5,\"shape\":{\"radius\":1.5}}}"));
        // neither expression holds
        assertEquals("<Order></Order>", read("{\"shape\":{\"side\":4}}"));
    }

    @Test
    public void defaultMatcherPrefersTheFirstExactAlternativeOverWeakOnes() throws Exception {
        Schema schema = schema("{'type':'record','name':'R','fields':[{'name':'c','type':['int','double','string',"
                + "{'type':'record','name':'A','fields':[{'name':'a','type':'int'}]},"
                + "{'type':'record','name':'B','fields':[{'name':'a','type':'int'},{'name':'b','type':'int'}]}]}]}");
        StringBuilder chosen = new StringBuilder();
        for (String value : new String[] { "5", "5.5", "3000000000", "\"x\"", "{\"a\":1,\"b\":2}", "{\"a\":1,\"z\":2}", "true" }) {
            chosen.append(read(schema, new JsonRepConfig(), "{\"c\":" + value + "}").replaceAll("</?R>|</?c>|<a>.*", ""))
                    .append(' ');
        }
        assertEquals("<int>5</int> <double>5.5</double> <double>3000000000</double> <string>x</string> <B> <A>  ",
                chosen.toString());
        Schema floats = schema("{'type':'record','name':'R','fields':[{'name':'c','type':['float','string']}]}");
        assertEquals("<R><c><float>-2.5</float></c></R>", read(floats, new JsonRepConfig(), "{\"c\":-2.5}"));
    }

    @Test
    public void readsBsonWrappedValues() throws Exception {
        assertEquals("<Order><id>7</id><when>2020-01-02T03:04:05Z</when></Order>",
                read("{\"id\":NumberInt(7),\"when\":ISODate(\"2020-01-02T03:04:05Z\")}"));
    }

    @Test
    public void readsSeveralRowsInEachForm() throws Exception {
        String rows = "<Order><id>1</id></Order><Order><id>2</id></Order>";
        assertEquals(rows, read("{\"id\":1}\n{\"id\":2}"));
        assertEquals(rows, read("[{\"id\":1},\n{\"id\":2}]"));
        assertEquals(rows, read("{\"Order\":[{\"id\":1},{\"id\":2}]}"));
    }

    @Test
    public void elementsAreInTheJsonNamespaceUnderItsPrefix() throws Exception {
        SaxReader reader = reader(ORDER, new JsonRepConfig());
        List<String> names = new ArrayList<>();
        reader.setContentHandler(new Recorder() {
            @Override
            public void startPrefixMapping(String prefix, String uri) {
                names.add("xmlns:" + prefix + "=" + uri);
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                names.add(uri + " " + qName);
            }
        });
        reader.parse(new StreamSource(new StringReader("{\"id\":1}")));
        assertEquals("[xmlns:JSON=urn:valtano:rep:json, xmlns:xsi=http://www.w3.org/2001/XMLSchema-instance,"
                + " urn:valtano:rep:json JSON:Order, urn:valtano:rep:json JSON:id]", names.toString());
    }

    @Test
    public void everySourceReadsAlikeInTheConfiguredEncoding() throws Exception {
        String json = "{\"customer\":{\"name\":\"Zoë\",\"address\":{\"city\":\"Köln\"}}}";
        byte[] bytes = json.getBytes(StandardCharsets.ISO_8859_1);
        File file = folder.newFile("order.json");
        Files.write(file.toPath(), bytes);
        StreamSource fromUrl = new StreamSource();
        fromUrl.setSystemId(file.toURI().toString());
        Source[] sources = { new StreamSource(new StringReader(json)), new StreamSource(new ByteArrayInputStream(bytes)),
                fromUrl, new ObjectSource(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.ISO_8859_1)),
                new ObjectSource(new ByteArrayInputStream(bytes)), new ObjectSource(bytes),
                new ObjectSource(ByteBuffer.wrap(bytes)),
                new ObjectSource(ByteBuffer.allocateDirect(bytes.length + 8).put(bytes).flip()) };
        for (Source source : sources) {
            assertEquals("<Order><customer><name>Zoë</name><address><city>Köln</city></address></customer></Order>",
                    read(ORDER, new JsonRepConfig().setEncoding("ISO-8859-1"), source, null));
        }
    }

    private static final String MISMATCHED = "{\"id\":1,\n \"bogus\":2,\n \"customer\":\"str\",\"props\":{},\"shape\":{\"radius\":1}}";

    @Test
    public void matchingReportsMismatchesAtTheReadPosition() throws Exception {
        Errors errors = new Errors();
        read(ORDER, new JsonRepConfig().setMatching(true), new StreamSource(new StringReader(MISMATCHED)), errors);
        assertEquals("[error 3:50 Value str is not the object expected at /Order/customer,"
                + " warning 3:50 Mandatory member 'value' not found in /Order,"
                + " warning 3:50 Unknown member 'bogus' found in /Order]", errors._reports.toString());
    }

    @Test
    public void locationTrackingReportsEachValuePosition() throws Exception {
        Errors errors = new Errors();
        SaxReader reader = reader(ORDER, new JsonRepConfig().setMatching(true).setReaderRequiresLocationTracking(true));
        StringBuilder positions = new StringBuilder();
        reader.setErrorHandler(errors);
        reader.setContentHandler(new Recorder() {
            private Locator _locator;

            @Override
            public void setDocumentLocator(Locator locator) {
                _locator = locator;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                positions.append(localName).append('@').append(_locator.getLineNumber()).append(':')
                        .append(_locator.getColumnNumber()).append(' ');
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                positions.append('/').append(localName).append('@').append(_locator.getLineNumber()).append(':')
                        .append(_locator.getColumnNumber()).append(' ');
            }
        });
        reader.parse(new StreamSource(new StringReader(MISMATCHED)));
        assertEquals("Order@1:1 id@1:7 /id@1:8 props@3:27 /props@3:29 shape@3:38 Circle@3:38 radius@3:48 /radius@3:49"
                + " /Circle@3:50 /shape@3:50 /Order@3:51 ", positions.toString());
        assertEquals("[error 3:13 Value str is not the object expected at /Order/customer,"
                + " warning 1:1 Mandatory member 'value' not found in /Order,"
                + " warning 1:1 Unknown member 'bogus' found in /Order]", errors._reports.toString());
        String any = "{\"extra\":{\"n\":5,\"ok\":true,\"list\":[1.5,\"s\",null]}}";
        String anyText = "<Order><extra>{\"n\":5,\"ok\":true,\"list\":[1.5,\"s\",null]}</extra></Order>";
        assertEquals(anyText, read(ORDER, new JsonRepConfig(), any));
        assertEquals(anyText, read(ORDER, new JsonRepConfig().setReaderRequiresLocationTracking(true), any));
    }

    @Test
    public void malformedJsonStopsTheParseAtItsPosition() throws Exception {
        try {
            read("{\"id\":1}\n{\"id\" 2}");
            fail();
        } catch (JSONTokenerException e) {
            assertEquals("Expected a ':' after a key at line 2, column 7", e.getMessage());
        }
    }

    @Test
    public void unreadableExpressionFailsWithItsMessage() throws Exception {
        Schema schema = schema("{'type':'record','name':'R','fields':[{'name':'c','type':["
                + "{'type':'record','name':'A','talend.expression.is.present':'radius > 1','fields':[{'name':'x','type':'int'}]},"
                + "'string']}]}");
        try {
            read(schema, new JsonRepConfig(), "{\"c\":{\"x\":1}}");
            fail();
        } catch (JsonSaxReaderException e) {
            assertEquals("Cannot evaluate the expression 'radius > 1' at /R/c[0]", e.getMessage());
        }
    }
}
