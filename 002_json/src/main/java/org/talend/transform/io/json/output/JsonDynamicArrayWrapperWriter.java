package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.function.Function;

/**
 * Writes json array (with wrapping brackets []) only if several objects are written as top level objects. This writer
 * buffers the json output.
 */
public class JsonDynamicArrayWrapperWriter implements JsonWriter {

    private final InitBufferWriter _buffWriter; // buffers output until array mode is decided
    private final JsonWriter _jsonWriter;

    private int _objectDepth; // object nesting depth

    private boolean _objectWritten; // at least one top level object written

    private boolean _arrayMode; // multiple top level object written

    /**
     * The JSON writer from the factory writes into the buffer, so nothing reaches w until the
     * buffer drains or the JSON writer is closed.
     */
    public JsonDynamicArrayWrapperWriter(Writer w, int bufferCapacity, Function<Writer, JsonWriter> factory) {
        _buffWriter = new InitBufferWriter(w, bufferCapacity);
        _jsonWriter = factory.apply(_buffWriter);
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
        _jsonWriter.writeStartArray();
    }

    @Override
    public void writeEndArray() throws IOException {
        _jsonWriter.writeEndArray();
    }

    /**
     * The '[' goes straight to the delegate before the buffer drains, so it lands ahead of the
     * first buffered object; the second object's start is then written after it.
     */
    @Override
    public void writeStartObject() throws IOException {
        if (_objectDepth == 0) { // top level object
            if (_objectWritten) {
                // If the buffer has already stopped buffering, the first object has left unwrapped
                // and array mode is never entered, so no brackets are added.
                if (_buffWriter.isBuffering()) { // second top level object, switch to array mode
                    _buffWriter.getDelegate().write('['); // write [
                    _buffWriter.drain(); // drain the buffer
                    _arrayMode = true;
                }
            }
        }
        _jsonWriter.writeStartObject();
        _objectDepth += 1;
    }

    @Override
    public void writeEndObject() throws IOException {
        _jsonWriter.writeEndObject();
        // Depth counts only objects, so an object nested in an array still raises it and is not
        // seen as top level.
        _objectDepth -= 1;
        if (_objectDepth == 0) {
            _objectWritten = true;
        }
    }

    @Override
    public void flush() throws IOException {
        _jsonWriter.flush();
    }

    /**
     * The JSON writer is flushed and the closing ']' written to the delegate before the JSON writer
     * is closed, so the ']' follows everything the JSON writer holds.
     */
    @Override
    public void close() throws IOException {
        if (_arrayMode) {
            _jsonWriter.flush();
            _buffWriter.getDelegate().write(']');
        }
        _jsonWriter.close();
    }

    public boolean isBuffering() {
        return _buffWriter.isBuffering();
    }
}
