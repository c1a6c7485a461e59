/*
 * Turns SAX-style writer callbacks driven by an Avro schema into Jackson JSON trees and streams
 * them out. Records being built live on _jsonRecordStack. Starting a choice, array or record finds
 * the parent on that stack, attaches a new JSON object or array to it and pushes it. When the
 * stack's last record is popped, the stack calls writeRootNode, which hands the finished tree to
 * JsonRecordGenerator. startWriter must run before any record is built, because the generator
 * creates its node mapper there; endWriter writes the final root.
 */
package org.talend.transform.io.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;

public abstract class AbstractJsonSaxWriter extends AbstractSaxWriter {

    private static final Logger _log = LoggerFactory.getLogger(AbstractJsonSaxWriter.class);

    private JsonRecordGenerator _jsonRecordGenerator;

    /**
     * Built with this writer, so popping its last record emits that record's JSON as a root node
     * through writeRootNode.
     */
    protected JsonRecordStack _jsonRecordStack = new JsonRecordStack(this);

    /**
     * Built with no writer, so emptying this stack never emits output; records pushed here are
     * only tracked.
     */
    protected JsonRecordStack _dimensionStack = new JsonRecordStack(null);

    /**
     * Only sets the schema. Each public constructor also creates the generator, which every other
     * method relies on.
     */
    private AbstractJsonSaxWriter(Schema schema) {
        super(schema);
    }

    public AbstractJsonSaxWriter(Schema schema, OutputStream outputStream) {
        this(schema);
        _jsonRecordGenerator = new JsonRecordGenerator(outputStream);
    }

    public AbstractJsonSaxWriter(Schema schema, Writer writer) {
        this(schema);
        _jsonRecordGenerator = new JsonRecordGenerator(writer);
    }

    @Override
    public void endPrimitive(Schema schema, SaxWriter.ParentInfo parentInfo) {
        if (_log.isDebugEnabled()) {
            _log.debug("\t[E-P] " + JsonRecord.effectiveLabel(schema, parentInfo));
        }
    }

    /**
     * Attributes add nothing to the JSON output.
     */
    @Override
    public void writeAttribute(Schema attrSchema, String value, Schema.Field attrField) {
        // do nothing
    }

    @Override
    public void startUnion(Schema choiceSchema, SaxWriter.ParentInfo parentInfo) {
        startChoice(choiceSchema, parentInfo);
    }

    /**
     * Only logs; this method pops nothing from the record stack.
     */
    @Override
    public void endUnion(Schema choiceSchema, SaxWriter.ParentInfo parentInfo) {
        boolean isEntryChoice = parentInfo instanceof SaxWriter.ParentMapInfo;
        if (_log.isDebugEnabled()) {
            _log.debug("\t[E-C] " + JsonRecord.effectiveLabel(choiceSchema, parentInfo) + (isEntryChoice ? " (?)" : ""));
        }
    }

    /**
     * Returns the record a choice opens, or null when the choice adds nothing to the path. The
     * checks run in order: a choice reached as a map entry; then a choice on an array field, which
     * becomes a JSON array under the parent found on the stack; then a primitive choice; and
     * otherwise a new JSON object tied to the choice field.
     */
    public JsonRecord startChoice(Schema choiceSchema, SaxWriter.ParentInfo parentInfo) {
        Schema.Field choiceField = parentInfo._field;
        boolean isEntryChoice = parentInfo instanceof SaxWriter.ParentMapInfo;
        if (_log.isDebugEnabled()) {
            _log.debug("\t[S-C] " + JsonRecord.effectiveLabel(choiceSchema, parentInfo) + (isEntryChoice ? " (?)" : ""));
        }
        if (isEntryChoice) {
            return null; // nothing to do as choices do not adds to the path
        }
        if (choiceField != null && AvroSchemaUtils.isArray(choiceField)) {
            JsonRecord parentRecord = _jsonRecordStack.findParent(choiceSchema, parentInfo);
            return startArray(parentRecord, choiceField.name(), choiceField.schema());
        }
        if (JsonRecord.isPrimitiveChoice(choiceField)) {
            return null; // nothing to do as (primitive) choices does not add to the path
        }
        JsonRecord parentRecord = _jsonRecordStack.findParent(choiceSchema, parentInfo);
        return addRecord(JsonRecord.instance(parentRecord).json(aJson(false)).avro(choiceField).validate(), false);
    }

    protected JsonRecord startArray(JsonRecord parentRecord, String arrayName, Schema arraySchema) {
        // When the parent already matches this array name and schema, it is returned unchanged, so
        // no second array is nested inside it.
        if (parentRecord.match(arrayName, arraySchema)) {
            return parentRecord;
        }
        if (_log.isDebugEnabled()) {
            _log.debug("\t\t( ) " + arrayName + "\t<< adding JSON array is adding");
        }
        return addRecord(JsonRecord.instance(parentRecord).name(arrayName).json(aJson(true)).avro(arraySchema).validate(), false);
    }

    /**
     * Must run after prettyPrint and before any record is built. The generator reads the
     * pretty-print flag and creates the mapper behind aJson here.
     */
    public void startWriter() {
        try {
            _jsonRecordGenerator.start();
        } catch (Exception e) {
            throw new SaxWriterException("beginDocument", this, e);
        }
    }

    public void endWriter() {
        try {
            _jsonRecordGenerator.close();
        } catch (Exception e) {
            throw new SaxWriterException("endDocument", this, e);
        }
    }

    /**
     * An ARRAY field makes sure the array record exists, then pushes an object record for one
     * element on top of it and returns that element. A RECORD field gets one object record. Any
     * other type returns null and changes nothing.
     */
    protected JsonRecord addRecord(JsonRecord parentRecord, Schema fieldSchema, String fieldName) {
        if (Schema.Type.ARRAY == fieldSchema.getType()) {
            JsonRecord arrayRecord = startArray(parentRecord, fieldName, fieldSchema);
            return addRecord(JsonRecord.instance(arrayRecord).name(fieldName).json(aJson(false)).avro(fieldSchema.getElementType()).validate(), false);
        }
        if (Schema.Type.RECORD == fieldSchema.getType()) {
            return addRecord(JsonRecord.instance(parentRecord).name(fieldName).json(aJson(false)).avro(fieldSchema).validate(), false);
        }
        return null;
    }

    /**
     * The child's JSON is attached to its parent's JSON first. Unless skipStack is set, the child
     * is then pushed, which makes it visible to later parent lookups and to root emission.
     */
    protected JsonRecord addRecord(JsonRecord childRecord, boolean skipStack) {
        childRecord.addToParent();
        if (!skipStack) {
            _jsonRecordStack.push(childRecord);
        }
        return childRecord;
    }

    /**
     * Called by _jsonRecordStack when its last record pops; I/O failures are rethrown as the
     * unchecked SaxWriterException.
     */
    public void writeRootNode(JsonNode jsonRoot) {
        try {
            _jsonRecordGenerator.add(jsonRoot);
        } catch (IOException e) {
            throw new SaxWriterException("endDocument", this, e);
        }
    }

    /**
     * Nodes come from the generator's mapper, which exists only after startWriter.
     */
    protected JsonNode aJson(boolean isArray) {
        return isArray ? _jsonRecordGenerator.jsonArray() : _jsonRecordGenerator.jsonObject();
    }

    public void prettyPrint(boolean isPrettyPrint) {
        _jsonRecordGenerator.prettyPrint(isPrettyPrint);
    }

    @Override
    public String toString() {
        return "[REC]\n" + _jsonRecordStack;
    }
}
