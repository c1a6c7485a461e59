/*
 * Schema node for a JSON string; visiting without a value passes the empty string.
 */
package org.talend.transform.io.json.model;

public class JsonStringModel extends JsonPrimitiveModelBase<JsonStringModel> {

    public static final String DEFAULT_VALUE = ""; //$NON-NLS-1$

    /**
     * Off by default; its setter returns this model, so it chains with the inherited setters.
     */
    private boolean _readNestedOtherRep;

    public boolean isReadNestedOtherRep() {
        return _readNestedOtherRep;
    }

    public JsonStringModel setReadNestedOtherRep(boolean readNestedOtherRep) {
        _readNestedOtherRep = readNestedOtherRep;
        return self();
    }

    @Override
    public void accept(JsonModelVisitor visitor, Object jsValue) {
        visitor.visit(this, jsValue);
    }

    @Override
    public void accept(JsonModelVisitor visitor) {
        visitor.visit(this, DEFAULT_VALUE);
    }

    @Override
    public JsonStringModel self() {
        return this;
    }

}
