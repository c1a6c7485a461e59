/*
 * Schema node for a JSON object used as a map, where every entry value follows one value model;
 * visiting without a value passes a shared empty JSONObject.
 */
package org.talend.transform.io.json.model;

import org.talend.transform.org.json.JSONObject;

public class JsonMapModel extends JsonModelBase<JsonMapModel> {

    public static final String ENTRY_SAX_NAME = "entry";
    public static final String KEY_SAX_NAME = "key";
    public static final String VALUE_SAX_NAME = "value";

    public static final JSONObject DEFAULT_VALUE = new JSONObject();

    private final JsonModel<?> _value;

    /**
     * Names the value model with VALUE_SAX_NAME up front. Since setSaxName is not overridden here,
     * renaming the map later leaves that name unchanged.
     */
    public JsonMapModel(JsonModel<?> value) {
        _value = value;
        _value.setSaxName(VALUE_SAX_NAME);
    }

    @Override
    public JsonMapModel setAvroloc(String avroloc) {
        _value.setAvroloc(avroloc);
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

    public JsonModel<?> getValue() {
        return _value;
    }

    @Override
    public JsonMapModel self() {
        return this;
    }

}
