/*
 * Walks a parsed JSON value alongside a JSON model tree, as a model visitor. It turns the value
 * into start, value, end and null events on a JsonProducer, named by each model's SAX name. Each
 * visit checks the value's kind against its model and recurses into child models with this same
 * emitter. Type mismatches, unknown or missing members and unmatched choices go to the error
 * handler. The interpreter evaluates a model's util expression before that node's events and
 * receives each primitive's converted text. The protected start and end methods are separate
 * hooks, so a subclass can act around each event.
 */
package org.talend.transform.io.json.input;

import java.util.function.Consumer;

import org.talend.transform.io.json.model.JsonAnyModel;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonBooleanModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonMapModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonModelVisitor;
import org.talend.transform.io.json.model.JsonNumberModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.io.json.model.JsonStringModel;
import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;

public class JsonEmitter implements JsonModelVisitor {
    /**
     * When isMatching is on, unknown object members and absent mandatory members are reported;
     * when it is off, both are skipped without any report.
     */
    private final JsonReaderConfig _config;

    private final JsonProducer _producer;

    private final JsonExprInterpreter _interpreter;

    private final JsonMatcherFactory _matcherFactory;

    private final JsonErrorHandler _errorHandler;

    /**
     * Changes two array cases: an empty array passes this flag to the producer's start event, and
     * a null at index 0 of an array is produced as a flagged null.
     */
    private boolean _usedWithDsqlRuntime;

    public JsonEmitter(JsonReaderConfig config, JsonProducer producer, JsonExprInterpreter interpreter,
            JsonMatcherFactory matcherFactory, JsonErrorHandler errorHandler) {
        _config = config;
        _producer = producer;
        _interpreter = interpreter;
        _matcherFactory = matcherFactory;
        _errorHandler = errorHandler;
    }

    public void setUsedWithDsqlRuntime(boolean used) {
        _usedWithDsqlRuntime = used;
    }

    public boolean isUsedWithDsqlRuntime() {
        return _usedWithDsqlRuntime;
    }

    @Override
    public void visit(JsonObjectModel model, Object jsValue) {
        emit(model, jsValue, v -> checkAndEmitObject(model, v));
    }

    @Override
    public void visit(JsonArrayModel model, Object jsValue) {
        emit(model, jsValue, v -> checkAndEmitArray(model, v));
    }

    @Override
    public void visit(JsonMapModel model, Object jsValue) {
        emit(model, jsValue, v -> checkAndEmitMap(model, v));
    }

    @Override
    public void visit(JsonChoiceModel model, Object jsValue) {
        emit(model, jsValue, v -> checkAndEmitChoice(model, v));
    }

    @Override
    public void visit(JsonAnyModel model, Object jsValue) {
        emitPrimitive(model, jsValue);
    }

    @Override
    public void visit(JsonStringModel model, Object jsValue) {
        emitPrimitive(model, jsValue);
    }

    @Override
    public void visit(JsonNumberModel model, Object jsValue) {
        emitPrimitive(model, jsValue);
    }

    @Override
    public void visit(JsonBooleanModel model, Object jsValue) {
        emitPrimitive(model, jsValue);
    }

    /**
     * Null values, as judged by JsonConverter.isNull, become a null event for the model whatever
     * its kind, so the type checks in the consumer only see non-null values.
     */
    private void emit(JsonModel<?> model, Object jsValue, Consumer<Object> c) {
        if (JsonConverter.isNull(jsValue)) {
            emitNull(model, jsValue);
        } else {
            c.accept(jsValue);
        }
    }

    /**
     * An object model must be matched by a JSONObject; any other non-null value, such as a string
     * or array, is reported and produces no events.
     */
    private void checkAndEmitObject(JsonObjectModel model, Object jsValue) {
        if (jsValue instanceof JSONObject) {
            emitObject(model, (JSONObject) jsValue);
        } else {
            _errorHandler.valueDoesNotMatchObject(model, jsValue);
        }
    }

    /**
     * Members are emitted in the model's member order, not the input's key order. Input keys
     * absent from the model are reported only in matching mode, after all known members, and the
     * end event comes last.
     */
    protected void emitObject(JsonObjectModel model, JSONObject jsObject) {
        emitStartObject(model, jsObject);
        model.getMembers().forEach((k, v) -> emitObjectMember(model, jsObject, k, v));
        if (_config.isMatching()) {
            jsObject.keySet().stream()
                    .filter((k) -> !model.has(k))
                    .forEach((k) -> _errorHandler.unknownMemberFound(model, jsObject, k));
        }
        emitEndObject(model, jsObject);
    }

