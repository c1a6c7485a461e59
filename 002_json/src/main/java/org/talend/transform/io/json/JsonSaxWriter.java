/*
 * Converts a stream of start, end and write callbacks for records, maps, dimensions and
 * primitives, each described by an Avro schema, into JSON nodes held in JsonRecord containers. Two
 * inherited stacks hold the shared state: _jsonRecordStack keeps the open containers and
 * _dimensionStack keeps the arrays opened for dimensions. Start callbacks find or peek a parent
 * and add a child object or array to it. writePrimitive appends a value to whatever is on top of
 * the record stack. End callbacks pop, searching the stacks by schema or name, so they rely on
 * each start being followed by its matching end in nested order.
 */
package org.talend.transform.io.json;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriter;

/**
 * Convert sax events into Json
 */
public class JsonSaxWriter extends AbstractJsonSaxWriter {

    private static final Logger               _log          = LoggerFactory.getLogger(JsonSaxWriter.class);

    public JsonSaxWriter(Schema schema, OutputStream outputStream) {
        super(schema, outputStream);
    }

    public JsonSaxWriter(Schema schema, Writer writer) {
        super(schema, writer);
    }

    /**
     * Picks the schema that describes the dimension's array, in a fixed order of preference: the
     * field's schema, then the array schema, then the map value schema. It falls back to the
     * event's own schema when parentInfo is null or carries none of these. For example, when both
     * _field and _arraySchema are set, the field's schema wins.
     */
    private Schema getDimensionArraySchema(Schema currentSchema, SaxWriter.ParentInfo parentInfo) {
        if (parentInfo == null) {
            return currentSchema;
        }
        if (parentInfo._field != null) {
            return parentInfo._field.schema();
        }
        if (parentInfo._arraySchema != null) {
            return parentInfo._arraySchema;
        }
        if (parentInfo._valueSchema != null) {
            return parentInfo._valueSchema;
        }
        return currentSchema;
    }

    /**
     * With no existing JSON array child, a new array is opened under the parent and flagged as
     * having an open sub-dimension. Otherwise the existing node is wrapped in a parentless record
     * under the same name and flagged closed. Either way the result is pushed on _dimensionStack,
     * so popDimension can later find it with matchArray.
     */
    private JsonRecord addSubDimension(JsonRecord parentRecord, String childDimension, Schema childAvroSchema, JsonNode childJsonNode) {
        JsonRecord childRecord = null;
        if (childJsonNode == null) {//need creation of new array
            childRecord = startArray(parentRecord, childDimension, childAvroSchema);
            childRecord.hasOpenSubDimension(true);
        } else {
            childRecord = addRecord(JsonRecord.instance(null).name(childDimension).json(childJsonNode).avro(childAvroSchema).validate(), false);
            childRecord.hasOpenSubDimension(false);
        }
        _dimensionStack.push(childRecord);
        return childRecord;
    }

    /**
     * Json dimension sucks because there is no real way to detect they belong to the same context
     *
     * {
     *     "left"  : [
     *                  {"A":1},
     *                  {"B":2},
     *                  {"C":3}
     *              ],
     *     "right" : [
     *                  {"D":4},
     *                  {"E":5},
     *                  {"F":6}
     *              ]
     * }
     *
     * and 1 2 and 3 are in fact all belong to left ...
     *
     * @param currentSchema
     * @param parentInfo
     * @return
     */
    protected JsonRecord addDimension(Schema currentSchema, SaxWriter.ParentInfo parentInfo) {
        Schema  childAvroSchema     = getDimensionArraySchema(currentSchema, parentInfo);
        String  childDimension      = JsonRecord.originalName(currentSchema, parentInfo);
        // With no dimension open, the parent is the top of the record stack, and any array child
        // of the same name is reused. This keeps consecutive elements of one dimension in a single
        // array.
        if (_dimensionStack.isEmpty()) {
            JsonRecord parentRecord = _jsonRecordStack.peek();
            return addSubDimension(parentRecord, childDimension, childAvroSchema, parentRecord.getJsonArrayChild(childDimension));
        } else {
            // Inside an open dimension, an existing array child is looked up only when the top
            // dimension has an open sub-dimension; otherwise null is passed and a fresh array is
            // always created.
            JsonRecord parentRecord = _dimensionStack.peek();
            return addSubDimension(parentRecord, childDimension, childAvroSchema, parentRecord.hasOpenSubDimension() ? parentRecord.getJsonArrayChild(childDimension) : null);
        }
    }

