/*
 * Iterates over JSON object records from a reader or string, whether they sit in one top-level
 * array or follow one another directly. Callers initialize first, then alternate hasNext and next.
 * hasNext consumes a separator and pushes back an opening brace, so next can parse exactly one
 * object node, which it keeps as the current record.
 */
package org.talend.transform.io.json.parse;

import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.json.Messages;
import org.talend.transform.io.json.org.json.JSONArray;
import org.talend.transform.io.json.org.json.JSONObject;
import org.talend.transform.io.json.parse.node.JsonObjectNode;
import org.talend.transform.io.json.parse.token.JsonTokener;
import org.talend.transform.io.json.parse.token.NodeJsonTokener;

public class JsonRecordIterator {
    private static final Logger _log = LoggerFactory.getLogger(JsonRecordIterator.class);
    protected JsonTokener<? extends JSONObject, ? extends JSONArray> _tokener;
    protected JsonObjectNode _currentRecord;
    protected boolean _isJsonArray = false;

    /**
     * Peeks the first non-blank character; an opening bracket stays consumed so element reading
     * starts inside the array, and anything else is pushed back.
     */
    protected void isJsonArray() {
        _isJsonArray = '[' == _tokener.nextClean();
        if (!_isJsonArray) {
            _tokener.back();
        }
    }

    public JsonRecordIterator initialize(final Reader reader) {
        _tokener = new NodeJsonTokener(reader);
        isJsonArray();
        return this;
    }

    public JsonRecordIterator initialize(String content) {
        _tokener = new NodeJsonTokener(content);
        isJsonArray();
        return this;
    }

    public JsonObjectNode next() {
        if (_log.isDebugEnabled()) {
            _log.debug("[JSON-I] root");
        }
        _currentRecord= new JsonObjectNode(_tokener);
        return _currentRecord;
    }

    public boolean hasNext() {
        char start = (char) _tokener.nextClean();
        if (!_isJsonArray) {
            if (start == '{') {
                _tokener.back();
                return true;
            }
            // Outside array mode, any other character, including the end of input, ends iteration.
            return false;
        }
        // Check array elements
        // , expected but two more cases
        if(start == '{') {
            _tokener.back();
            return true;
        }
        if(start == ','){
            // The comma stays consumed so the next object parse starts at the following element.
            return true;
        }
        if(start == ']'){
            return false;
        }
        throw _tokener.syntaxError(Messages.getMessage("Json.SaxReader.Token.Root.Start", start));
    }

    public JSONObject getCurrentRecord(){
        return _currentRecord;
    }
}
