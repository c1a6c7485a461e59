/*
 * Schema node for a JSON object whose named members each have their own model; visiting without a
 * value passes a shared empty JSONObject.
 */
package org.talend.transform.io.json.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.talend.transform.org.json.JSONObject;

public class JsonObjectModel extends JsonModelBase<JsonObjectModel> {

    public static final JSONObject DEFAULT_VALUE = new JSONObject();

    /**
     * Insertion order is kept; adding a name a second time replaces its model but keeps its first
     * position.
     */
    private final Map<String, JsonModel<? extends JsonModel<?>>> _members = new LinkedHashMap<>();

    /**
     * Returns the live map, just as keySet returns the live key view.
     */
    public Map<String, JsonModel<? extends JsonModel<?>>> getMembers() {
        return _members;
    }

    public JsonObjectModel addMember(String jsName, JsonModel<? extends JsonModel<?>> model) {
        _members.put(jsName, model);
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
    public JsonObjectModel self() {
        return this;
    }

    public boolean has(String key) {
        return _members.containsKey(key);
    }

    public Set<String> keySet() {
        return _members.keySet();
    }

    /**
     * Returns null for a name that was never added.
     */
    public JsonModel<?> get(String key) {
        return _members.get(key);
    }

}
