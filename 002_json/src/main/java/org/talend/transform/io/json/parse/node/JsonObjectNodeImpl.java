package org.talend.transform.io.json.parse.node;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.io.json.org.json.JSONException;
import org.talend.transform.io.json.org.json.JSONObject;
import org.talend.transform.io.json.org.json.JSONTokener;

/**
 * Keeps a parsed JSON object as a node: each value given to put is wrapped as a JsonNode and
 * recorded both in the inherited map and in an insertion-ordered field map.
 */
public class JsonObjectNodeImpl extends JSONObject implements JsonObjectNode {

    private Map<String, JsonNode> _fields;

    public JsonObjectNodeImpl(JSONTokener x) throws JSONException {
        super(x);
    }

    public JsonObjectNodeImpl() {
        super();
    }

    @Override
    public JSONObject put(String key, Object val) throws JSONException {
        JsonNode field = (val instanceof JsonNode) ? (JsonNode) val : JsonValueNodeImpl.instance(val);
        super.put(key, field);
        getFields().put(key, field);
        return this;
    }

    @Override
    public Map<String, JsonNode> getFields() {
        // Created on demand rather than by a field initializer, which would run after the
        // superclass constructor and drop any entries put during it.
        if (_fields == null)// lazy init
            _fields = new LinkedHashMap<>();
        return _fields;
    }

    @Override
    public boolean isNull() {
        return false;
    }
}
