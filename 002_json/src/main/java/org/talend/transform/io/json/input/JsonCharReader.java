/*
 * Adapts a javax.xml.transform Source into a character Reader for the JSON input side. The
 * constructor takes either a StreamSource or an ObjectSource and finds its byte or character
 * origin. Bytes are decoded with the given encoding, or the platform default when it is null, and
 * the result is wrapped in a BufferedReader that read and close delegate to. The system id, and
 * for a StreamSource the public id, are recorded along the way so the getters can report them.
 */
package org.talend.transform.io.json.input;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.ObjectSource;

/**
 * Json char reader
 */
public class JsonCharReader extends Reader {

    private final Reader _reader;

    private String _systemId;

    private String _publicId;

    /**
     * Constructor
     *
     * @param input
     *            input
     * @param encoding
     *            encoding
     */
    public JsonCharReader(Source input, String encoding) {
        // The source is resolved once, here, and any source that cannot be read fails with
        // IllegalArgumentException, so no half-built reader is left behind.
        _reader = getReader(input, encoding);
    }

    private Reader getReader(Source input, String encoding) {
        // Recorded for every source type, whereas the public id is only set on the StreamSource
        // path and stays null otherwise.
        _systemId = input.getSystemId();
        Reader reader = null;
        if (input instanceof StreamSource) {
            reader = getReader((StreamSource) input, encoding);
        } else if (input instanceof ObjectSource) {
            reader = getReader((ObjectSource) input, encoding);
        } else {
            throw new IllegalArgumentException(input.getClass().getName());
        }
        // always return a buffered reader
        return reader instanceof BufferedReader ? reader : new BufferedReader(reader);
    }

    /**
     * Precedence is reader, then input stream, then system id opened as a URL; the encoding is
     * ignored when a Reader is supplied.
     */
    private Reader getReader(StreamSource input, String encoding) {
        _publicId = input.getPublicId();
        if (input.getReader() != null) {
            return input.getReader();
        }
        if (input.getInputStream() != null) {
            return getReader(input.getInputStream(), encoding);
        }
        if (input.getSystemId() != null) {
            try {
                // A system id that is not a valid URL raises MalformedURLException, which is an
                // IOException, so it also ends up as IllegalArgumentException.
                return getReader(new URL(input.getSystemId()).openStream(), encoding);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException(input.getClass().getName());
    }

    private Reader getReader(ObjectSource input, String encoding) {
        Object content = input.getObject();
        if (content == null) {
            throw new IllegalArgumentException(input.getClass().getName());
        }
        // Accepted contents are a Reader, an InputStream, a ByteBuffer or a byte array; anything
        // else fails below with its class name as the message.
        if (content instanceof Reader) {
            return (Reader) content;
        }
        if (content instanceof InputStream) {
            return getReader((InputStream) content, encoding);
        }
        if (content instanceof ByteBuffer) {
            // Only the bytes between position and limit are read, from any kind of buffer; the
            // buffer's own position is left as it is.
            ByteBuffer buffer = ((ByteBuffer) content).duplicate();
            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);
            return getReader(new ByteArrayInputStream(payload), encoding);
        }
        if (content instanceof byte[]) {
            byte[] payload = (byte[]) content;
            return getReader(new ByteArrayInputStream(payload), encoding);
        }
        throw new IllegalArgumentException(content.getClass().getName());
    }

    private Reader getReader(InputStream is, String encoding) {
        try {
            // With a null encoding the platform default charset is used; an unknown charset name
            // is reported with that name as the message.
            return encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(encoding);
        }
    }

    /**
     * Get the systemId
     *
     * @return the systemId
     */
    public String getSystemId() {
        return _systemId;
    }

    /**
     * Get the publicId
     *
     * @return the publicId
     */
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return _reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        // Closing goes through the buffer to whatever reader or stream was resolved, including one
        // handed in by the caller.
        _reader.close();
    }

}
