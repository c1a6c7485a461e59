/*
 * Keeps the chain of open JsonRecords while a writer walks the schema, and finds the record that
 * should receive each new child. findParent chooses a map, record or choice search from the
 * ParentInfo. Each search inspects the top record and pops it if it does not fit, then retries
 * until a record fits or the stack is empty. Popping is the only way records leave the stack, and
 * when it empties the stack with a writer set, the popped record's JSON is written as a root. This
 * means a search can finish and emit a document as a side effect.
 */
package org.talend.transform.io.json.output;

import java.util.Stack;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriterEventInfo;

public class JsonRecordStack {
    private static final Logger _log = LoggerFactory.getLogger(JsonRecordStack.class);

    /**
     * The record most recently returned by peek or pop.
     */
    protected JsonRecord _lastJsonRecord;

    protected Stack<JsonRecord> _records;

    protected AbstractJsonSaxWriter _writer;

    public JsonRecordStack(AbstractJsonSaxWriter writer) {
        this._records = new Stack<JsonRecord>();
        this._writer = writer;
    }

    public boolean isEmpty() {
        return this._records.isEmpty();
    }

    /**
     * Returns null on an empty stack instead of throwing, and remembers the top record.
     */
    public JsonRecord peek() {
        if (this._records.isEmpty()) {
            return null;
        }
        this._lastJsonRecord = this._records.peek();
        return this._lastJsonRecord;
    }

    public JsonRecord pop() {
        if (this._records.isEmpty()) {
            return null;
        }
        this._lastJsonRecord = this._records.pop();
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t\t[-] ").append(this._lastJsonRecord).toString());
        }
        // Only the bottom record, popped last, is written, and only when this stack belongs to a
        // writer.
        if (this._records.isEmpty() && this._writer != null) {
            this._writer.writeRootNode(this._lastJsonRecord.json());
        }
        return this._lastJsonRecord;
    }

    @Override
    public String toString() {
        // Shows only the depth, e.g. "#3" for three open records.
        return new StringBuilder("#").append(this._records.size()).toString();
    }

    public String info() {
        StringBuilder sum = new StringBuilder();
        int i = 1;
        // Stack iteration runs from bottom to top, so "#1" is the outermost record.
        for (JsonRecord jsonRecord : this._records) {
            sum.append(new StringBuilder("#").append(i++).append(" ").append(jsonRecord).append("\n").toString());
        }
        return sum.toString();
    }

    public JsonRecord push(final JsonRecord record) {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t\t[+] ").append(record).toString());
        }
        return this._records.push(record);
    }

    /**
     * Returns null for an empty stack or no ParentInfo. A map key takes precedence over a field. A
     * field whose schema is a choice or array of choices uses the choice search, and any other
     * field uses the record search.
     */
    public JsonRecord findParent(Schema childSchema, SaxWriterEventInfo.ParentInfo parentInfo) {
        if (isEmpty() || parentInfo == null) {
            return null;
        }

        if (parentInfo._key != null) {
            // (1) find 1st defined parent map with key=value
            return findParentMapOfkeyValue(parentInfo._key, parentInfo._valueSchema, childSchema);
        } else if (parentInfo._field != null) {
            // (2) find 1st defined parent record marked by field
            return AvroSchemaUtils.isChoiceOrArrayOfChoices(parentInfo._field.schema()) ? findParentChoiceOfAlternative(childSchema,
                    parentInfo._field) : findParentRecordOfField(parentInfo._field);
        }
        return null;
    }

    private JsonRecord findParentMapOfkeyValue(final String key, Schema valueSchema, final Schema elementSchema) {
        if (isEmpty()) {
            return null;
        }

        // Tests run in order: a record of this key and element schema, an array of such elements,
        // a map with this value schema, or an array of such maps.
        JsonRecord prvRecord = peek();
        if (prvRecord.match(key, elementSchema)) {
            return prvRecord;
        } else if (prvRecord.isArrayOfElement(key, elementSchema)) {
            // case of:
            // - old empty map or array marked by key=value
            // - new after number1 (or 2nd map record from a union)
            return prvRecord;
        } else if (prvRecord.isMapWithValue(valueSchema)) {
            return prvRecord;
        } else if (prvRecord.isArrayOfMapWithValue(valueSchema)) {
            return prvRecord;
        }
        // not a parent: drop it and look further down
        pop();
        return findParentMapOfkeyValue(key, valueSchema, elementSchema);
    }

    private JsonRecord findParentRecordOfField(Schema.Field curFieldInParent) {
        if (isEmpty()) {
            return null;
        }

        JsonRecord prvRecord = peek();
        if (prvRecord.isParentRecord(curFieldInParent)) {
            return prvRecord;
        } else {
            // What makes a record a parent depends on its kind: a map must be a parent map of the
            // field, and an array must hold records with the field or come from the field itself.
            boolean isParent = false;
            if (prvRecord.isMap()) {
                isParent = prvRecord.isParentMap(curFieldInParent);
            } else if (prvRecord.isArray()) {// case when field=> array
                isParent = prvRecord.isArrayOfRecordWithField(curFieldInParent) || prvRecord.isArrayFromField(curFieldInParent);
            } else if (prvRecord.isChoiceElementInArray()) {// case when field =>union array
                // A union element inside an array is the parent when one of its record
                // alternatives holds the field.
                isParent = prvRecord.isChoiceOfRecordWithField(curFieldInParent);
            } else {
                isParent = prvRecord.isParentRecord(curFieldInParent);
            }

            if (isParent) {
                return prvRecord;
            }

            pop();
            return findParentRecordOfField(curFieldInParent);
        }
    }

    private JsonRecord findParentChoiceOfAlternative(final Schema alternativeSchema, final Schema.Field choiceField) {
        if (isEmpty()) {
            return null;
        }

        JsonRecord prvRecord = peek();
        // A record holding the choice field as a member comes first; next is the union record
        // itself, matched by field or alternative schema; last is an array of that alternative,
        // looked up by its original name.
        if (prvRecord.isParentRecord(choiceField)) {
            return prvRecord; // case of array of union without alternative
        } else if (prvRecord.match(choiceField) || prvRecord.match(alternativeSchema)) {
            return prvRecord;// case of union
        } else if (prvRecord.isArrayOfElement(AvroSchemaUtils.getOriginalName(alternativeSchema), alternativeSchema)) {
            return prvRecord;
        }

        pop();
        return findParentChoiceOfAlternative(alternativeSchema, choiceField);
    }
}