    @Override
    public void startDimension(Schema currentSchema, SaxWriter.ParentInfo parentInfo) {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[S-D] ").append(currentSchema).toString());
        }
        // The returned record is not needed here; the push done by addSubDimension is what later
        // events rely on.
        addDimension(currentSchema, parentInfo);
    }

    @Override
    public void startRecord(Schema currentSchema, SaxWriter.ParentInfo parentInfo) {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[S-R] ").append(JsonRecord.effectiveLabel(currentSchema, parentInfo)).toString());
        }
        // A record inside a dimension first opens or reuses the dimension's array, then is added
        // into it. Its schema is the array schema with any nullable union unwrapped, and its name
        // is the original name of the current schema.
        if (parentInfo instanceof SaxWriter.ParentDimensionInfo) {
            JsonRecord parentRecord = addDimension(currentSchema, parentInfo);
            //dimension article [ { record1 }, { record2 } ]
            addRecord(parentRecord, AvroSchemaUtils.unpackNullableUnion(parentInfo._arraySchema), AvroSchemaUtils.getOriginalName(currentSchema));
        } else if (JsonRecord.isAlternativeSchemaOfChoice(currentSchema, parentInfo)) {
            // The current schema is one alternative of a choice field, so the alternative itself,
            // not the field, decides whether an object or an array is opened.
            JsonRecord parentRecord = _jsonRecordStack.findParent(currentSchema, parentInfo);
            startRecordAlternative(parentRecord, parentInfo._field, currentSchema);
        } else {
            // A null parent marks a top-level object; startRecordInParent then creates the root
            // record.
            JsonRecord parentRecord = _jsonRecordStack.findParent(currentSchema, parentInfo);
            if(parentRecord == null && _log.isDebugEnabled()) {
                _log.debug(new StringBuilder("[JSON-O]\n").append(currentSchema).toString());
            }
            startRecordInParent(parentRecord, currentSchema, parentInfo);
        }
    }

    /**
     * Resolves which member of the choice field's union matches currentSchema. If the parent
     * already matches that name and alternative, nothing is added and null is returned, so a
     * repeated start does not nest a second container. For an array alternative, an array named
     * after the schema is opened and an object for currentSchema is added inside it. Otherwise a
     * plain object with the alternative schema is added under the parent.
     */
    protected JsonRecord startRecordAlternative(JsonRecord parentRecord, Schema.Field choiceField, Schema currentSchema) {
        Schema alternativeSchema = AvroSchemaUtils.getAlternativeBySchema(choiceField.schema(), currentSchema);
        if (parentRecord.match(currentSchema.getName(), alternativeSchema)) {
            return null;
        }
        if (AvroSchemaUtils.isArray(alternativeSchema)) {
            JsonRecord yetAnotherRecord = startArray(parentRecord, currentSchema.getName(), alternativeSchema);
            return addRecord(JsonRecord.instance(yetAnotherRecord).avro(currentSchema).json(aJson(false)).validate(), false);
        }
        return addRecord(JsonRecord.instance(parentRecord).json(aJson(false)).avro(alternativeSchema).validate(), false);
    }

    @Override
    public void startPrimitive(Schema primitiveSchema, SaxWriter.ParentInfo parentInfo) {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[S-P] ").append(JsonRecord.effectiveLabel(primitiveSchema, parentInfo)).toString());
        }
        // A field marked invisible produces no output and opens no container.
        if (parentInfo._field != null && AvroSchemaUtils.isInvisible(parentInfo._field)) {
            return;
        }
        // Inside a dimension this method adds no value itself. It only opens a new sub-array, by
        // passing a null node to force creation, when the top dimension reports that the array
        // schema is its parent array. The values arrive later through writePrimitive.
        if (parentInfo instanceof SaxWriter.ParentDimensionInfo) {
            JsonRecord parentDimension  = _dimensionStack.peek();
            Schema childAvroSchema      = getDimensionArraySchema(primitiveSchema, parentInfo);
            String childDimension       = JsonRecord.originalName(primitiveSchema, parentInfo);
            //dimension label [ "label_1", "label_2" ] = two mpt !!!!
            if (parentDimension.isParentArrayDimension(childAvroSchema)) {
                addSubDimension(parentDimension, childDimension, childAvroSchema, null);
            }
            return;
        }
        // Two checks run in turn: first for an array alternative of a choice, then, through the
        // assignment inside the else-if, for an array alternative of an array of choices. When
        // either finds a schema, an array named after the primitive schema is opened under the
        // choice record.
        Schema arrayAlternativeSchema = JsonRecord.riseArrayAlternativeSchemaOfChoice(primitiveSchema, parentInfo);
        if (arrayAlternativeSchema != null) {
            JsonRecord choiceRecord = _jsonRecordStack.findParent(arrayAlternativeSchema, parentInfo);
            startArray(choiceRecord, primitiveSchema.getName(), arrayAlternativeSchema);
        } else if ((arrayAlternativeSchema = JsonRecord.riseArrayAlternativeSchemaOfArrayChoice(primitiveSchema, parentInfo)) != null) {
            JsonRecord choiceRecord = _jsonRecordStack.findParent(arrayAlternativeSchema, parentInfo);
            startArray(choiceRecord, primitiveSchema.getName(), arrayAlternativeSchema);
        } else {
            // For any other primitive, startPrimitiveInParent decides whether an enclosing array
            // is needed; if none is, the value is later written inline.
            JsonRecord parentRecord = _jsonRecordStack.findParent(primitiveSchema, parentInfo);
            startPrimitiveInParent(parentRecord, parentInfo._field, parentInfo._key, parentInfo._valueSchema);
        }
    }

    /**
     * Like startRecordAlternative, it returns null when the parent already matches. Otherwise it
     * always adds a record for the choice field itself, as a JSON array when the field is an
     * array. It opens and returns an inner array only when the chosen alternative is an array, and
     * returns null in every other case.
     */
    protected JsonRecord startPrimitiveChoice(JsonRecord parentRecord, Schema.Field choiceField, Schema currentSchema) {
        Schema alternativeSchema = AvroSchemaUtils.getAlternativeBySchema(choiceField.schema(), currentSchema);
        if(parentRecord.match(currentSchema.getName(), alternativeSchema)) {
            return null;
        }
        //choice
        JsonRecord mayBeArray = addRecord(JsonRecord.instance(parentRecord).json(aJson(AvroSchemaUtils.isArray(choiceField))).avro(choiceField).validate(), false);
        if (AvroSchemaUtils.isArray(alternativeSchema)) {
            return startArray(mayBeArray, currentSchema.getName(), alternativeSchema);
        }
        return null;
    }

    @Override
    public void endDimension(Schema currentSchema, SaxWriter.ParentInfo parentInfo) {
        Schema dimensionSchema = getDimensionArraySchema(currentSchema, parentInfo);
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[E-D] ").append(dimensionSchema).toString());
        }
        popDimension(dimensionSchema);
    }

    @Override
    public void endRecord(Schema currentSchema, SaxWriter.ParentInfo parentInfo) {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[E-R] ").append(JsonRecord.effectiveLabel(currentSchema, parentInfo)).toString());
        }
        // Records inside a dimension are closed together with their dimension array; all other
        // records go through popJsonRecord.
        if (parentInfo instanceof SaxWriter.ParentDimensionInfo) {
            Schema dimensionSchema = getDimensionArraySchema(currentSchema, parentInfo);
            popDimension(dimensionSchema);
        } else {
            popJsonRecord(currentSchema, parentInfo);
        }
    }

    /**
     * Pops _dimensionStack down to and including the first entry whose array matches the schema,
     * then does the same on _jsonRecordStack with a separate search. If there is no match, the
     * stack is emptied. For example, with dimensions [inner, left] on top and left's schema, inner
     * and then left are popped. The return value is the last dimension popped, or null if that
     * stack was already empty.
     */
    protected JsonRecord popDimension(Schema dimensionSchema) {
        JsonRecord popDimension = null;
        while (!_dimensionStack.isEmpty()) {
            popDimension = _dimensionStack.pop();
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder("\t-D-\t").append(popDimension).toString());
            }
            if (popDimension != null && popDimension.matchArray(dimensionSchema)) {
                break;
            }
        }
        JsonRecord popRecord = null;
        while (!_jsonRecordStack.isEmpty()) {
            popRecord = _jsonRecordStack.pop();//this pop is an artifact due to dimension
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder("\t-R-\t").append(popRecord).toString());
            }
            if (popRecord.matchArray(dimensionSchema)) {
               break;
            }
        }
        return popDimension;
    }

    protected JsonRecord startRecordInParent(JsonRecord parentRecord, Schema currentSchema, SaxWriter.ParentInfo parentInfo) {
        // Only when both arguments are null is a root object created. Past this check parentInfo
        // is dereferenced, so a non-null parentRecord needs a non-null parentInfo. A map key takes
        // precedence over a field, and a field's record uses its unwrapped schema and original
        // name.
        if(parentRecord == null && parentInfo == null) {
            return addRecord(JsonRecord.instance(null).json(aJson(false)).avro(currentSchema).validate(), false);
        } else if (parentInfo._key != null) {
            return startMapEntry(parentRecord, parentInfo, currentSchema);
        } else if (parentInfo._field != null) {
            return addRecord(parentRecord, AvroSchemaUtils.unpackNullableUnion(parentInfo._field.schema()), AvroSchemaUtils.getOriginalName(parentInfo._field));
        }
        //TODO union maybe?
        throw new IllegalAccessError(new StringBuilder("currentSchema").append(currentSchema).toString());
    }

    protected JsonRecord startMapEntry(JsonRecord parentRecord, SaxWriter.ParentInfo parentInfo, Schema currentSchema) {
        // The kind of the parent map decides the entry. A map of arrays opens an array named by
        // the key, and a map of records adds an object. A map of choices resolves the alternative
        // from the map's value union and makes a JSON array only for an ARRAY alternative. For an
        // array of maps, an element object is added first and the entry is then nested inside it
        // under the key. Null means no case applied and nothing was added.
        if (parentRecord.isMapOfArray()) {
            return startArray(parentRecord, parentInfo._key, parentInfo._valueSchema);
        } else if (parentRecord.isMapOfRecord()) {
            return addRecord(JsonRecord.instance(parentRecord).name(parentInfo._key).json(aJson(false)).avro(parentInfo._valueSchema).validate(), false);
        } else if (parentRecord.isMapOfChoice()) {
            Schema alternativeSchema = AvroSchemaUtils.getAlternativeBySchema(parentRecord.avroSchemaOfMapValue(), currentSchema);
            return addRecord(JsonRecord.instance(parentRecord).name(parentInfo._key).json(aJson(alternativeSchema.getType()==Schema.Type.ARRAY)).avro(alternativeSchema).validate(), false);
        } else if (parentRecord.isArrayOfMap()) {
            JsonRecord mapRecord = addRecord(JsonRecord.instance(parentRecord).json(aJson(false)).avro(parentRecord.avroSchemaOfArrayElement()).validate(), false);
            //I don't know if it should stay there !!!
            return addRecord(JsonRecord.instance(mapRecord).name(parentInfo._key).json(aJson(currentSchema.getType()==Schema.Type.ARRAY)).avro(currentSchema).validate(), false);
        }
        return null;
    }

    /**
     * called on start primitive
     *
     * either in an array or nested maps
     * {@code
     * <array key="a">
     *  <map key="a:1">
     *   <primitive key="a:1:x"/>
     *  </map>
     * </array>
     * }
     * <p>
     * OR any other case the value will be inlined:
     * {@code
     *
     * <primitive key="x1"/>
     * <primitive key="x2"/>
     * }
     *
     * Fields are rather straight foward to deal with since it's simply about wrapping them in an array ...
     */
    protected Object startPrimitiveInParent(JsonRecord parentRecord,
            final Schema.Field   fieldInParentRecord,
            final String  keyInParentMap,
            final Schema  valueSchemaInParentMap) {

        // An array field opens an array under the field's plain name, not its original name. A
        // keyed primitive in a map of arrays opens an array under the key with the map's value
        // schema. Null means no container is needed.
        if (fieldInParentRecord != null && AvroSchemaUtils.isArray(fieldInParentRecord)) {
            return startArray(parentRecord, fieldInParentRecord.name(), fieldInParentRecord.schema());
        } else if (keyInParentMap != null && parentRecord.isMapOfArray()) {// isMap is automatic here ...
            return startArray(parentRecord, keyInParentMap, valueSchemaInParentMap);
        }
        return null;
    }

    /**
     * may be array / map / record / union
     *
     * @param elementSchema
     * @param quoted
     * @param parentInfo
     */
    protected JsonRecord writePrimitiveInParent(JsonRecord parentRecord,
            Schema elementSchema,
            final String quoted,
            SaxWriter.ParentInfo parentInfo) {
        // Each branch converts the text with JsonRecord.toJsonNode, using a different schema. A
        // map of arrays of primitives appends to the child array under the key, using the element
        // type of the value schema. A map of primitives sets the value under the key. An array of
        // non-primitives that is not an array of choices gets a new object per value holding one
        // member. Otherwise the value becomes a member of the parent under its original name.
        if (parentRecord.isMapOfArrayOfPrimitive()) {
            return parentRecord.addInChildArray(parentInfo._key, JsonRecord.toJsonNode(parentInfo._valueSchema.getElementType(), quoted));
        } else if (parentRecord.isMapOfPrimitive()) {
            return parentRecord.addJsonChild(parentInfo._key, JsonRecord.toJsonNode(parentInfo._valueSchema, quoted));
        } else if (parentRecord.isArrayOfNonPrimitive() && !parentRecord.isArrayOfChoice()) {//in this case a new record is always created, might just write one ...
            JsonRecord currentRecord = addRecord(JsonRecord.instance(parentRecord).json(aJson(false)).avro(elementSchema).validate(), false);
            currentRecord.addJsonChild(JsonRecord.originalName(elementSchema, parentInfo), JsonRecord.toJsonNode(elementSchema, quoted));
            return currentRecord;
        } else {
            return parentRecord.addJsonChild(JsonRecord.originalName(elementSchema, parentInfo), JsonRecord.toJsonNode(elementSchema, quoted));
        }
   }

    protected JsonRecord startMapInParent(JsonRecord parentRecord,
            Schema elementSchema,
            SaxWriter.ParentInfo parentInfo) {

        // An alternative inside an array of choices becomes an object named from the element
        // schema alone. A map of choices is handled as in startMapEntry.
        if (parentRecord.isArrayOfChoice()) {
            //<array o:ArrayOfChoice="choice"><choice/></array>
            String  alternativeName     = JsonRecord.originalName(elementSchema, null);//choice has no original name anyway ...
            JsonRecord  alternativeMapRecord    = addRecord(JsonRecord.instance(parentRecord).name(alternativeName).json(aJson(false)).avro(elementSchema).validate(), false);
            return alternativeMapRecord;
        } else if (parentRecord.isMapOfChoice()) {
            Schema alternativeSchema = AvroSchemaUtils.getAlternativeBySchema(parentRecord.avroSchemaOfMapValue(), elementSchema);
            return addRecord(JsonRecord.instance(parentRecord).name(parentInfo._key).json(aJson(alternativeSchema.getType()==Schema.Type.ARRAY)).avro(alternativeSchema).validate(), false);
        } else {
            Schema  schema = JsonRecord.resolveSchema(elementSchema, parentInfo);
            String  elementName = JsonRecord.originalName(elementSchema, parentInfo);
            // When the parent is already the array of maps for this key and schema, nothing is
            // added and null is returned. Otherwise an ARRAY schema goes through startMapInArray
            // and anything else becomes a named object.
            if(parentRecord.isArrayOfMap(parentInfo._key, elementSchema)) {
                return null;
            } else {
                return schema.getType() == Schema.Type.ARRAY ? startMapInArray(parentRecord, elementName, schema) : addRecord(JsonRecord.instance(parentRecord).name(elementName).json(aJson(false)).avro(schema).validate(), false);
            }
        }
    }

    protected JsonRecord startMapInArray(JsonRecord parentRecord, String elementName, Schema schema) {
        // Opens the array, then adds and returns an object for the array's element type under the
        // same name.
        JsonRecord arrayRecord = startArray(parentRecord, elementName, schema);
        return addRecord(JsonRecord.instance(arrayRecord).name(elementName).json(aJson(false)).avro(schema.getElementType()).validate(), false);
    }

    /**
     * Pops from the stack the current Json container
     *
     * @param schema
     * @param parentInfo
     * @return
     */
    protected JsonRecord popJsonRecord(Schema schema, SaxWriter.ParentInfo parentInfo) {
        // The kind of parentInfo decides how far to pop. Without parentInfo, the stack is searched
        // by name. A field may leave its array open, and a map key always pops exactly one. With
        // none of these, nothing is popped and null is returned.
        if (parentInfo == null){
            return pop(schema);
        } else if (parentInfo._field != null) {
            return pop(parentInfo._field);
        } else if (parentInfo._key != null) {
            return _jsonRecordStack.pop();
        }
        return null;
    }

    protected JsonRecord pop(Schema.Field fieldInParent) {
        // The top is kept, and null returned, when it is an array built from this field, so later
        // elements of that field still find it. In every other case, including a null last record,
        // the top is popped.
        return _jsonRecordStack._lastJsonRecord == null || !_jsonRecordStack._lastJsonRecord.isArrayFromField(fieldInParent) ? _jsonRecordStack.pop() : null;
    }

    /**
     * stack is inverted we loop until we find schema.
     * In a record it should the next
     * maybe we need to trash ...
     *
     * @param schema
     * @return
     */
    protected JsonRecord pop(Schema schema) {
        // Pops until it removes the record whose name equals the schema's original name, and
        // returns that record. For example, with [b, a, root] from the top and name "a", it pops
        // b, then a, and returns a. If the stack runs empty first, null is returned and every
        // entry has been discarded.
        JsonRecord lastJsonRecord ;
        String elementName = AvroSchemaUtils.getOriginalName(schema);
        do {
            if(_jsonRecordStack.isEmpty()) {
                return null;
            }
            lastJsonRecord = _jsonRecordStack.pop();
        } while (!lastJsonRecord.name().equals(elementName));
        return lastJsonRecord;
    }

    @Override
    public void endMap(Schema currentSchema, SaxWriter.ParentInfo parentInfo) {
        if (_log.isDebugEnabled()) {
            _log.debug("\t[E-M] "+JsonRecord.effectiveLabel(currentSchema, parentInfo));
        }
        JsonRecord last = _jsonRecordStack.peek();
        // The key and value schema describe a map entry; without them the field's name and schema
        // are used.
        String  mapName = parentInfo._key == null ? parentInfo._field.name() : parentInfo._key;
        Schema  mapSchema = parentInfo._valueSchema == null ? parentInfo._field.schema() : parentInfo._valueSchema;
        //record in map of record
        boolean isNestedObject = last.match(mapName, mapSchema);
        // The top is popped only when it matches this map's name and schema; otherwise the stack
        // is left unchanged.
        if (isNestedObject) {
            _jsonRecordStack.pop();
        }
    }

    @Override
    public void startMap(Schema elementSchema, SaxWriter.ParentInfo parentInfo) {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[S-M] ").append(JsonRecord.effectiveLabel(elementSchema, parentInfo)).toString());
        }
        JsonRecord parentRecord = _jsonRecordStack.findParent(elementSchema, parentInfo);
        // The record returned by startMapInParent is not needed here.
        startMapInParent(parentRecord, elementSchema, parentInfo);
    }

    @Override
    public void writePrimitive(Schema elementSchema, char[] chars, int start, int len, SaxWriter.ParentInfo parentInfo) {
        // Copies chars[start, start + len) into a string; conversion to a JSON number, string or
        // other value happens later in toJsonNode according to the schema.
        String quoted = new String(chars, start, len); //TODO handle string / primitive preg match or inspect avro Schema type
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("\t[W-P] ").append(quoted).toString());
        }
        JsonRecord parentRecord = _jsonRecordStack.peek();
        // When the record stack is empty, the value has no container and is dropped.
        if(parentRecord != null) { //nested record has no parent, it is just stupid
            writePrimitiveInParent(parentRecord, elementSchema, quoted, parentInfo);
        }
    }

}
