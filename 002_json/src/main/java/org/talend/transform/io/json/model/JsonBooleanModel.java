/*
 * Schema node for a JSON boolean; visiting without a value passes DEFAULT_VALUE, false, which the
 * Object parameter boxes to a Boolean.
 */
package org.talend.transform.io.json.model;

public class JsonBooleanModel extends JsonPrimitiveModelBase<JsonBooleanModel> {

    public static final boolean DEFAULT_VALUE = false;

    @Override
    public void accept(JsonModelVisitor visitor, Object jsValue) {
        visitor.visit(this, jsValue);
    }

    @Override
    public void accept(JsonModelVisitor visitor) {
        visitor.visit(this, DEFAULT_VALUE);
    }

    @Override
    public JsonBooleanModel self() {
        return this;
    }
}
