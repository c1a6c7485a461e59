/*
 * Wraps one plain JSON value for the node tree and stores null as JSONObject.NULL, so isNull holds
 * for both a Java null and JSON null.
 */
package org.talend.transform.io.json.parse.node;

import org.talend.transform.io.json.org.json.JSONObject;

public class JsonValueNode implements JsonNode {

    public static JsonValueNode NULL = instance(JSONObject.NULL);

    private Object value;

    public static JsonValueNode instance(Object val) {
        JsonValueNode jsonValueNode = new JsonValueNode();
        jsonValueNode.setValue(val);
        return jsonValueNode;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        if (value == null) {
            this.value = JSONObject.NULL;
        } else {
            this.value = value;
        }
    }

    @Override
    public boolean isNull(){
        return  JSONObject.NULL.equals(value);
    }

    @Override
    public String toString(){
        // Returns null only for a node created with new and never given a value.
        return value  == null? null : value.toString();
    }

    @Override
    public boolean isValue(){
        return true;
    }
}
