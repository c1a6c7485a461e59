/*
 * Value node that also carries a {start, end} location, which is set separately from its value.
 */
package org.talend.transform.io.json.location.node;

import org.talend.transform.io.json.parse.node.JsonValueNode;

public class JsonLocatorValueNodeImpl extends JsonValueNode implements JsonLocatorNode{

    protected int[][] location;

    @Override
    public int[][] location() {
        return location;
    }

    public JsonLocatorValueNodeImpl location(int[]start, int[]end) {
        this.location = new int[][]{start, end};
        return this;
    }

    /**
     * Shadows the parent factory so callers get this subclass, ready for a chained location call;
     * null is stored as JSONObject.NULL.
     */
    public static JsonLocatorValueNodeImpl instance(Object val) {
        JsonLocatorValueNodeImpl jsonValueNode = new JsonLocatorValueNodeImpl();
        jsonValueNode.setValue(val);
        return jsonValueNode;
    }
}
