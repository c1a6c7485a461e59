/*
 * Decides from the first array or object started whether output needs a wrapping array, then
 * passes every call straight through to the wrapped JsonWriter. A leading array is left as it is.
 * A leading object gets an opening array written before it, and close() writes the matching array
 * end.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Writes the input in an array if needed. It doesn't wrap the input if it is a top level array.
 */
public class JsonStaticArrayWrapperWriter implements JsonWriter {

    private final JsonWriter _jsonWriter;

    /**
     * UNKNOWN until the first writeStartArray or writeStartObject call, and never changed after
     * that, so nested arrays and objects don't affect it.
     */
    private enum State {
        UNKNOWN,
        ARRAY,
        OBJECT
    }

    private State _state = State.UNKNOWN;

    public JsonStaticArrayWrapperWriter(JsonWriter jsonWriter) {
        _jsonWriter = jsonWriter;
    }

    @Override
    public void writeNull() throws IOException {
        _jsonWriter.writeNull();
    }

    @Override
    public void writeBoolean(boolean b) throws IOException {
        _jsonWriter.writeBoolean(b);
    }

    @Override
    public void writeNumber(int n) throws IOException {
        _jsonWriter.writeNumber(n);
    }

    @Override
    public void writeNumber(long n) throws IOException {
        _jsonWriter.writeNumber(n);
    }

    @Override
    public void writeNumber(float n) throws IOException {
        _jsonWriter.writeNumber(n);
    }

    @Override
    public void writeNumber(double n) throws IOException {
        _jsonWriter.writeNumber(n);
    }

    @Override
    public void writeNumber(BigDecimal n) throws IOException {
        _jsonWriter.writeNumber(n);
    }

    @Override
    public void writeFieldName(String name) throws IOException {
        _jsonWriter.writeFieldName(name);
    }

    @Override
    public void writeString(String str) throws IOException {
        _jsonWriter.writeString(str);
    }

    @Override
    public void writeStartArray() throws IOException {
        // A top-level array is written unwrapped; once the state is OBJECT, later arrays are only
        // nested values.
        if (_state == State.UNKNOWN) {
            _state = State.ARRAY;
        }
        _jsonWriter.writeStartArray();
    }

    @Override
    public void writeEndArray() throws IOException {
        _jsonWriter.writeEndArray();
    }

    @Override
    public void writeStartObject() throws IOException {
        // Only the first object started before any array opens the wrapper, so top-level objects A
        // then B both land inside one array whose start precedes A.
        if (_state == State.UNKNOWN) {
            _state = State.OBJECT;
            _jsonWriter.writeStartArray(); // wrapping array is ended on close
        }
        _jsonWriter.writeStartObject();
    }

    @Override
    public void writeEndObject() throws IOException {
        _jsonWriter.writeEndObject();
    }

    @Override
    public void flush() throws IOException {
        _jsonWriter.flush();
    }

    @Override
    public void close() throws IOException {
        // Ends the wrapper before closing the delegate; in ARRAY or UNKNOWN state nothing is
        // added.
        if (_state == State.OBJECT) {
            _jsonWriter.writeEndArray();
        }
        _jsonWriter.close();
    }
}
