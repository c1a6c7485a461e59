/*
 * Tokenizer whose values come back wrapped as JSONLoc instances, each stamped with its start and
 * end source positions.
 */
package org.talend.transform.io.json.input.loc;

import java.io.Reader;

import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;
import org.talend.transform.org.json.JSONTokenerException;

public class JSONTokenerLoc extends JSONTokener {

    public JSONTokenerLoc(Reader reader) {
        super(reader);
    }

    public JSONObject newJSONObject() {
        return new JSONObjectLoc(this);
    }

    public JSONArray newJSONArray() {
        return new JSONArrayLoc(this);
    }

    /**
     * nextClean and back together take the start position at the value's first non-blank character
     * while leaving that character for the parent parser to read. The end is the position after
     * parsing, with one added to the column. Plain results are wrapped in JSONPrimitiveLoc, and a
     * null result gets no span.
     */
    @Override
    public Object nextValue() throws JSONTokenerException {
        super.nextClean();
        long startLine = getLine();
        long startColumn = getColumn();
        super.back();
        Object o = super.nextValue();
        JSONLoc l = null;
        if (o == null) {
            return null;
        }
        if (o instanceof JSONLoc) {
            l = (JSONLoc) o;
        } else {
            l = new JSONPrimitiveLoc(o);
        }
        l.setLoc(new long[][] { { startLine, startColumn }, { getLine(), getColumn() + 1 } });
        return l;
    }

}
