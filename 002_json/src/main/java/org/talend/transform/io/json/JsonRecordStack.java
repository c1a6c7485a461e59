/*
 * Keeps the JSON records still open while a document is written and finds where each new value
 * belongs. findParent picks a search by what the parent info carries: a map key, a choice
 * alternative, or a plain record field. Each search tests the top record and pops it when it
 * cannot hold the value, repeating until one fits or the stack is empty. Popping the last record
 * hands its JSON to the owning writer as a root node, so a parent search can also emit output.
 */
package org.talend.transform.io.json;

import java.util.Stack;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriter;

public class JsonRecordStack {

    private static final Logger _log = LoggerFactory.getLogger(JsonRecordStack.class);

    /**
     * Last record returned by peek or pop.
     */
    protected JsonRecord _lastJsonRecord;

    protected Stack<JsonRecord> _records = new Stack<JsonRecord>();

    /**
     * Receives root nodes; when it is null, emptying the stack writes nothing.
     */
    protected AbstractJsonSaxWriter _writer;

    public JsonRecordStack(AbstractJsonSaxWriter writer) {
        _writer = writer;
    }

    public boolean isEmpty() {
        return _records.isEmpty();
    }

    /**
     * Returns null on an empty stack instead of throwing as java.util.Stack does.
     */
    public JsonRecord peek() {
        if (_records.isEmpty()) {
            return null;
        }
        _lastJsonRecord = _records.peek();
        return _lastJsonRecord;
    }

    public JsonRecord pop() {
        if (_records.isEmpty()) {
            return null;
        }
        _lastJsonRecord = _records.pop();
        if (_log.isDebugEnabled()) {
            _log.debug("\t\t[-] " + _lastJsonRecord.name());
        }
        // Only the bottom record is a root, and popping it is what triggers its output.
        if (_records.isEmpty() && _writer != null) {
            _writer.writeRootNode(_lastJsonRecord.json());
        }
        return _lastJsonRecord;
    }

    @Override
    public String toString() {
        // Shows only the depth, for example "#3"; info lists each record.
        return new StringBuilder("#").append(_records.size()).toString();
    }

    public String info() {
        StringBuilder sum = new StringBuilder();
        int i = 1;
        for (JsonRecord jsonRecord : _records) {
            sum.append("#").append(i++).append(" ").append(jsonRecord).append("\n");
        }
        return sum.toString();
    }

    public JsonRecord push(JsonRecord record) {
        if (_log.isDebugEnabled()) {
            _log.debug("\t\t[+] " + record.name());
        }
        return _records.push(record);
    }

    /*
     * look-up in the stack in order to find where to insert the new value
     */
    public JsonRecord findParent(Schema childSchema, SaxWriter.ParentInfo parentInfo) {
        // A null parent info or an empty stack gives null, and so does parent info with neither a
        // key nor a field.
        if (isEmpty() || parentInfo == null) {
            return null;
        }
        // A key marks a map entry and is checked before the field.
        if (parentInfo._key != null) {
            return findParentMapOfkeyValue(parentInfo._key, parentInfo._valueSchema, childSchema);
        }
        if (parentInfo._field != null) {
            // Both alternative checks lead to the same search, one for plain choices and one for
            // choices inside arrays.
            if (JsonRecord.isAlternativeSchemaOfChoice(childSchema, parentInfo)) {
                return findParentChoiceOfAlternative(childSchema, parentInfo._field);
            }
            if (JsonRecord.isAlternativeSchemaOfArrayChoice(childSchema, parentInfo)) {
                return findParentChoiceOfAlternative(childSchema, parentInfo._field);
            }
            return findParentRecordOfField(parentInfo._field);
        }
        return null;
    }

    private JsonRecord findParentMapOfkeyValue(String key, Schema valueSchema, Schema elementSchema) {
        if (isEmpty()) {
            return null;
        }
        JsonRecord prvRecord = peek();
        // The top fits when it is this entry's element, an array of that element, a map with this
        // value schema, or an array of such maps.
        if (prvRecord.match(key, elementSchema)) {
            return prvRecord;
        }
        if (prvRecord.isArrayOfElement(key, elementSchema)) {
            return prvRecord;
        }
        if (prvRecord.isMapWithValue(valueSchema)) {
            return prvRecord;
        }
        if (prvRecord.isArrayOfMapWithValue(valueSchema)) {
            return prvRecord;
        }
        // A record that fits none of these is closed. Popping it may emit a root, and the
        // recursion goes no deeper than the stack.
        pop();
        return findParentMapOfkeyValue(key, valueSchema, elementSchema);
    }

    /*
     * - choice case :  
     *               the path of field 'choice' is not yet created which means that the prvRecord is not yet the parent/record of the field 'choice'
     *                 field: "char1"  --> ["A", "B"] 
     *                 type: [{"type":"array","items":"string"}]
     *               the path of field 'choicearray' is not yet created which means that the prvRecord is not yet the parent/record of the field 'choicearray' 
     *                 field: "char2"  --> ["A", "B"]
     *                 type: [{"type":"array","items":{"type":"array","items":"string"}}]  
     */
    private JsonRecord findParentRecordOfField(Schema.Field curFieldInParent) {
        // Pops records that cannot hold this field; a choice element inside an array is the parent
        // when one of its record alternatives holds the field.
        if (isEmpty()) {
            return null;
        }
        JsonRecord prvRecord = peek();
        if (prvRecord.isParentRecord(curFieldInParent)) {
            return prvRecord;
        }
        boolean isParent = false;
        // The test depends on the kind of record on top: a map, an array, a choice element inside
        // an array, or anything else.
        if (prvRecord.isMap()) {
            isParent = prvRecord.isParentMap(curFieldInParent);
        } else if (prvRecord.isArray()) {
            isParent = prvRecord.isArrayOfRecordWithField(curFieldInParent) || prvRecord.isArrayFromField(curFieldInParent);
        } else if (prvRecord.isChoiceElementInArray()) {
            isParent = prvRecord.isChoiceOfRecordWithField(curFieldInParent);
        } else {
            isParent = prvRecord.isParentRecord(curFieldInParent);
        }
        if (isParent) {
            return prvRecord;
        }
        // A record that cannot hold the field is popped, possibly emitting a root, and the next
        // record down is tried.
        pop();
        return findParentRecordOfField(curFieldInParent);
    }

    private JsonRecord findParentChoiceOfAlternative(Schema alternativeSchema, Schema.Field choiceField) {
        if (isEmpty()) {
            return null;
        }
        JsonRecord prvRecord = peek();
        if (prvRecord.isParentRecord(choiceField)) {
            return prvRecord;
        }
        // The top fits when it is the choice itself, matches the alternative's schema, or is an
        // array whose elements are that alternative under its original name.
        if (prvRecord.match(choiceField) || prvRecord.match(alternativeSchema)) {
            return prvRecord;
        }
        if (prvRecord.isArrayOfElement(AvroSchemaUtils.getOriginalName(alternativeSchema), alternativeSchema)) {
            return prvRecord;
        }
        // A non-matching record is popped, which may emit a root, and the search continues with
        // the record below it.
        pop();
        return findParentChoiceOfAlternative(alternativeSchema, choiceField);
    }

}
