/*
 * Schema node for a JSON number; visiting without a value passes 0, which the Object parameter
 * autoboxes to an Integer.
 */
package org.talend.transform.io.json.model;

public class JsonNumberModel extends JsonPrimitiveModelBase<JsonNumberModel> {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public void accept(JsonModelVisitor visitor, Object jsValue) {
        visitor.visit(this, jsValue);
    }

    @Override
    public void accept(JsonModelVisitor visitor) {
        visitor.visit(this, DEFAULT_VALUE);
    }

    @Override
    public JsonNumberModel self() {
        return this;
    }
}