    protected void emitStartObject(JsonObjectModel model, JSONObject jsObject) {
        if (model.getUtilExprAsText() != null) {
            _interpreter.evalUtilExpression(model);
        }
        emitStart(model.getSaxName());
    }

    protected void emitEndObject(JsonObjectModel model, JSONObject jsObject) {
        emitEnd(model.getSaxName());
    }

    /**
     * A member missing from the input produces no events and is reported only if it is mandatory
     * and matching is on. A present member whose value is JSON null still goes through its model
     * and becomes a null event.
     */
    protected void emitObjectMember(JsonObjectModel model, JSONObject jsObject, String member, JsonModel<?> memberModel) {
        if (jsObject.has(member)) {
            memberModel.accept(this, jsObject.get(member));
        } else if (memberModel.isMandatory() && _config.isMatching()) {
            _errorHandler.mandatoryMemberNotFound(model, jsObject, member);
        }
    }

    /**
     * A non-array value for an array model is handled as one bare item: the item model visits it
     * directly, with no array start or end, just as items of a non-empty array are emitted.
     */
    private void checkAndEmitArray(JsonArrayModel model, Object jsValue) {
        JsonModel<?> itemModel = model.getItem();
        if (jsValue instanceof JSONArray) {
            emitArray(model, (JSONArray) jsValue);
        } else {
            itemModel.accept(this, jsValue);
        }
    }

    /**
     * A non-empty array gets no start or end event of its own; only its items are emitted, and the
     * util expression is evaluated again before every item. For example, [1,2] with a number item
     * model yields two number events and nothing for the array. Only an empty array produces a
     * start and end pair for the array model.
     */
    protected void emitArray(JsonArrayModel model, JSONArray jsArray) {

        if (jsArray.isEmpty() == false) {
            JsonModel<?> itemModel = model.getItem();
            // An array item model means the input is an array of arrays; each inner array then
            // needs its own start and end so that its items stay grouped.
            boolean dimension = itemModel instanceof JsonArrayModel;
            for (int i = 0; i < jsArray.length(); i++) {
                if (model.getUtilExprAsText() != null) {
                    _interpreter.evalUtilExpression(model);
                }
                emitArrayItem(jsArray, i, itemModel, dimension);
            }
            return;
        }

        // The boolean passed is the DSQL flag. Since this branch is reached only for empty arrays,
        // under DSQL the producer is told the array is empty.
        emitStartArray(model, jsArray, isUsedWithDsqlRuntime());
        emitEndArray(model, jsArray);
    }

    protected void emitStartArray(JsonArrayModel model, Object jsArray) {
        emitStart(model.getSaxName());
    }

    protected void emitStartArray(JsonArrayModel model, Object jsArray, boolean emptyArray) {
        emitStart(model.getSaxName(), emptyArray);
    }

    protected void emitEndArray(JsonArrayModel model, Object jsArray) {
        emitEnd(model.getSaxName());
    }

    /**
     * Picks one of three paths per item: an inner array wrapped in its own start and end, a
     * flagged null when DSQL meets a null at index 0, or the ordinary item path. A null at any
     * later index takes the ordinary path and becomes a plain null event.
     */
    protected void emitArrayItem(JSONArray jsArray, int index, JsonModel<?> itemModel, boolean dimension) {
        Object jsItem = jsArray.get(index);
        if (dimension) {
            emitDimensionItem((JsonArrayModel) itemModel, jsItem);
        } else if (isUsedWithDsqlRuntime() && index == 0 && JsonConverter.isNull(jsItem)) {
            // a null first item is flagged as such for the DSQL runtime
            emitNullFirstArrayItem(itemModel, jsItem);
        } else {
            emitItem(itemModel, jsItem);
        }
    }

    protected void emitItem(JsonModel<?> model, Object jsValue) {
        emit(model, jsValue, (v) -> model.accept(this, jsValue));
    }

