/*
 * Schema node that lists alternative models for one position; visiting without a value passes
 * null.
 */
package org.talend.transform.io.json.model;

import java.util.ArrayList;
import java.util.List;

public class JsonChoiceModel extends JsonModelBase<JsonChoiceModel> {

    private final List<JsonModel<?>> _alternatives = new ArrayList<>();

    @Override
    public void accept(JsonModelVisitor visitor, Object jsValue) {
        visitor.visit(this, jsValue);
    }

    @Override
    public void accept(JsonModelVisitor visitor) {
        visitor.visit(this, null);
    }

    /**
     * Returns the live list, so callers may add to it directly.
     */
    public List<JsonModel<?>> getAlternatives() {
        return _alternatives;
    }

    public JsonChoiceModel addAlternative(JsonModel<?> alternative) {
        _alternatives.add(alternative);
        return self();
    }

    /**
     * Unlike in JsonArrayModel, the name is not copied onto the alternatives.
     */
    @Override
    public JsonChoiceModel setSaxName(String saxName) {
        return super.setSaxName(saxName);
    }

    @Override
    public JsonChoiceModel self() {
        return this;
    }

    /**
     * True when at least one alternative has presence-expression text set; false for an empty
     * list.
     */
    public boolean hasIsPresentExprs() {
        return _alternatives.stream().anyMatch(a -> a.getIsPresentExprAsText() != null);
    }
}
