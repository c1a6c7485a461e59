/*
 * Writes an extra wrapping JSON object around a record that is an alternative under a parent
 * record field whose schema is a choice. The record then appears as {"<name>":{...}}. pushState
 * marks such states. The start and end overrides then emit the wrapper's opening brace and field
 * name, and its matching closing brace, around the normal output.
 */
package org.talend.transform.io.json.output;

import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriterEventInfo;

public class JsonSaxWriterCompat extends JsonSaxWriter {

    public JsonSaxWriterCompat(Schema schema, Writer writer, JsonWriterConfig config) {
        super(schema, writer, config);
    }

    @Override
    protected void writeStartObject(JsonSaxWriterState state) {
        // Opens the wrapper and writes the schema's JSON name as its key, so super's object
        // becomes that key's value.
        if (state.isAmbiguousAlternative()) {
            //write a field on ambiguous alternative records as a field has been written already
            writeStartObject();
            writeFieldName(getJsonName(state.getSchema()));
        }
        super.writeStartObject(state);
    }

    @Override
    protected void writeEndObject(JsonSaxWriterState state) {
        if (state.isAmbiguousAlternative()) {
            // Closes the wrapper opened in writeStartObject so braces stay balanced.
            writeEndObject();
        }
        super.writeEndObject(state);
    }

    @Override
    protected JsonSaxWriterState pushState(Schema sc, SaxWriterEventInfo.ParentInfo pi) {
        JsonSaxWriterState state = super.pushState(sc, pi);
        // Only states reached as an alternative that are objects and not arrays can be wrapped.
        // Everything else is returned untouched.
        if (pi == null || !pi.isAlternative() || state.isArray() || !state.isObject()) {
            return state;
        }
        //identify only the alternative choices that have a main field
        if (pi instanceof SaxWriterEventInfo.ParentRecordInfo && AvroSchemaUtils.isChoice(pi.getField().schema())) {
            state.setIsAmbiguousAlternative(true);
        }
        return state;
    }
}