    /**
     * The inner array model is visited between an explicit start and end because emitArray emits
     * none for a non-empty array. A null inner item becomes a plain null event without that
     * wrapper.
     */
    protected void emitDimensionItem(JsonArrayModel model, Object jsValue) {
        emit(model, jsValue, (v) -> {
            emitStartArray(model, jsValue);
            model.accept(this, jsValue);
            emitEndArray(model, jsValue);
        });
    }

    private void checkAndEmitMap(JsonMapModel model, Object jsValue) {
        if (jsValue instanceof JSONObject) {
            emitMap(model, (JSONObject) jsValue);
        } else {
            _errorHandler.valueDoesNotMatchObject(model, jsValue);
        }
    }

    /**
     * Keys are visited in the JSONObject's key set order, and every entry uses the map model's
     * single value model. No matching check is made here, because a map accepts any key.
     */
    protected void emitMap(JsonMapModel model, JSONObject jsObject) {
        emitStartMap(model, jsObject);
        for (String key : jsObject.keySet()) {
            emitMapEntry(model, jsObject, key, model.getValue());
        }
        emitEndMap(model, jsObject);
    }

    protected void emitStartMap(JsonMapModel model, JSONObject jsObject) {
        if (model.getUtilExprAsText() != null) {
            _interpreter.evalUtilExpression(model);
        }
        emitStart(model.getSaxName());
    }

    protected void emitEndMap(JsonMapModel model, JSONObject jsObject) {
        emitEnd(model.getSaxName());
    }

    /**
     * For {"x":1} the events are: entry start, key start, value "x", key end, the value model's
     * events for 1, then entry end.
     */
    protected void emitMapEntry(JsonMapModel model, JSONObject jsObject, String key, JsonModel<?> valueModel) {
        emitStartMapEntry(model, jsObject, key);
        emitMapKey(model, jsObject, key);
        valueModel.accept(this, jsObject.get(key));
        emitEndMapEntry(model, jsObject, key);
    }

    /**
     * The util expression is evaluated once per entry, in addition to once at the map's start.
     */
    protected void emitStartMapEntry(JsonMapModel model, JSONObject jsObject, String key) {
        if (model.getUtilExprAsText() != null) {
            _interpreter.evalUtilExpression(model);
        }
        emitStart("entry");
    }

    protected void emitEndMapEntry(JsonMapModel model, JSONObject jsObject, String key) {
        emitEnd("entry");
    }

    protected void emitMapKey(JsonMapModel model, JSONObject jsObject, String key) {
        emitStartMapKey(model, jsObject, key);
        emitValue("key", key);
        emitEndMapKey(model, jsObject, key);
    }

    protected void emitStartMapKey(JsonMapModel model, JSONObject jsObject, String key) {
        emitStart("key");
    }

    protected void emitEndMapKey(JsonMapModel model, JSONObject jsObject, String key) {
        emitEnd("key");
    }

    /**
     * The util expression is evaluated before an alternative is chosen. A value that no
     * alternative matches, even weakly, is reported and emits nothing.
     */
    private void checkAndEmitChoice(JsonChoiceModel model, Object jsValue) {
        if (model.getUtilExprAsText() != null) {
            _interpreter.evalUtilExpression(model);
        }
        JsonModel<?> altModel = findAlternative(model, jsValue);
        if (altModel == null) {
            _errorHandler.valueDoesNotMatchAnyAlternative(model, jsValue);
        } else {
            emitChoice(model, altModel, jsValue);
        }
    }

    /**
     * The first alternative with a full match wins at once. Otherwise the earliest weak match is
     * kept while the rest are tried, and null is returned if nothing matches. The matcher is reset
     * after each failed try so its result does not carry over. Each alternative is tested against
     * the value unwrapped by that alternative's own JSON name.
     */
    private JsonModel<?> findAlternative(JsonChoiceModel model, Object jsValue) {
        JsonMatcher m = _matcherFactory.getMatcher(model);
        JsonModel<?> selectedAlternative = null;
        for (JsonModel<?> alternative : model.getAlternatives()) {
            Object jsAltValue = unwrap(alternative, jsValue);
            alternative.accept(m, jsAltValue);
            if (m.getResult().matches()) {
                selectedAlternative = alternative;
                break;
            } else {
                if (m.getResult().matchesWeakly()) {
                    selectedAlternative = selectedAlternative == null ? alternative : selectedAlternative;
                }
                m.reset();
            }
        }
        return selectedAlternative;
    }

