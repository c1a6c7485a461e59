/*
 * Turns JSON input into SAX events. parse builds a char reader, a value iterator and an error
 * handler for the input, then hands each top-level value to the emitter; the emitter walks the
 * value against the root model and calls back the produce methods, which raise element and
 * character events. The same object also serves the emitter as its expression interpreter, matcher
 * factory and error sink, so these callbacks share the operand-value maps and the iterator's
 * current position. Operand values live in an emitted map, and an optional transient map layered
 * over it is what getOperandValues returns while it is set. The error callbacks read _charReader
 * and _iterator, so they are only usable once parse has started.
 */
package org.talend.transform.io.json.input;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.expression.language.interpreter.AvroExprException;
import org.talend.transform.io.AbstractExprSaxReader;
import org.talend.transform.io.DsqlSaxIO;
import org.talend.transform.io.ExprReaderContext;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

public class JsonSaxReader extends AbstractExprSaxReader
        implements JsonProducer, JsonExprInterpreter, JsonMatcherFactory, ExprReaderContext, JsonErrorHandler, DsqlSaxIO {

    /**
     * Used for the parse timing at debug level, and as the fallback sink for reports when no SAX
     * ErrorHandler is set.
     */
    private static final Logger _log = LoggerFactory.getLogger(JsonSaxReader.class);

    private final JsonReaderConfig _config;

    private JsonCharReader _charReader;

    private JsonIterator _iterator;

    private final JsonEmitter _emitter;

    private JsonSaxErrorHandler _saxErrorHandler;

    /**
     * Operand values keyed by avroloc, in insertion order; a later value at the same avroloc
     * replaces the earlier one.
     */
    private final Map<String, Object> _emittedOperandValues = new LinkedHashMap<>();

    /**
     * Null unless a transient value was stored since the last cleanTransientOperandValues; while
     * non-null it holds the emitted values plus the transient overrides.
     */
    private Map<String, Object> _transientOperandValues;

    private final Map<String, Object> _operandOffsets = new LinkedHashMap<>();

    public JsonSaxReader(JsonReaderConfig config) {
        _config = config;
        // The emitter comes from an overridable hook called during construction, so _config must
        // already be assigned on the line above, because the location-tracking subclass's override
        // reads it through getConfig.
        _emitter = newJsonEmitter(this);
    }

    /**
     * The char reader, iterator and SAX error handler are rebuilt on every call, so location and
     * error reporting always refer to the current input; the operand values of an earlier input
     * are dropped. Every top-level JSON value in the input is parsed against the same root model,
     * between one startDocument and one endDocument.
     */
    public void parse(Source input) throws IOException, SAXException {
        JsonModel<?> rootModel = _config.getRootModel();
        _emittedOperandValues.clear();
        _log.debug("Parsing {} started", rootModel.getSaxName());
        long startTime = System.currentTimeMillis();
        // The order matters: the tokener wraps the char reader, and the error handler must exist
        // before startDocument because emitter callbacks can report problems during the traversal.
        _charReader = new JsonCharReader(input, _config.getEncoding());
        _iterator = new JsonIterator(newJSONTokener(_charReader));
        _saxErrorHandler = newJsonSaxErrorHandler(this);
        startDocument();
        // The lambda cannot throw checked exceptions, so a SAXException raised while handling a
        // value leaves parse as an unchecked JsonSaxReaderException.
        _iterator.forEachRemaining(jsValue -> parse(rootModel, jsValue));
        endDocument();
        long endTime = System.currentTimeMillis();
        _log.debug("Parsing {} ended. Duration {}ms", rootModel.getSaxName(), endTime - startTime);
    }

    /**
     * Each top-level value is wrapped in the parent elements opened and closed by the base class,
     * so every value or row appears at the same depth in the SAX stream.
     */
    private void parse(JsonModel<?> model, Object jsValue) {
        try {
            startParentElements();
            if (isMultiRow(model, jsValue))
                emitMultiRows(model, jsValue);
            else
                model.accept(_emitter, jsValue);
            endParentElements();
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e);
        }
    }

    /**
     * Overridable hook; the location-tracking subclass returns a position-aware tokener here and
     * keeps the reader for its Locator.
     */
    public JSONTokener newJSONTokener(JsonCharReader reader) {
        return new JSONTokener(reader);
    }

    /**
     * Passes this reader three times, once for each callback role the emitter needs, along with
     * the given warning handler.
     */
    public JsonEmitter newJsonEmitter(JsonErrorHandler warningHandler) {
        return new JsonEmitter(_config, this, this, this, warningHandler);
    }

    /**
     * In the DSQL runtime an empty array and a null first array item are marked as array items.
     */
    @Override
    public void setUsedWithDsqlRuntime(boolean used) {
        _emitter.setUsedWithDsqlRuntime(used);
    }

    @Override
    public boolean isUsedWithDsqlRuntime() {
        return _emitter.isUsedWithDsqlRuntime();
    }

    public JsonReaderConfig getConfig() {
        return _config;
    }

    /**
     * A value counts as multi-row only for an object model and an object with exactly one member,
     * named like the model's JSON name and holding an array. For example, with the name "row",
     * {"row":[{..},{..}]} gives true, {"row":[..],"x":1} gives false because its length is 2, and
     * {"row":{}} gives false.
     */
    private boolean isMultiRow(JsonModel<?> model, Object jsValue) {
        if (model instanceof JsonObjectModel) {
            String rowName = model.getJsonName();
            if (jsValue instanceof JSONObject) {
                JSONObject jsObject = (JSONObject) jsValue;
                if (jsObject.length() == 1 && jsObject.has(rowName) && jsObject.get(rowName) instanceof JSONArray)
                    return true;
            }
        }
        return false;
    }

    /**
     * Only called after isMultiRow returned true, so the cast and getJSONArray hold; each array
     * element is emitted as a separate instance of the same model.
     */
    private void emitMultiRows(JsonModel<?> model, Object jsValue) {
        JSONArray rows = ((JSONObject) jsValue).getJSONArray(model.getJsonName());
        rows.forEach(row -> model.accept(_emitter, row));
    }

    /**
     * Each produce method forwards to the base class's SAX helpers and rethrows SAXException
     * wrapped in JsonSaxReaderException, because these callbacks run inside the emitter's
     * traversal.
     */
    @Override
    public void produceStartNull(String saxName) {
        try {
            startElement(saxName, getNilAttributes());
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e);
        }
    }

    /**
     * With isArray, the null element also carries the array item marker.
     */
    @Override
    public void produceStartNull(String saxName, boolean isArray) {
        try {
            startElement(saxName, isArray ? withArrayItemMarker(getNilAttributes()) : getNilAttributes());
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e);
        }
    }

    @Override
    public void produceStart(String saxName) {
        try {
            startElement(saxName);
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e);
        }
    }

    /**
     * With isArray, the element carries the array item marker.
     */
    @Override
    public void produceStart(String saxName, boolean isArray) {
        try {
            if (isArray) {
                startElement(saxName, withArrayItemMarker(new AttributesImpl()));
            } else {
                startElement(saxName);
            }
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e);
        }
    }

    @Override
    public void produceEnd(String saxName) {
        try {
            endElement(saxName);
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e);
        }
    }

    /**
     * jsValue must be non-null, since its toString supplies the character data.
     */
    @Override
    public void produceValue(String saxName, Object jsValue) {
        try {
            characters(saxName, jsValue.toString());
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e);
        }
    }

    /**
     * Choice models with is-present expressions get a matcher that evaluates them through this
     * reader; the others use the default matcher built from the config.
     */
    @Override
    public JsonMatcher getMatcher(JsonChoiceModel model) {
        return model.hasIsPresentExprs() ? new JsonExprMatcher(this) : new JsonDefaultMatcher(_config);
    }

    /**
     * Evaluates the model's is-present text at its avroloc, with this reader as the expression
     * context; an evaluation failure becomes an unchecked exception whose message names the
     * expression and the location.
     */
    @Override
    public boolean evalIsPresent(JsonModel<?> model) {
        try {
            return evaluateAsBoolean(this, model.getAvroloc(), model.getIsPresentExprAsText(),
                    SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
        } catch (AvroExprException e) {
            throw new JsonSaxReaderException(
                    Messages.getMessage("JsonSaxReader.exprEvalFailure", model.getIsPresentExprAsText(), model.getAvroloc()), e);
        }
    }

    @Override
    public void evalUtilExpression(JsonModel<?> model) {
        try {
            // The result is discarded; only the evaluation itself matters here.
            evaluate(this, model.getAvroloc(), model.getUtilExprAsText(), SchemaExpressionConstants.ExpressionProperty.UTIL);
        } catch (AvroExprException e) {
            throw new JsonSaxReaderException(
                    Messages.getMessage("JsonSaxReader.exprEvalFailure", model.getUtilExprAsText(), model.getAvroloc()), e);
        }
    }

    @Override
    public void storeEmittedOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
        // Only operand models are recorded; other primitives are ignored.
        if (model.isOperand()) {
            _emittedOperandValues.put(model.getAvroloc(), saxValue);
        }
    }

    @Override
    public void storeTransientOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
        if (model.isOperand()) {
            // The first transient store copies every emitted value, so the transient map is a full
            // view. For example, emitted {a=1} plus transient b=2 gives {a=1, b=2}. Emitted values
            // stored afterwards go only to the emitted map and stay hidden until clean is called.
            if (_transientOperandValues == null) {
                _transientOperandValues = new LinkedHashMap<>();
                _transientOperandValues.putAll(_emittedOperandValues);
            }
            _transientOperandValues.put(model.getAvroloc(), saxValue);
        }
    }

    @Override
    public void cleanTransientOperandValues() {
        // Dropping the layer makes getOperandValues return the emitted values again.
        _transientOperandValues = null;
    }

    public Map<String, Object> getOperandOffsets() {
        return _operandOffsets;
    }

    public Map<String, Object> getOperandValues() {
        // Returns the live map rather than a copy.
        return _transientOperandValues == null ? _emittedOperandValues : _transientOperandValues;
    }

    public ParseTreeCache getParseTreeCache() {
        return _config.getParseTreeCache();
    }

    /**
     * The base reader reports the iterator's current position, not the position of the offending
     * value itself.
     */
    @Override
    public void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue) {
        getSaxErrorHandler().valueDoesNotMatchObject(model.getAvroloc(), JsonConverter.toString(jsValue), getPublicId(),
                getSystemId(), getLine(), getColumn());
    }

    @Override
    public void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member) {
        getSaxErrorHandler().mandatoryMemberNotFound(model.getAvroloc(), member, getPublicId(), getSystemId(), getLine(),
                getColumn());
    }

    @Override
    public void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member) {
        getSaxErrorHandler().unknownMemberFound(model.getAvroloc(), member, getPublicId(), getSystemId(), getLine(),
                getColumn());
    }

    @Override
    public void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue) {
        getSaxErrorHandler().valueDoesNotMatchAnyAlternative(model.getAvroloc(), JsonConverter.toString(jsValue),
                getPublicId(), getSystemId(), getLine(), getColumn());
    }

    /**
     * Mandatory-member, unknown-member and no-matching-alternative reports are warnings; an object
     * with an incompatible member is reported as an error.
     */
    public JsonSaxErrorHandler newJsonSaxErrorHandler(JsonSaxReader jsonSaxReader) {
        return new JsonSaxErrorHandler() {

            @Override
            public void mandatoryMemberNotFound(String avroloc, String member, String publicId, String systemId, int line,
                    int column) {
                warn(Messages.getMessage("JsonSaxReader.mandatoryMemberNotFound", member, avroloc), publicId, systemId, line,
                        column);
            }

            @Override
            public void unknownMemberFound(String avroloc, String member, String publicId, String systemId, int line,
                    int column) {
                warn(Messages.getMessage("JsonSaxReader.unknownMemberFound", member, avroloc), publicId, systemId, line,
                        column);
            }

            @Override
            public void valueDoesNotMatchAnyAlternative(String avroloc, String value, String publicId, String systemId,
                    int line, int column) {
                warn(Messages.getMessage("JsonSaxReader.valueDoesNotMatchAnyAlternative", value, avroloc), publicId, systemId,
                        line, column);
            }

            @Override
            public void valueDoesNotMatchObject(String avroloc, String value, String publicId, String systemId, int line,
                    int column) {
                error(Messages.getMessage("JsonSaxReader.objectHasIncompatibleMember", value, avroloc), publicId, systemId,
                        line, column);
            }

            // Without an ErrorHandler the message only goes to the log. A SAXException thrown by
            // the handler is caught and logged, so a report never stops the parse from here.
            public void warn(String msg, String publicId, String systemId, int line, int column) {
                try {
                    ErrorHandler eh = getErrorHandler();
                    if (eh == null) {
                        _log.warn(msg);
                    } else {
                        eh.warning(new SAXParseException(msg, publicId, systemId, line, column));
                    }
                } catch (SAXException e) {
                    _log.error(msg, e);
                }
            }

            // Same routing as warn, but through ErrorHandler.error and the error log level.
            public void error(String msg, String publicId, String systemId, int line, int column) {
                try {
                    ErrorHandler eh = getErrorHandler();
                    if (eh == null) {
                        _log.error(msg);
                    } else {
                        eh.error(new SAXParseException(msg, publicId, systemId, line, column));
                    }
                } catch (SAXException e) {
                    _log.error(msg, e);
                }
            }
        };
    }

    public JsonSaxErrorHandler getSaxErrorHandler() {
        return _saxErrorHandler;
    }

    private String getPublicId() {
        // Valid only after parse has created the char reader.
        return _charReader.getPublicId();
    }

    private String getSystemId() {
        return _charReader.getSystemId();
    }

    private int getLine() {
        // Math.toIntExact throws ArithmeticException if the position exceeds the int range.
        return Math.toIntExact(_iterator.getLine());
    }

    private int getColumn() {
        return Math.toIntExact(_iterator.getColumn());
    }

}
