/*
 * Schema node that accepts any JSON value; when no value is supplied it hands the visitor null,
 * because it has no default.
 */
package org.talend.transform.io.json.model;

public class JsonAnyModel extends JsonPrimitiveModelBase<JsonAnyModel> {

    @Override
    public void accept(JsonModelVisitor visitor, Object jsValue) {
        visitor.visit(this, jsValue);
    }

    @Override
    public void accept(JsonModelVisitor visitor) {
        visitor.visit(this, null);
    }

    @Override
    public JsonAnyModel self() {
        return this;
    }
}
