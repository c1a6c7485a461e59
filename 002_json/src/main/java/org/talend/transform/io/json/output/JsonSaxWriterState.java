/*
 * Holds the mutable flags that JsonSaxWriter keeps for one pending element, set through chainable
 * setters that return the same instance. The array and object kind flags are set when the element
 * starts. The started flags track which brackets are open. The nil, valued and attribute fields
 * are reset for each new item of a repeated field.
 */
package org.talend.transform.io.json.output;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;

public class JsonSaxWriterState {

    /**
     * Set when the current item is nil; the writer then closes it as JSON null.
     */
    private boolean _isNull;

    private boolean _isNullFirstArrayItem;

    /**
     * Set once a value is written for the current item; a non-repeated primitive then ignores
     * later values, and an unvalued one gets a default when closed.
     */
    private boolean _isValued;

    private Schema _schema;

    /**
     * Started flags record brackets actually written; the writer clears each one when it writes
     * the matching closing bracket.
     */
    private boolean _isObjectStarted;

    /**
     * Kind flags record what the schema calls for, so an element of that kind that was never
     * started is written empty when it is closed.
     */
    private boolean _isObject;

    private boolean _isArrayStarted;

    private boolean _isArray;

    private boolean _isAmbiguousAlternative;

    private Map<String, String> _xmlAttributes;

    public boolean isNull() {
        return _isNull;
    }

    public JsonSaxWriterState setIsNull(boolean isNull) {
        _isNull = isNull;
        return this;
    }

    public boolean isNullFirstArrayItem() {
        return _isNullFirstArrayItem;
    }

    public JsonSaxWriterState setIsNullFirstArrayItem(boolean isNullFirstArrayItem) {
        _isNullFirstArrayItem = isNullFirstArrayItem;
        return this;
    }

    public boolean isValued() {
        return _isValued;
    }

    public JsonSaxWriterState setIsValued(boolean isValued) {
        _isValued = isValued;
        return this;
    }

    public boolean isObjectStarted() {
        return _isObjectStarted;
    }

    public JsonSaxWriterState setIsObjectStarted(boolean isObjectStarted) {
        _isObjectStarted = isObjectStarted;
        return this;
    }

    public boolean isObject() {
        return _isObject;
    }

    public JsonSaxWriterState setIsObject(boolean isObject) {
        _isObject = isObject;
        return this;
    }

    public boolean isArrayStarted() {
        return _isArrayStarted;
    }

    public JsonSaxWriterState setIsArrayStarted(boolean isArrayStarted) {
        _isArrayStarted = isArrayStarted;
        return this;
    }

    public boolean isArray() {
        return _isArray;
    }

    public JsonSaxWriterState setIsArray(boolean isArray) {
        _isArray = isArray;
        return this;
    }

    public Schema getSchema() {
        return _schema;
    }

    public JsonSaxWriterState setSchema(Schema schema) {
        _schema = schema;
        return this;
    }

    public Map<String, String> getXmlAttributes() {
        return _xmlAttributes;
    }

    public JsonSaxWriterState setXmlAttributes(Map<String, String> xmlAttributes) {
        // Copies into a LinkedHashMap, keeping the source map's iteration order and keeping the
        // state apart from later changes to that map.
        _xmlAttributes = (xmlAttributes == null) ? null : new LinkedHashMap<>(xmlAttributes);
        return this;
    }

    public boolean isAmbiguousAlternative() {
        return _isAmbiguousAlternative;
    }

    public JsonSaxWriterState setIsAmbiguousAlternative(boolean isAmbiguousAlternative) {
        this._isAmbiguousAlternative = isAmbiguousAlternative;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("isNull=").append(_isNull);
        builder.append(", isValued=").append(_isValued);
        builder.append(", schema=").append(_schema.getFullName());
        builder.append(", isObjectStarted=").append(_isObjectStarted);
        builder.append(", isObject=").append(_isObject);
        builder.append(", isArrayStarted=").append(_isArrayStarted);
        builder.append(", isArray=").append(_isArray);
        builder.append(", isAmbiguousAlternative=").append(_isAmbiguousAlternative);
        builder.append(", xmlAttributes=").append(_xmlAttributes);
        builder.append("]");
        return builder.toString();
    }
}
