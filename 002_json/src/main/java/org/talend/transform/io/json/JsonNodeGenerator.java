/*
 * Reads a JAXP Source into a Jackson JsonNode tree, allowing comments in the input. A stream
 * source is read from an input stream, a system id opened as a URL, or a reader, checked in that
 * order. An object source may hold a String, a ByteBuffer or a byte array. With preprocessing on,
 * the text is read in full and passed through JsonTool.convertBsonToJson before parsing; otherwise
 * Jackson parses the input directly. Every failure surfaces as a SAXException.
 */
package org.talend.transform.io.json;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.talend.transform.io.ObjectSource;
import org.xml.sax.SAXException;

public class JsonNodeGenerator {

    /**
     * Selects the BSON conversion path in parse. It is off by default and changed through
     * setPreprocessing.
     */
    private boolean _isPreprocessing = false;
    

    /**
     * Any exception inside the try is wrapped again in a SAXException with the invalid-source
     * message, with the original as its cause. This includes the unsupported-source SAXException
     * thrown here.
     */
    protected JsonNode parse(Source source) throws SAXException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        try {
            if (source instanceof StreamSource) {
                return _isPreprocessing ? parseBson(mapper, (StreamSource) source) : parseJson(mapper, (StreamSource) source);
            } else if (source instanceof ObjectSource) {
                return _isPreprocessing ? parseBson(mapper, (ObjectSource) source) : parseJson(mapper, (ObjectSource) source);
            } else {
                throw new SAXException(Messages.getMessage("Json.SaxReader.UsupportedSource", source));
            }
        } catch (Exception e) {
            throw new SAXException(Messages.getMessage("Json.SaxReader.UnvalidSource", source), e);
        }
    }


    private JsonNode parseBson(ObjectMapper mapper, StreamSource input) throws Exception {
        Reader reader = null;
        // An input stream wins over a system id, which wins over a reader. Streams are decoded
        // with the platform default charset.
        if (input.getInputStream() != null) {
            reader = new InputStreamReader(input.getInputStream());
        } else if (input.getSystemId() != null) {
            reader = new InputStreamReader(new URL(input.getSystemId()).openStream());
        } else if (input.getReader() != null) {
            reader = input.getReader();
        } else {
            throw new SAXException(Messages.getMessage("Json.SaxReader.UsupportedSource", input));
        }
        String line;
        StringBuilder bson = new StringBuilder();
        // readLine drops line breaks, so lines are joined with nothing between them before
        // conversion. The reader, and the stream under it, is closed once read.
        try (BufferedReader b = new BufferedReader(reader)) {
            while ((line = b.readLine()) != null) {
                bson.append(line);
            }
        }
        String json = JsonTool.convertBsonToJson(bson.toString());
        return mapper.readTree(json);
    }
    
    private JsonNode parseBson(ObjectMapper mapper, ObjectSource input) throws Exception {
        Object content = input.getObject();
        String bson = null;
        if (content instanceof String) {
            bson = (String) content;
        } else if (content instanceof ByteBuffer) {
            // Only the bytes between position and limit, decoded with the platform charset.
            bson = Charset.defaultCharset().decode(((ByteBuffer) content).duplicate()).toString();
        } else if (content instanceof byte[]) {
            // Decoded with the platform default charset, as the ByteBuffer branch is.
            bson = new String((byte[]) content);
        } else {
            throw new SAXException(Messages.getMessage("Json.SaxReader.UsupportedSource", content));
        }
        String json = JsonTool.convertBsonToJson(bson);
        return mapper.readTree(json);
    }

    private JsonNode parseJson(ObjectMapper mapper, StreamSource input) throws Exception {
        if (input.getInputStream() != null) {
            // Jackson reads the stream directly instead of first collecting it into one string as
            // the BSON path does.
            return mapper.readTree(new InputStreamReader(input.getInputStream()));
        } else if (input.getSystemId() != null) {
            return mapper.readTree(new InputStreamReader(new URL(input.getSystemId()).openStream()));
        } else if (input.getReader() != null) {
            return mapper.readTree(input.getReader());
        } else {
            throw new SAXException(Messages.getMessage("Json.SaxReader.UsupportedSource", input));
        }
    }

    private JsonNode parseJson(ObjectMapper mapper, ObjectSource input) throws Exception {
        Object content = input.getObject();
        if (content instanceof String) {
            return mapper.readTree((String) content);
        } else if (content instanceof ByteBuffer) {
            // Decoding a duplicate leaves the caller's buffer position unchanged; the bytes use
            // the platform default charset.
            return mapper.readTree(Charset.defaultCharset().decode(((ByteBuffer) content).duplicate()).toString());
        } else if (content instanceof byte[]) {
            return mapper.readTree(new String((byte[]) content));
        } else {
            throw new SAXException(Messages.getMessage("Json.SaxReader.UsupportedSource", content));
        }
    }

    public boolean isPreprocessing() {
        return _isPreprocessing;
    }

    /**
     * Read on each parse call, so it applies from the next parse onward.
     */
    public void setPreprocessing(boolean isPreprocessing) {
        this._isPreprocessing = isPreprocessing;
    }

}
