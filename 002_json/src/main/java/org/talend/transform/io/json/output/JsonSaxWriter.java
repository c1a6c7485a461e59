/*
 * Turns a stream of schema-driven start, write and end events into JSON text through a JsonWriter,
 * putting off each opening bracket until a child or value shows it is needed. Every started
 * element gets a JsonSaxWriterState keyed by its current location. These locations form a stack of
 * pending elements. An element is closed only when a later event arrives at a location that is
 * neither it nor beneath it, or when the root ends. A repeated field is recognised when the same
 * location starts again: the previous item is closed and the shared state is reset for the next
 * one. startWriter must run before any event, and endWriter flushes and closes the output.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.DsqlSaxIO;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentMapInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRecordInfo;
import org.talend.transform.io.SaxWriterException;

/**
 * Empty elements still produce JSON values on close: unopened arrays become [], objects {}, nil
 * elements null, and unvalued primitives a default for their type.
 */
public class JsonSaxWriter extends AbstractSaxWriter implements DsqlSaxIO {

    private final static String XML_ATTRIBUTES_FIELD_NAME = "Attributes";

    private final static String COBOL_CHOICE_NAME = "Redefines_Choice";

    private final JsonWriter _jsonWriter;

    /**
     * Locations of elements started but not yet closed, innermost on top; each is also a key in
     * _fieldsState.
     */
    private Stack<String> _pendingElements;

    /**
     * State per pending location; pushState adds entries and popState removes them, so this map
     * and the stack hold the same locations.
     */
    private HashMap<String, JsonSaxWriterState> _fieldsState;

    /**
     * One counter per open map, numbering its keyless entries; startMap pushes it and endMap pops
     * it.
     */
    private Stack<Integer> _dummyMapKeyCounters = new Stack<Integer>();

    /**
     * Only changes how a nil first array item is closed: as [null], instead of falling through to
     * the later cases of endPendingElement.
     */
    private boolean _usedWithDsqlRuntime;

    public JsonSaxWriter(Schema schema, Writer writer, JsonWriterConfig config) {
        super(schema, config);
        _jsonWriter = JsonWriterFactory.create(writer, config);
    }

    public void setUsedWithDsqlRuntime(boolean used) {
        this._usedWithDsqlRuntime = used;
    }

    public boolean isUsedWithDsqlRuntime() {
        return _usedWithDsqlRuntime;
    }

    @Override
    public void startWriter() {
        // Creating both here discards any state left over from a previous run.
        _pendingElements = new Stack<>();
        _fieldsState = new HashMap<>();
    }

    @Override
    public void endWriter() {
        try {
            // Flush comes before close so buffered output reaches the writer; any failure is
            // rethrown as SaxWriterException.
            _jsonWriter.flush();
            _jsonWriter.close();
        } catch (Exception e) {
            throw new SaxWriterException(this, e);
        }
    }

