/*
 * Streams root JSON nodes through a Jackson generator onto a writer or an output stream. start
 * must be called first: it creates the generator, using the writer when one was given, and the
 * mapper that jsonObject and jsonArray use. add holds back each root until the next one arrives,
 * so a single root is written bare and two or more are wrapped in one JSON array. close writes the
 * held root, ends that array if one was opened and closes the generator.
 */
package org.talend.transform.io.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class JsonRecordGenerator {

    private Writer _writer;

    private OutputStream _outputStream;
    
    protected JsonGenerator _jsonGenerator;

    protected ObjectMapper _jsonObjectMapper;

    protected boolean _isPrettyPrint;
    
    /**
     * Root received by add but not yet written; close writes it.
     */
    protected JsonNode _prvJsonRoot;
    
    protected boolean _has2ndRoot;

    public JsonRecordGenerator(OutputStream outputStream) {
        _outputStream = outputStream;
    }

    public JsonRecordGenerator(Writer writer) {
        _writer = writer;
    }

    public void start() throws IOException {
        JsonFactory jfactory = new JsonFactory();
        _jsonGenerator = (_writer == null) ? jfactory.createJsonGenerator(_outputStream) : jfactory.createJsonGenerator(_writer);
        _jsonObjectMapper = new ObjectMapper();
        _jsonGenerator.setCodec(_jsonObjectMapper);
        if (_isPrettyPrint) {
            _jsonGenerator.useDefaultPrettyPrinter();
        }
        _prvJsonRoot = null;
        _has2ndRoot = false;
    }
    
    /**
     * Roots A, B, C: A is held; when B arrives the array opens and A is written; when C arrives B
     * is written; close writes C and ends the array, giving [A,B,C].
     */
    public void add(JsonNode curJsonRoot) throws IOException {
        if (_prvJsonRoot != null) {
            if (!_has2ndRoot) {
                _jsonGenerator.writeStartArray(); // creates an array of root nodes
                _has2ndRoot = true;
            }
            // write the previous root node. This workaround creates a valid JSON with even one entity  
            _jsonGenerator.writeTree(_prvJsonRoot);
            _prvJsonRoot = curJsonRoot;
        }
        _prvJsonRoot = curJsonRoot;
    }

    public void close() throws IOException {
        _jsonGenerator.writeTree(_prvJsonRoot);
        if (_has2ndRoot) {
            _jsonGenerator.writeEndArray();
        }
        _jsonGenerator.close();
    }

    public ObjectNode jsonObject() {
        return _jsonObjectMapper.createObjectNode();
    }
    
    public ArrayNode jsonArray() {
        return _jsonObjectMapper.createArrayNode();
    }

    /**
     * Only start reads this flag, so it must be set before start.
     */
    public void prettyPrint(boolean isPrettyPrint) {
        _isPrettyPrint = isPrettyPrint;
    }

}
