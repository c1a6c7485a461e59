/*
 * Schema node for a JSON array whose elements all follow one item model; visiting without a value
 * passes a shared empty JSONArray.
 */
package org.talend.transform.io.json.model;

import org.talend.transform.org.json.JSONArray;

public class JsonArrayModel extends JsonModelBase<JsonArrayModel> {

    /**
     * One instance is shared by every no-value visit.
     */
    public static final JSONArray DEFAULT_VALUE = new JSONArray();

    private final JsonModel<?> _item;

    public JsonArrayModel(JsonModel<?> item) {
        _item = item;
    }

    /**
     * Also sets the same name on the item model, as setAvroloc does for the location, so array and
     * item stay in step.
     */
    @Override
    public JsonArrayModel setSaxName(String saxName) {
        _item.setSaxName(saxName);
        return super.setSaxName(saxName);
    }

    @Override
    public JsonArrayModel setAvroloc(String avroloc) {
        _item.setAvroloc(avroloc);
        return super.setAvroloc(avroloc);
    }

    @Override
    public void accept(JsonModelVisitor visitor, Object jsValue) {
        visitor.visit(this, jsValue);
    }

    @Override
    public void accept(JsonModelVisitor visitor) {
        visitor.visit(this, DEFAULT_VALUE);
    }

    public JsonModel<?> getItem() {
        return _item;
    }

    @Override
    public JsonArrayModel self() {
        return this;
    }

}