    /**
     * The choice's start and end wrap the chosen alternative's events. The value is unwrapped
     * again with the chosen alternative, so it is the same value that findAlternative tested.
     */
    protected void emitChoice(JsonChoiceModel model, JsonModel<?> altModel, Object jsValue) {
        emitStartChoice(model, altModel, jsValue);
        altModel.accept(this, unwrap(altModel, jsValue));
        emitEndChoice(model, altModel, jsValue);
    }

    protected void emitStartChoice(JsonChoiceModel model, JsonModel<?> altModel, Object jsValue) {
        emitStart(model.getSaxName());
    }

    protected void emitEndChoice(JsonChoiceModel model, JsonModel<?> altModel, Object jsValue) {
        emitEnd(model.getSaxName());
    }

    /**
     * A JSONObject with exactly one key, equal to the alternative's JSON name, counts as a
     * wrapper: for {"a":5} and an alternative named a, the result is 5. Any other value, including
     * an object with more keys, is returned unchanged.
     */
    private Object unwrap(JsonModel<?> alternative, Object jsValue) {
        if (jsValue instanceof JSONObject) {
            JSONObject wrapper = (JSONObject) jsValue;
            if (wrapper.length() == 1 && wrapper.has(alternative.getJsonName())) {
                return wrapper.get(alternative.getJsonName());
            }
        }
        return jsValue;
    }

    /**
     * Primitive visits bypass emit. When conversion yields null text, a null event is produced in
     * place of the start, value and end events.
     */
    protected void emitPrimitive(JsonPrimitiveModel<?> model, Object jsValue) {
        if (model.getUtilExprAsText() != null) {
            _interpreter.evalUtilExpression(model);
        }
        String saxValue = toSaxValue(model, jsValue);
        if (saxValue == null) {
            emitNull(model, jsValue);
        } else {
            emitStartPrimitive(model, jsValue);
            emitValuePrimitive(model, jsValue, saxValue);
            emitEndPrimitive(model, jsValue);
        }
    }

    /**
     * The interpreter receives the converted text before any event is produced, even when that
     * text is null.
     */
    protected String toSaxValue(JsonPrimitiveModel<?> model, Object jsValue) {
        String saxValue = JsonConverter.convert(model, jsValue);
        _interpreter.storeEmittedOperandValue(model, saxValue);
        return saxValue;
    }

    protected void emitStartPrimitive(JsonPrimitiveModel<?> model, Object jsValue) {
        emitStart(model.getSaxName());
    }

    protected void emitEndPrimitive(JsonPrimitiveModel<?> model, Object jsValue) {
        emitEnd(model.getSaxName());
    }

    protected void emitValuePrimitive(JsonPrimitiveModel<?> model, Object jsValue, String saxValue) {
        emitValue(model.getSaxName(), saxValue);
    }

    protected void emitNull(JsonModel<?> model, Object jsValue) {
        emitStartNull(model, jsValue);
        emitEndNull(model, jsValue);
    }

    /**
     * Same as a null event, except that the start is produced with the first-array-item flag set.
     */
    protected void emitNullFirstArrayItem(JsonModel<?> model, Object jsValue) {
        emitStartNullFirstArrayItem(model, jsValue);
        emitEndNull(model, jsValue);
    }

    protected void emitStartNull(JsonModel<?> model, Object jsValue) {
        emitStartNull(model.getSaxName());
    }

    protected void emitStartNullFirstArrayItem(JsonModel<?> model, Object jsValue) {
        emitStartNull(model.getSaxName(), true);
    }

    protected void emitEndNull(JsonModel<?> model, Object jsValue) {
        emitEnd(model.getSaxName());
    }

    /**
     * These private helpers make the only calls to the producer, so every event, whichever hook
     * raised it, passes through one of them.
     */
    private void emitStart(String saxName) {
        _producer.produceStart(saxName);
    }

    private void emitStart(String saxName, boolean emptyArray) {
        _producer.produceStart(saxName, emptyArray);
    }

    private void emitEnd(String saxName) {
        _producer.produceEnd(saxName);
    }

    private void emitValue(String saxName, String saxValue) {
        _producer.produceValue(saxName, saxValue);
    }

    private void emitStartNull(String saxName) {
        _producer.produceStartNull(saxName);
    }

    private void emitStartNull(String saxName, boolean firstArrayItem) {
        _producer.produceStartNull(saxName, firstArrayItem);
    }
}