    @Override
    public void startRecord(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endRecord(Schema sc, ParentInfo pi) {
        endElement(pi);
    }

    @Override
    public void startMap(Schema sc, ParentInfo pi) {
        // The counter is pushed after startElement, because startElement may write this map's own
        // key as a keyless entry of the enclosing map, and that needs the enclosing map's counter.
        startElement(sc, pi);
        _dummyMapKeyCounters.push(0);
    }

    @Override
    public void endMap(Schema sc, ParentInfo pi) {
        // The map itself stays pending after endElement, so only its key counter is dropped here;
        // its closing brace is written later.
        endElement(pi);
        _dummyMapKeyCounters.pop();
    }

    @Override
    public void startDimension(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endDimension(Schema sc, ParentInfo pi) {
        endElement(pi);
    }

    @Override
    public void startMapEntry(Schema sc, ParentInfo pi) {
        /*
         * A new value for the current map: we don't need to do anything here
         */
    }

    @Override
    public void endMapEntry(Schema sc, ParentInfo pi) {
        // If the entry left a pending element at the current location, a keyless one is closed at
        // once. Otherwise a keyed entry that wrote nothing gets its key followed by a JSON null,
        // after its enclosing container is opened.
        if (getCurrentLocation().equals(_pendingElements.peek())) {
            if (pi.getKey() == null) {
                endPendingElement();
            }
        } else if (pi.getKey() != null) {
            startPendingAncestor();
            writeFieldName(pi.getKey());
            writeNull();
        }
    }

    @Override
    public void startUnion(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endUnion(Schema sc, ParentInfo pi) {
        endElement(pi);
    }

    @Override
    public void startPrimitive(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endPrimitive(Schema sc, ParentInfo pi) {
        JsonSaxWriterState state = getCurrentState();
        // A primitive with neither a value nor a nil marker falls back to the field's schema
        // default. Marking it valued stops endPendingElement from also adding an implicit default.
        if (!state.isValued() && !state.isNull()) {
            if (writeExplicitDefault(state, sc, pi)) {
                state.setIsValued(true);
            }
        }
        endElement(pi);
    }

    @Override
    public void writePrimitive(Schema sc, char[] chars, int start, int len, ParentInfo pi) {
        JsonSaxWriterState state = getCurrentState();
        // The first value of a repeated primitive opens its array here, since no child event
        // would.
        if (state.isArray() && !state.isArrayStarted()) {
            writeStartArray(state);
        }
        if (state.isValued() && !state.isArray()) {
            // a non repeated field keeps only its first value
            return;
        }
        String value = new String(chars, start, len);
        writeValue(sc, value);
        state.setIsValued(true);
    }

    private void startElement(Schema sc, ParentInfo pi) {
        // Close the pending elements that the new location has left, such as the previous sibling
        // field, before deciding what to write.
        endPendingChildrenAndSiblings();
        if (isArrayContinuation(pi)) {
            // new item in a repeated field
            endPreviousItem();
            // Reuse the array's state for the next item: clear its valued and object-started flags
            // and take the new item's nil marker and attributes.
            updateState(getCurrentState());
        } else if (isInvisibleGroup(pi)) {
            // don't write anything
        } else {
            // start of a new item
            startPendingAncestor();
            writeFieldName(pi);
            pushState(sc, pi);
        }
    }

    /**
     * A non-root end writes nothing. The element stays pending and is closed by
     * endPendingChildrenAndSiblings on a later event outside it, or here when the root ends.
     */
    private void endElement(ParentInfo pi) {
        endPendingChildrenAndSiblings();
        if (pi == null) {
            // end root
            endPendingElement();
            // After the root is closed, the JsonWriter is told the row has ended.
            endOfRow();
        } else if (isInvisibleGroup(pi)) {
            // don't write anything
        }
    }

    /**
     * The array may still be unopened, for example after a first item with no children, so it is
     * opened before the previous item is closed.
     */
    private void endPreviousItem() {
        JsonSaxWriterState state = getCurrentState();
        if (!state.isArrayStarted()) {
            writeStartArray(state);
        }
        writeEndItem(state);
    }

    /**
     * Opens the innermost pending element's array or object if it is still unopened. The array is
     * opened before its item object, so a repeated record starts with [{.
     */
    private void startPendingAncestor() {
        if (_pendingElements.isEmpty()) {
            return;
        }
        JsonSaxWriterState state = getCurrentState();
        if (state.isArray() && !state.isArrayStarted()) {
            writeStartArray(state);
        }
        if (state.isObject() && !state.isObjectStarted()) {
            writeStartObject(state);
        }
    }

    private void endPendingChildrenAndSiblings() {
        while (pendingIsChildOrSibling()) {
            endPendingElement();
        }
    }

    /**
     * Closes the innermost pending element and drops its state. Unopened containers are still
     * written as [] or {}, so a field name already written is followed by a value.
     */
    private void endPendingElement() {
        JsonSaxWriterState state = getCurrentState();

        if (state.isArrayStarted()) {
            writeEndItem(state);
            writeEndArray(state);
        } else if (state.isObjectStarted()) {
            writeEndObject(state);
        } else if (state.isNullFirstArrayItem() && isUsedWithDsqlRuntime()) {
            writeStartArray(state);
            writeNull();
            writeEndArray(state);
        } else if (state.isNull()) {
            writeNull();
        } else if (state.isArray()) {
            writeStartArray(state);
            writeEndArray(state);
        } else if (state.isObject()) {
            writeStartObject(state);
            writeEndObject(state);
        } else if (!state.isValued()) {
            // write some valid default value according to the schema: json fields require valued primitive fields.
            writeImplicitDefault(state.getSchema());
        }
        popState();
    }

    /**
     * Ends one item of a started array and leaves the array open; it follows endPendingElement
     * without the array cases.
     */
    private void writeEndItem(JsonSaxWriterState state) {
        if (state.isObjectStarted()) {
            writeEndObject(state);
        } else if (state.isNull()) {
            writeNull();
        } else if (state.isObject()) {
            writeStartObject(state);
            writeEndObject(state);
        } else if (!state.isValued()) {
            writeImplicitDefault(state.getSchema());
        }
    }

    protected void writeStartObject(JsonSaxWriterState state) {
        writeStartObject();
        // XML attributes, if captured, become the first member of the object.
        writeXmlAttributesIfNeeded(state.getXmlAttributes());
        state.setIsObjectStarted(true);
    }

    protected void writeEndObject(JsonSaxWriterState state) {
        writeEndObject();
        state.setIsObjectStarted(false);
    }

    protected void writeStartArray(JsonSaxWriterState state) {
        writeStartArray();
        state.setIsArrayStarted(true);
    }

    protected void writeEndArray(JsonSaxWriterState state) {
        writeEndArray();
        state.setIsArrayStarted(false);
    }

    /**
     * True when an array-typed element starts again at the location already on top of the pending
     * stack, which means another item of the same repeated field.
     */
    private boolean isArrayContinuation(ParentInfo pi) {
        if (_pendingElements.isEmpty()) {
            return false;
        }
        if (!isArray(pi)) {
            return false;
        }
        return getCurrentLocation().equals(_pendingElements.peek());
    }

    /**
     * An invisible group writes no name or bracket of its own, so its children go into the
     * enclosing object. An invisible array counts only if its items are records whose every field
     * is invisible or an array. An invisible choice counts only if the chosen alternative is
     * invisible. Any other invisible field counts.
     */
    private boolean isInvisibleGroup(ParentInfo pi) {
        if (pi == null) {
            return false;
        }
        if (pi.getField() == null) {
            return false;
        }
        if (!AvroSchemaUtils.isInvisible(pi.getField())) {
            return false;
        }
        Schema invisibleFieldSchema = AvroSchemaUtils.getEffectiveSchema(pi.getField().schema());
        if (AvroSchemaUtils.isArray(invisibleFieldSchema)) {
            return isInvisibleArray(invisibleFieldSchema);
        }
        if (AvroSchemaUtils.isChoice(invisibleFieldSchema)) {
            return isInvisibleChoice(invisibleFieldSchema, pi.getAltSchema());
        }
        return true;
    }

    private boolean isInvisibleArray(Schema arraySchema) {
        Schema itemSchema = arraySchema.getElementType();
        if (AvroSchemaUtils.isRecord(itemSchema)) {
            return itemSchema.getFields().stream().allMatch(f -> AvroSchemaUtils.isInvisible(f) || AvroSchemaUtils.isArray(f));
        }
        return false;
    }

    private boolean isInvisibleChoice(Schema unionSchema, Schema altSchema) {
        return AvroSchemaUtils.isInvisible(altSchema);
    }

    private void writeFieldName(ParentInfo pi) {
        if (pi == null) {
            return;
        }
        // Explicit union branches add no field name of their own.
        if (pi.isExplicitUnion()) {
            return;
        }
        if (pi instanceof ParentRecordInfo) {
            writeFieldName(getJsonName(pi));
        } else if (pi instanceof ParentMapInfo) {
            writeFieldName(getMapKey(pi));
        }
    }

    private String getMapKey(ParentInfo pi) {
        if (pi.getKey() == null) {
            // Keyless entries are numbered per map by incrementing the top counter in place. The
            // first keyless entry is "#1" and the second "#2", and a nested map starts again at
            // "#1".
            Integer v = _dummyMapKeyCounters.peek();
            _dummyMapKeyCounters.set(_dummyMapKeyCounters.size() - 1, ++v);
            return "#" + v;
        } else {
            return pi.getKey();
        }
    }

    protected String getJsonName(ParentInfo pi) {
        String name = getJsonName(pi.getField());
        // A choice field with this name takes the name of the chosen alternative schema instead.
        if (pi.isAlternative() && COBOL_CHOICE_NAME.equals(name)) {
            return getJsonName(pi.getAltSchema());
        }
        return name;
    }

    protected String getJsonName(Schema.Field f) {
        String externalName = AvroSchemaUtils.getExternalName(f);
        String originalName = AvroSchemaUtils.getOriginalName(f);
        // The external name wins; the original name is used only when no external one is set.
        return externalName != null ? externalName : originalName;
    }

    protected String getJsonName(Schema sc) {
        String externalName = AvroSchemaUtils.getExternalName(sc);
        String originalName = AvroSchemaUtils.getOriginalName(sc);
        return externalName != null ? externalName : originalName;
    }

    /**
     * Records a new element's state at the current location. If a state already exists there it is
     * replaced without pushing the location again, so each location sits on the stack at most
     * once.
     */
    protected JsonSaxWriterState pushState(Schema sc, ParentInfo pi) {
        String loc = getCurrentLocation();
        JsonSaxWriterState state = new JsonSaxWriterState();
        state.setIsArray(isArray(pi)) //
                .setIsObject(isObject(pi)) //
                .setSchema(sc);
        updateState(state);
        JsonSaxWriterState prevState = _fieldsState.put(loc, state);
        if (prevState == null) {
            _pendingElements.push(loc);
        }
        return state;
    }

    protected JsonSaxWriterState updateState(JsonSaxWriterState state) {
        // Takes the nil markers and XML attributes from the current event and clears the
        // started-object and valued flags. isArrayStarted is left as it is, so an array stays open
        // across items. An empty attribute map is stored as null, so no Attributes member is
        // written.
        return state.setIsNull(isNilElement()) //
                .setIsNullFirstArrayItem(isNullFirstArrayItem()) //
                .setXmlAttributes(getXmlAttributes().size() > 0 ? getXmlAttributes() : null) //
                .setIsObjectStarted(false) //
                .setIsValued(false);
    }

    protected void popState() {
        String loc = _pendingElements.pop();
        _fieldsState.remove(loc);
    }

    /**
     * True when the current location is neither the top pending location nor beneath it. With
     * pending "/a/b", "/a/b/x" keeps it open, while "/a/c" and "/a/bc" close it. The appended "/"
     * stops "/a/bc" from passing as a child.
     */
    private boolean pendingIsChildOrSibling() {
        if (_pendingElements.isEmpty()) {
            return false;
        }
        String location = getCurrentLocation();
        String pending = _pendingElements.peek();
        if (location.startsWith(pending + "/")) {
            return false;
        }
        if (location.equals(pending)) {
            return false;
        }
        return true;
    }

    private JsonSaxWriterState getCurrentState() {
        return _fieldsState.get(_pendingElements.peek());
    }

    /**
     * For an alternative, the chosen alternative's schema decides. If that is not an array but the
     * field is invisible, the element's own schema decides instead.
     */
    private boolean isArray(ParentInfo pi) {
        if (isAlternative(pi)) {
            if (AvroSchemaUtils.isArrayOrOptionalArray(getAltSchema(pi))) {
                return true;
            } else if (pi.getField() != null && AvroSchemaUtils.isInvisible(pi.getField())) {
                return AvroSchemaUtils.isArrayOrOptionalArray(getSchema(pi));
            } else {
                return false;
            }
        } else {
            return AvroSchemaUtils.isArrayOrOptionalArray(getSchema(pi));
        }
    }

    /**
     * Records and maps open a JSON object; for an alternative, the chosen alternative's schema is
     * the one tested.
     */
    private boolean isObject(ParentInfo pi) {
        Schema schema = isAlternative(pi) ? getAltSchema(pi) : getSchema(pi);
        schema = AvroSchemaUtils.getInnerSchema(schema);
        if (AvroSchemaUtils.isRecord(schema) || AvroSchemaUtils.isMap(schema)) {
            return true;
        }
        return false;
    }

    private Schema getAltSchema(ParentInfo pi) {
        return AvroSchemaUtils.getEffectiveSchema(pi.getAltSchema());
    }

    private Schema getSchema(ParentInfo pi) {
        // A null ParentInfo marks the root, whose schema comes from the base class.
        Schema schema = (pi == null) ? getRootSchema() : pi.getSchema();
        return AvroSchemaUtils.getEffectiveSchema(schema);
    }

    private boolean isAlternative(ParentInfo pi) {
        if (pi != null && pi.isAlternative()) {
            return true;
        }
        return false;
    }

    protected void writeStartArray() {
        try {
            _jsonWriter.writeStartArray();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeEndArray() {
        try {
            _jsonWriter.writeEndArray();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeStartObject() {
        try {
            _jsonWriter.writeStartObject();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeEndObject() {
        try {
            _jsonWriter.writeEndObject();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    /**
     * Writes the value as a JSON number, boolean or string according to the schema type.
     */
    protected void writeValue(Schema sc, String value) {
        // Only IOException is wrapped; text that does not parse for its type throws
        // NumberFormatException to the caller.
        try {
            if (AvroSchemaUtils.isIntType(sc) || AvroSchemaUtils.isUIntType(sc)) {
                // Date and time logical types are written as JSON strings, with the text passed
                // through unchanged.
                if (AvroSchemaUtils.isDate(sc)) {
                    _jsonWriter.writeString(value);
                } else if (AvroSchemaUtils.isTimeMillis(sc)) {
                    _jsonWriter.writeString(value);
                } else {
                    // an unsigned int may exceed the signed 32-bit maximum
                    _jsonWriter.writeNumber(AvroSchemaUtils.isUIntType(sc) ? Long.parseLong(value) : Integer.parseInt(value));
                }
            } else if (AvroSchemaUtils.isLongType(sc)) {
                if (AvroSchemaUtils.isTimestampMillis(sc)) {
                    _jsonWriter.writeString(value);
                } else {
                    _jsonWriter.writeNumber(Long.parseLong(value));
                }
            } else if (AvroSchemaUtils.isFloatType(sc)) {
                _jsonWriter.writeNumber(Float.parseFloat(value));
            } else if (AvroSchemaUtils.isDoubleType(sc)) {
                _jsonWriter.writeNumber(Double.parseDouble(value));
            } else if (AvroSchemaUtils.isBooleanType(sc)) {
                _jsonWriter.writeBoolean(Boolean.parseBoolean(value));
            } else if (AvroSchemaUtils.isBytesType(sc)) {
                // Non-decimal bytes are parsed as a long and written as a number.
                if (AvroSchemaUtils.isDecimal(sc)) {
                    _jsonWriter.writeNumber(toBigDecimal(sc, value));
                } else {
                    _jsonWriter.writeNumber(Long.parseLong(value));
                }
            } else if (AvroSchemaUtils.isDecimal(sc)) {
                _jsonWriter.writeNumber(toBigDecimal(sc, value));
            } else {
                _jsonWriter.writeString(value);
            }
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    /**
     * Null or empty text counts as zero. A positive schema scale that differs is applied with
     * HALF_DOWN, so at scale 2 "1.5" becomes 1.50 and "1.005" becomes 1.00. A scale of zero or
     * less leaves the value as parsed.
     */
    private BigDecimal toBigDecimal(Schema schema, String value) {
        BigDecimal decimal = (value == null || value.isEmpty()) ? BigDecimal.ZERO : new BigDecimal(value);
        int scale = AvroSchemaUtils.getDecimalScale(schema);
        if (scale > 0 && scale != decimal.scale()) {
            decimal = decimal.setScale(scale, RoundingMode.HALF_DOWN);
        }
        return decimal;
    }

    protected void writeNull() {
        try {
            _jsonWriter.writeNull();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeLiteral(String value) {
        try {
            _jsonWriter.writeString(value);
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeFieldName(String name) {
        try {
            _jsonWriter.writeFieldName(name);
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void endOfRow() {
        try {
            _jsonWriter.endOfRow();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeXmlAttributesIfNeeded(Map<String, String> xmlAttributes) {
        if (xmlAttributes == null || xmlAttributes.size() == 0) {
            return;
        }
        // Attributes are nested under one member in map iteration order, each value written as a
        // string.
        writeFieldName(XML_ATTRIBUTES_FIELD_NAME);
        writeStartObject();
        xmlAttributes.forEach((k, v) -> {
            writeFieldName(k);
            writeLiteral(v);
        });
        writeEndObject();
    }

    /**
     * Gives an unvalued primitive a value by schema type: 0 for int and long, false for boolean,
     * "" for strings and enums. Decimals get "0.0", which toBigDecimal rescales. Any other type
     * writes nothing.
     */
    protected void writeImplicitDefault(Schema sc) {
        String value = null;
        switch (sc.getType()) {
        case ENUM:
            value = "";
            break;
        case STRING:
            if (AvroSchemaUtils.isDecimal(sc)) {
                value = "0.0";
            } else {
                value = "";
            }
            break;
        case BYTES:
            if (AvroSchemaUtils.isDecimal(sc)) {
                value = "0.0";
            } else {
                value = "0";
            }
            break;
        case INT:
        case LONG:
            value = "0";
            break;
        case FLOAT:
        case DOUBLE:
            value = "0.0";
            break;
        case BOOLEAN:
            value = "false";
            break;
        default:
            return;
        }
        writeValue(sc, value);
    }

    /**
     * Returns true only when something was written. Arrays and elements without a field are
     * skipped. A default given as "null" becomes "" for string schemas and JSON null otherwise,
     * and any other default goes through writeValue as text.
     */
    private boolean writeExplicitDefault(JsonSaxWriterState state, Schema sc, ParentInfo pi) {
        if (state.isArray()) {
            return false;
        }
        if (pi.getField() == null) {
            return false;
        }
        Object defaultVal = AvroSchemaUtils.defaultVal(pi.getField());
        if (defaultVal == null) {
            return false;
        }
        if (defaultVal.equals("null")) {
            if (sc.getType() == Schema.Type.STRING) {
                writeLiteral("");
            } else {
                writeNull();
            }
        } else {
            writeValue(sc, defaultVal.toString());
        }
        return true;
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        return false;
    }

    @Override
    public boolean acceptsMapAsRoot() {
        return true;
    }
}
