/*
 * Tests JsonRepConfig: first the defaults of a built config, then a round trip that saves the
 * config as JSON text and parses it back through JSONTokener and JSONObject.
 */
package org.talend.transform.io.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;

public class JsonRepConfigTest {

    @Test
    public void newConfigHasTheDocumentedDefaults() {
        // A built config should have indent 4, buffer 65536 and UTF-8, with all the listed flags
        // false.
        JsonRepConfig config = JsonRepConfig.newBuilder().build();
        assertEquals(4, config.getWriterIndentCount());
        assertEquals(65536, config.getWriterBufferCapacity());
        assertEquals("UTF-8", config.getEncoding());
        // A single assertFalse over the OR of all the flags fails if any flag is true, though its
        // message does not say which one.
        assertFalse(config.getMatching() || config.getPreprocessing() || config.getWriterPrettyPrint()
                || config.getWriterBackwardCompatible() || config.getWriterDisableArrayWrapping()
                || config.getWriterForceArrayWrapping() || config.getReaderRequiresLocationTracking()
                || config.getWriterNewlineDelimitedJson() || config.isWriterOmitNullValues()
                || config.isWriterOmitEmptyValues() || config.isWriterOmitEmptyArrays()
                || config.isWriterOmitEmptyObjects() || config.isTrimInput());
    }

    @Test
    public void savedConfigReadsBackWithTheSameValues() {
        // Every flag is set to true and every number is moved away from its default, indent 0
        // included, so a value lost on reading shows up as a default.
        JsonRepConfig saved = new JsonRepConfig().setMatching(true).setPreprocessing(true).setWriterPrettyPrint(true)
                .setWriterBackwardCompatible(true).setWriterDisableArrayWrapping(true).setWriterForceArrayWrapping(true)
                .setReaderRequiresLocationTracking(true).setWriterNewlineDelimitedJson(true).setWriterOmitNullValues(true)
                .setWriterOmitEmptyValues(true).setWriterOmitEmptyArrays(true).setWriterOmitEmptyObjects(true)
                .setWriterIndentCount(0).setWriterBufferCapacity(1024).setEncoding("ISO-8859-1").setTrimInput(true);

        // Parses the saved text into a JSONObject and wraps it in a new config through the
        // config's JSONObject constructor.
        JsonRepConfig read = new JsonRepConfig(new JSONObject(new JSONTokener(new StringReader(saved.toString()))));

        assertTrue(read.getMatching() && read.getPreprocessing() && read.getWriterPrettyPrint()
                && read.getWriterBackwardCompatible() && read.getWriterDisableArrayWrapping()
                && read.getWriterForceArrayWrapping() && read.getReaderRequiresLocationTracking()
                && read.getWriterNewlineDelimitedJson() && read.isWriterOmitNullValues() && read.isWriterOmitEmptyValues()
                && read.isWriterOmitEmptyArrays() && read.isWriterOmitEmptyObjects() && read.isTrimInput());
        assertEquals(0, read.getWriterIndentCount());
        assertEquals(1024, read.getWriterBufferCapacity());
        assertEquals("ISO-8859-1", read.getEncoding());
        // The text must match exactly, which also needs the keys in the same order; JSONObject
        // keeps the order in which the keys were parsed.
        assertEquals(saved.toString(), read.toString());
    }
}
