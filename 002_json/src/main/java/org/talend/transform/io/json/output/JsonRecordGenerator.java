/*
 * Streams JSON roots through a Jackson JsonGenerator, holding each root back until the next one
 * arrives or close is called. A single root is written bare, while two or more are wrapped in one
 * array. prettyPrint must be set before start, start before add, and close last.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * <p>
 * Writes JSON root nodes; several roots are wrapped in an array.
 * </p>
 */
public class JsonRecordGenerator {

    private Writer _writer;

    private OutputStream _outputStream;

    protected JsonGenerator _jsonGenerator;

    protected ObjectMapper _jsonObjectMapper;

    protected boolean _isPrettyPrint;

    protected JsonNode _prvJsonRoot; // last root, written on next add or on close

    protected boolean _has2ndRoot; // became to true when 2nd root

    /**
     * Constructs a new instance of <code>JsonRecordGenerator</code>.
     * 
     * @param outputStream OutputStream
     */
    public JsonRecordGenerator(OutputStream outputStream) {
        this._outputStream = outputStream;
    }

    public JsonRecordGenerator(Writer writer) {
        this._writer = writer;
    }

    /**
     * Writes to the Writer when one was given, otherwise to the OutputStream, and resets the held
     * root and array flag.
     */
    public void start() throws IOException {
        JsonFactory jfactory = new JsonFactory();
        this._jsonGenerator = this._writer == null ? jfactory.createJsonGenerator(this._outputStream) : jfactory
                .createJsonGenerator(this._writer);
        this._jsonObjectMapper = new ObjectMapper();
        this._jsonGenerator.setCodec(this._jsonObjectMapper);
        if (_isPrettyPrint) {
            this._jsonGenerator.useDefaultPrettyPrinter();
        }

        this._prvJsonRoot = null;
        this._has2ndRoot = false;
    }

    /**
     * For example, add(A) only holds A; add(B) opens the array, writes A and holds B; close then
     * writes B and "]", giving [A,B].
     */
    public void add(JsonNode curJsonRoot) throws IOException {
        if (this._prvJsonRoot != null) {
            if (!this._has2ndRoot) {
                this._jsonGenerator.writeStartArray();
                this._has2ndRoot = true;
            }
            this._jsonGenerator.writeTree(this._prvJsonRoot);
            this._prvJsonRoot = curJsonRoot;
        }
        this._prvJsonRoot = curJsonRoot;
    }

    /**
     * Writes the held root, closes the wrapping array only if a second root came, then closes the
     * generator.
     */
    public void close() throws IOException {
        this._jsonGenerator.writeTree(this._prvJsonRoot);
        if (this._has2ndRoot) {
            this._jsonGenerator.writeEndArray();
        }
        this._jsonGenerator.close();
    }

    public ObjectNode jsonObject() {
        return this._jsonObjectMapper.createObjectNode();
    }

    public ArrayNode jsonArray() {
        return this._jsonObjectMapper.createArrayNode();
    }

    public void prettyPrint(boolean isPrettyPrint) {
        this._isPrettyPrint = isPrettyPrint;
    }
}
