/*
 * Decides whether a JSON value matches a model by evaluating the model's is-present expression
 * through the injected interpreter. Every visit method, whatever the model kind, runs the same
 * evaluation and stores its outcome in one field. Callers read that field with getResult after a
 * visit and clear it with reset. Operand values given to the interpreter come from the visited
 * value, converted to strings per primitive model.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonAnyModel;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonBooleanModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonMapModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonNumberModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.io.json.model.JsonStringModel;
import org.talend.transform.org.json.JSONObject;

public class JsonExprMatcher implements JsonMatcher {

    private Result _result;

    private final JsonExprInterpreter _interpreter;

    public JsonExprMatcher(JsonExprInterpreter interpreter) {
        _interpreter = interpreter;
    }

    @Override
    public void visit(JsonObjectModel model, Object jsValue) {
        evalIsPresent(model, jsValue);
    }

    @Override
    public void visit(JsonStringModel model, Object jsValue) {
        evalIsPresent(model, jsValue);
    }

    @Override
    public void visit(JsonNumberModel model, Object jsValue) {
        evalIsPresent(model, jsValue);
    }

    @Override
    public void visit(JsonBooleanModel model, Object jsValue) {
        evalIsPresent(model, jsValue);
    }

    @Override
    public void visit(JsonArrayModel model, Object jsValue) {
        evalIsPresent(model, jsValue);
    }

    @Override
    public void visit(JsonMapModel model, Object jsValue) {
        evalIsPresent(model, jsValue);
    }

    @Override
    public void visit(JsonChoiceModel model, Object jsValue) {
        evalIsPresent(model, jsValue);
    }

    @Override
    public void visit(JsonAnyModel model, Object jsValue) {
        evalIsPresent(model, jsValue);
    }

    /**
     * The result is EXACT_MATCH only when an is-present expression exists and evaluates true; this
     * class never produces WEAK_MATCH.
     */
    private void evalIsPresent(JsonModel<?> model, Object jsValue) {
        if (model.getIsPresentExprAsText() != null) {
            // Operands are stored first so the expression can read them, then cleaned right after
            // so the next visit starts without stale values.
            storeTransientOperandValues(model, jsValue);
            _result = _interpreter.evalIsPresent(model) ? Result.EXACT_MATCH : Result.NO_MATCH;
            _interpreter.cleanTransientOperandValues();
        } else {
            // A model without an is-present expression never matches, for every model kind.
            _result = Result.NO_MATCH;
        }
    }

    /**
     * Only object and primitive models supply operands; array, map, choice and any models store
     * nothing. For an object model, each primitive member gets the converted value found under its
     * name in the JSON object, e.g. member "id" with value {"id":5} stores the value under "id".
     * Non-primitive members are skipped.
     */
    private void storeTransientOperandValues(JsonModel<?> model, Object jsValue) {
        if (model instanceof JsonObjectModel) {
            ((JsonObjectModel) model).getMembers()
                    .forEach((k, v) -> {
                        // If the visited value isn't a JSONObject, no member operand is stored,
                        // yet the expression is still evaluated.
                        if (v instanceof JsonPrimitiveModel && jsValue instanceof JSONObject) {
                            storeTransientOperandValue((JsonPrimitiveModel<?>) v, ((JSONObject) jsValue).opt(k));
                        }
                    });
        } else if (model instanceof JsonPrimitiveModel) {
            storeTransientOperandValue((JsonPrimitiveModel<?>) model, jsValue);
        }
    }

    /**
     * The JSON value is turned into the string form the interpreter takes, according to the
     * member's primitive model.
     */
    private void storeTransientOperandValue(JsonPrimitiveModel<?> model, Object jsValue) {
        String saxValue = JsonConverter.convert(model, jsValue);
        _interpreter.storeTransientOperandValue(model, saxValue);
    }

    @Override
    public Result getResult() {
        return _result;
    }

    /**
     * After reset, getResult returns null until the next visit.
     */
    @Override
    public void reset() {
        _result = null;
    }

}
