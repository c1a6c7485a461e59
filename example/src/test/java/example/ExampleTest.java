/*
 * Tests run each conversion mode of Example.run against sample files in the working directory,
 * capturing its normal and error output in in-memory buffers. The run helper returns everything
 * written to the output buffer so far, so a test that converts more than once must reset that
 * buffer between calls.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ExampleTest {

    /**
     * The path is relative, so it is resolved against the working directory, like the sample
     * inputs.
     */
    private static final File SCHEMA = new File("order.avsc");

    private final ByteArrayOutputStream _out = new ByteArrayOutputStream();

    private final ByteArrayOutputStream _err = new ByteArrayOutputStream();

    /**
     * A null config is passed on as null rather than as a File. Both streams flush automatically
     * and write UTF-8, matching how the buffer is decoded.
     */
    private String run(String mode, String input, String config) throws Exception {
        Example.run(mode, SCHEMA, new File(input), config == null ? null : new File(config),
                new PrintStream(_out, true, StandardCharsets.UTF_8), new PrintStream(_err, true, StandardCharsets.UTF_8));
        return _out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void eachModeConvertsTheSamples() throws Exception {
        String json = Files.readString(new File("order.json").toPath()).trim();
        assertEquals(json, run("json2json", "order.json", null));
        // Without this reset, the next result would also contain the previous JSON, and the
        // equality check would fail.
        _out.reset();
        assertEquals(json, run("xml2json", "order.xml", null));
        _out.reset();
        String xml = run("json2xml", "order.json", null);
        // Only fragments are checked: a nil note element, a Shipping element and a key element
        // holding channel.
        assertTrue(xml, xml.contains("<JSON:note xsi:nil=\"true\"/>") && xml.contains("<JSON:Shipping>")
                && xml.contains("<JSON:key>channel</JSON:key>"));
    }

    @Test
    public void configFileTurnsOnPrettyPrintAndMatching() throws Exception {
        String json = run("json2json", "order-unknown.json", "config.json");
        assertTrue(json, json.startsWith("{\n  \"id\": 7,\n"));
        // The unknown member is reported on the error stream, not mixed into the converted output.
        assertEquals("warning at line 1, column 1: Unknown member 'coupon' found in /Order\n",
                _err.toString(StandardCharsets.UTF_8));
    }
}
