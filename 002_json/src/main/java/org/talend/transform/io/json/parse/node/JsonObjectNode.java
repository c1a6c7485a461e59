/*
 * Object node that stores plain values in the parent JSONObject and keeps a matching name-to-node
 * map in insertion order.
 */
package org.talend.transform.io.json.parse.node;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.io.json.org.json.JSONException;
import org.talend.transform.io.json.org.json.JSONObject;
import org.talend.transform.io.json.org.json.JSONTokener;

public class JsonObjectNode extends JSONObject implements JsonNode {

    private Map<String, JsonNode> _fields;

    public JsonObjectNode(JSONTokener x) throws JSONException {
        super(x);
    }

    public JsonObjectNode() {
        super();
    }

    @Override
    public boolean isObject() {
        return true;
    }

    @Override
    public JSONObject put(String key, Object val) throws JSONException {
        // A JsonValueNode is stored unwrapped in the parent but kept as itself in the field map;
        // other plain values get a new wrapper there.
        JsonNode field = val instanceof JsonNode? (JsonNode)val : JsonValueNode.instance(val);
        Object value = val instanceof JsonValueNode? ((JsonValueNode)val).getValue() : val;
        super.put(key, value);
        getFields().put(key,field);
        return this;
    }

    public Map<String, JsonNode> getFields(){
        // Created lazily because field initializers run only after the JSONObject constructor, so
        // a put reached during parsing would otherwise meet a null map.
        if(_fields == null){
            _fields = new LinkedHashMap<>();
        }
        return _fields;
    }

    @Override
    public boolean isNull() {
        return false;
    }
}
