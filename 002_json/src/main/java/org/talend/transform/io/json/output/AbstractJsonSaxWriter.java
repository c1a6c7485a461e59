/*
 * Turns SAX-style writer events over an Avro schema into Jackson JSON trees and writes them
 * through a JsonRecordGenerator. Array and record fields each get a JsonRecord, which is linked
 * into its parent's JSON and pushed on _jsonRecordStack. When that stack pops its last record, it
 * calls writeRootNode, which hands the finished tree to the generator. startWriter must run before
 * any record is built, because aJson takes its nodes from the ObjectMapper that the generator
 * creates in start. Subclasses supply startChoice, and union events delegate to it.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;

public abstract class AbstractJsonSaxWriter extends AbstractSaxWriter {
    private static final Logger _log = LoggerFactory.getLogger(AbstractJsonSaxWriter.class);

    private JsonRecordGenerator _jsonRecordGenerator;

    /**
     * Built with this writer, so popping its bottom record emits that record's JSON as a root
     * document.
     */
    protected JsonRecordStack _jsonRecordStack = new JsonRecordStack(this);

    /**
     * Built with no writer, so emptying this stack never writes output.
     */
    protected JsonRecordStack _dimensionStack = new JsonRecordStack(null);

    /**
     * Sets only the schema; each public constructor then picks a generator over either an
     * OutputStream or a Writer.
     */
    private AbstractJsonSaxWriter(Schema schema) {
        super(schema);
    }

    public AbstractJsonSaxWriter(Schema schema, OutputStream outputStream) {
        this(schema);
        this._jsonRecordGenerator = new JsonRecordGenerator(outputStream);
    }

    public AbstractJsonSaxWriter(Schema schema, Writer writer) {
        this(schema);
        this._jsonRecordGenerator = new JsonRecordGenerator(writer);
    }

    @Override
    public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[E-P] ").append(JsonRecord.effectiveLabel(schema, parentInfo)).toString());
        }
    }

    @Override
    public void startUnion(Schema choiceSchema, SaxWriterEventInfo.ParentInfo parentInfo) {
        startChoice(choiceSchema, parentInfo);
    }

    @Override
    public void endUnion(Schema choiceSchema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // The flag only adds " (?)" to the debug label when the union is a map entry value.
        boolean isEntryChoice = (parentInfo instanceof SaxWriterEventInfo.ParentMapInfo);
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[E-C] ").append(JsonRecord.effectiveLabel(choiceSchema, parentInfo))
                    .append(isEntryChoice ? " (?)" : "").toString());
        }
    }

    public abstract JsonRecord startChoice(Schema choiceSchema, SaxWriterEventInfo.ParentInfo parentInfo);

    /**
     * Consecutive elements of the same array share one node: when the parent already matches the
     * name and array schema, it is returned and nothing is pushed.
     */
    protected JsonRecord startArray(JsonRecord parentRecord, final String internalName, final String externalName, Schema arraySchema) {
        // an array already on top is reused
        if (parentRecord.match(internalName, arraySchema)) {
            return parentRecord;
        }

        // (1) a new node for any array
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t\t( ) ").append(internalName).append("\t<< adding JSON array").toString());
        }

        // A new array record gets an empty Jackson array node, a nullable flag taken from
        // isNilElement(), and is linked to its parent and pushed.
        return addRecord(
                JsonRecord.instance(parentRecord).name(internalName, externalName).json(aJson(true)).jsonNullableArray(isNilElement())
                        .avro(arraySchema).validate(), false);
    }

    @Override
    public void startWriter() {
        try {
            this._jsonRecordGenerator.start();
        } catch (Exception e) {
            throw new SaxWriterException(this, e);
        }
    }

    @Override
    public void endWriter() {
        try {
            this._jsonRecordGenerator.close();
        } catch (Exception e) {
            throw new SaxWriterException(this, e);
        }
    }

    /**
     * record link to parent will be done later, at endNode/endSimpleElt/endUnion
     */
    protected JsonRecord addRecord(JsonRecord parentRecord, Schema fieldSchema, final String internalName, final String externalName) {
        // An array field yields two stacked records. For example, a field "items" of type
        // array<record> gives an "items" array record (reused if already on top) and, above it, an
        // object record for the element type, which is returned.
        if (Schema.Type.ARRAY == fieldSchema.getType()) {
            JsonRecord arrayRecord = startArray(parentRecord, internalName, externalName, fieldSchema);

            JsonRecord currentRecord = addRecord(
                    JsonRecord.instance(arrayRecord).name(internalName, externalName).json(aJson(false))
                            .avro(fieldSchema.getElementType()).validate(), false); // flag is record, not array

            return currentRecord;
        } else if (Schema.Type.RECORD == fieldSchema.getType()) {
            JsonRecord currentRecord = addRecord(JsonRecord.instance(parentRecord).name(internalName, externalName).json(aJson(false))
                    .avro(fieldSchema).validate(), false);

            return currentRecord;
        }

        // for non Array/Record case, just keep none JsonRecord to avoid complicate things
        return null;
    }

    protected JsonRecord addRecord(final JsonRecord childRecord, boolean skipStack) {
        // The child's JSON is attached to its parent now; skipStack true leaves the child off the
        // stack, so it can never become a root.
        childRecord.addToParent();
        if (!skipStack) {
            this._jsonRecordStack.push(childRecord);
        }
        return childRecord;
    }

    /**
     * in JSON, simple extract root node then write it.
     */
    public void writeRootNode(JsonNode jsonRoot) {
        try {
            this._jsonRecordGenerator.add(jsonRoot);
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected JsonNode aJson(boolean isArray) {
        // Needs startWriter to have run, since the ObjectMapper is created there.
        return isArray ? this._jsonRecordGenerator.jsonArray() : this._jsonRecordGenerator.jsonObject();
    }

    public void prettyPrint(boolean isPrettyPrint) {
        // Only read by the generator's start, so it must be set before startWriter.
        this._jsonRecordGenerator.prettyPrint(isPrettyPrint);
    }

    public String info() {
        return new StringBuilder("[REC]\n").append(this._jsonRecordStack).toString();
    }
}
