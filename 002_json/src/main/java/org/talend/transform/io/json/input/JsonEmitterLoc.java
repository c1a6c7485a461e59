/*
 * Extends the emitter so that, before each start, null and end event, the producer's current
 * location is set from the source position of the JSON value. Start events use the first pair of
 * the value's location, and end events use the second pair. Every visited value must carry a
 * location: objects, arrays and primitives are cast to JSONLoc, and map objects to JSONObjectLoc
 * for per-key positions. Input parsed without locations therefore fails with a ClassCastException.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.input.loc.JSONLoc;
import org.talend.transform.io.json.input.loc.JSONObjectLoc;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonMapModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.org.json.JSONObject;

public class JsonEmitterLoc extends JsonEmitter {

    /**
     * Kept with the narrower type, next to the base class's copy, because setLoc exists only on
     * JsonProducerLoc.
     */
    private JsonProducerLoc _producer;

    public JsonEmitterLoc(JsonReaderConfig config, JsonProducerLoc producer, JsonExprInterpreter interpreter, JsonMatcherFactory matcherFactory,
            JsonErrorHandler errorHandler) {
        super(config, producer, interpreter, matcherFactory, errorHandler);
        _producer = producer;
    }

    @Override
    protected void emitStartObject(JsonObjectModel model, JSONObject jsObject) {
        setStartLoc(jsObject);
        super.emitStartObject(model, jsObject);
    }

    @Override
    protected void emitEndObject(JsonObjectModel model, JSONObject jsObject) {
        setEndLoc(jsObject);
        super.emitEndObject(model, jsObject);
    }

    @Override
    protected void emitStartArray(JsonArrayModel model, Object jsArray) {
        setStartLoc(jsArray);
        super.emitStartArray(model, jsArray);
    }

    @Override
    protected void emitStartArray(JsonArrayModel model, Object jsArray, boolean emptyArray) {
        setStartLoc(jsArray);
        super.emitStartArray(model, jsArray, emptyArray);
    }

    @Override
    protected void emitEndArray(JsonArrayModel model, Object jsArray) {
        setEndLoc(jsArray);
        super.emitEndArray(model, jsArray);
    }

    @Override
    protected void emitStartMap(JsonMapModel model, JSONObject jsObject) {
        setStartLoc(jsObject);
        super.emitStartMap(model, jsObject);
    }

    @Override
    protected void emitEndMap(JsonMapModel model, JSONObject jsObject) {
        setEndLoc(jsObject);
        super.emitEndMap(model, jsObject);
    }

    @Override
    protected void emitStartMapEntry(JsonMapModel model, JSONObject jsObject, String key) {
        // An entry starts where its key starts and ends where its value ends, so the entry's
        // location spans both.
        setStartLoc(((JSONObjectLoc) jsObject).getKeyLoc(key));
        super.emitStartMapEntry(model, jsObject, key);
    }

    @Override
    protected void emitEndMapEntry(JsonMapModel model, JSONObject jsObject, String key) {
        setEndLoc(jsObject.get(key));
        super.emitEndMapEntry(model, jsObject, key);
    }

    @Override
    protected void emitStartMapKey(JsonMapModel model, JSONObject jsObject, String key) {
        setStartLoc(((JSONObjectLoc) jsObject).getKeyLoc(key));
        super.emitStartMapKey(model, jsObject, key);
    }

    @Override
    protected void emitEndMapKey(JsonMapModel model, JSONObject jsObject, String key) {
        // The key's start and end both come from the key's own location, never from the value's.
        setEndLoc(((JSONObjectLoc) jsObject).getKeyLoc(key));
        super.emitEndMapKey(model, jsObject, key);
    }

    @Override
    protected void emitStartChoice(JsonChoiceModel model, JsonModel<?> altModel, Object jsValue) {
        setStartLoc(jsValue);
        super.emitStartChoice(model, altModel, jsValue);
    }

    @Override
    protected void emitEndChoice(JsonChoiceModel model, JsonModel<?> altModel, Object jsValue) {
        setEndLoc(jsValue);
        super.emitEndChoice(model, altModel, jsValue);
    }

    /**
     * Primitive values arrive as location-carrying objects. A JsonValueWrapper is unwrapped to its
     * held value; anything else is turned into text with toString before the base conversion, so
     * the value must be non-null.
     */
    @Override
    protected String toSaxValue(JsonPrimitiveModel<?> model, Object jsValue) {
        if (jsValue instanceof JsonValueWrapper) {
            return super.toSaxValue(model, ((JsonValueWrapper) jsValue).getValue());
        }
        return super.toSaxValue(model, jsValue.toString());
    }

    @Override
    protected void emitStartPrimitive(JsonPrimitiveModel<?> model, Object jsValue) {
        setStartLoc(jsValue);
        super.emitStartPrimitive(model, jsValue);
    }

    /**
     * The value event is produced while the start location is still set. The end location is set
     * afterwards, so it is in place for the end event that follows.
     */
    @Override
    protected void emitValuePrimitive(JsonPrimitiveModel<?> model, Object jsValue, String saxValue) {
        super.emitValuePrimitive(model, jsValue, saxValue);
        setEndLoc(jsValue);
    }

    @Override
    protected void emitEndPrimitive(JsonPrimitiveModel<?> model, Object jsValue) {
        setEndLoc(jsValue);
        super.emitEndPrimitive(model, jsValue);
    }

    @Override
    protected void emitStartNull(JsonModel<?> model, Object jsValue) {
        setStartLoc(jsValue);
        super.emitStartNull(model, jsValue);
    }

    @Override
    protected void emitEndNull(JsonModel<?> model, Object jsValue) {
        setEndLoc(jsValue);
        super.emitEndNull(model, jsValue);
    }

    /**
     * Index 0 holds the start pair and index 1 the end pair; each pair becomes the two arguments
     * of setLoc.
     */
    private long[][] getLoc(Object jsValue) {
        return ((JSONLoc) jsValue).getLoc();
    }

    private void setStartLoc(Object jsValue) {
        long[][] loc = getLoc(jsValue);
        _producer.setLoc(loc[0][0], loc[0][1]);
    }

    private void setEndLoc(Object jsValue) {
        long[][] loc = getLoc(jsValue);
        _producer.setLoc(loc[1][0], loc[1][1]);
    }
}
