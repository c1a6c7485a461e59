package org.talend.transform.io.json.org.json;

import java.io.StringWriter;

/**
 * A JSONStringer is a JSONWriter with internal buffer instead of an external Appendable.
 */
public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the JSONStringer instance. It will return null if there was a
     * problem in the construction of the JSON text (such as the calls to array were not properly balanced with calls to endArray).
     * 
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Mode 'd' is the only state that yields text. Any other mode returns null instead of
        // partial output.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
