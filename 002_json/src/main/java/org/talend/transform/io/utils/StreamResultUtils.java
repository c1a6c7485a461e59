package org.talend.transform.io.utils;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.ObjectResult;

/**
 * The Writer or OutputStream that a StreamResult or an ObjectResult holds.
 */
public final class StreamResultUtils {

    private StreamResultUtils() {
    }

    /**
     * The result's Writer, or null when it holds none.
     */
    public static Writer getWriter(Result result) {
        // A StreamResult is read through its own getter, and an ObjectResult's object counts only
        // if it is a Writer. Any other result gives null.
        Object out = result instanceof StreamResult ? ((StreamResult) result).getWriter() : getObject(result);
        return out instanceof Writer ? (Writer) out : null;
    }

    /**
     * The result's OutputStream, or null when it holds none.
     */
    public static OutputStream getOutputStream(Result result) {
        // A StreamResult that holds only a Writer gives null here, and the reverse holds for
        // getWriter.
        Object out = result instanceof StreamResult ? ((StreamResult) result).getOutputStream() : getObject(result);
        return out instanceof OutputStream ? (OutputStream) out : null;
    }

    private static Object getObject(Result result) {
        return result instanceof ObjectResult ? ((ObjectResult) result).getObject() : null;
    }
}
