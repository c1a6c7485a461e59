/*
 * Pairs a Jackson JSON node with an Avro schema and a name, and links each record to a parent, so
 * that JSON can be read or built as a tree that follows the schema. The static helpers work from a
 * SaxWriter ParentInfo to resolve an element's label and schema and to find out whether a schema
 * is an alternative of a choice field. Instance methods pick the union alternative that a JSON
 * node fits by its shape (object, array, value or null) and find JSON children by field name, with
 * a normalized-name fallback. They also write child nodes into the ObjectNode or ArrayNode of the
 * parent. Records are made with instance(parent), then given json(...) and avro(...), and then
 * addToParent() attaches the finished node. avro(Schema) reads the JSON node when it derives the
 * name, and most predicates read avroSchema without a null check, so this call order matters.
 */
package org.talend.transform.io.json;

import static org.apache.avro.Schema.Type.ARRAY;
import static org.apache.avro.Schema.Type.MAP;
import static org.apache.avro.Schema.Type.NULL;
import static org.apache.avro.Schema.Type.RECORD;
import static org.talend.transform.avro.AvroSchemaUtils.getAlternativeByName;
import static org.talend.transform.avro.AvroSchemaUtils.getAlternativeBySchema;
import static org.talend.transform.avro.AvroSchemaUtils.getOriginalName;
import static org.talend.transform.avro.AvroSchemaUtils.hasField;
import static org.talend.transform.avro.AvroSchemaUtils.isArrayOfPrimitiveType;
import static org.talend.transform.avro.AvroSchemaUtils.isPrimitiveType;
import static org.talend.transform.avro.AvroSchemaUtils.unpackNullableUnion;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.BooleanNode;
import org.codehaus.jackson.node.DecimalNode;
import org.codehaus.jackson.node.DoubleNode;
import org.codehaus.jackson.node.IntNode;
import org.codehaus.jackson.node.LongNode;
import org.codehaus.jackson.node.MissingNode;
import org.codehaus.jackson.node.NullNode;
import org.codehaus.jackson.node.NumericNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;
import org.codehaus.jackson.node.ValueNode;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriter.ParentDimensionInfo;
import org.talend.transform.io.SaxWriter.ParentInfo;

/**
 * Mutable node with fluent setters. A record is configured in place by chained calls, and it has
 * no public constructor.
 */
public class JsonRecord {

    /**
     * Key under which this record's JSON is put into an object parent. It is also compared exactly
     * by match(String, Schema), so it must be set before that call.
     */
    private String name;

    private JsonNode jsonNode;

    /**
     * Stored with any nullable union already unpacked by both avro(...) setters, so the type
     * checks below see the real type.
     */
    private Schema avroSchema;

    /**
     * Receives this record's JSON in addToParent(). It is null for a root record, and that makes
     * addToParent() a no-op.
     */
    private JsonRecord parent;

    //Whether a dimension or containing node has an open sub-dimension.
    private boolean hasOpenSubDimension;

    /**
     * The choice case is checked before the alternative case, so a schema that is the parent
     * choice field itself gets the label resolved from the field. Only the alternative case passes
     * null to originalName, which yields the alternative schema's own original name. Every other
     * case resolves from the parent field and key.
     */
    public static String effectiveLabel(Schema elementSchema, ParentInfo parentInfo) {
        // manage tag name
        boolean isChoice = isChoice(elementSchema, parentInfo);
        boolean isAlternative = isAlternativeSchemaOfChoice(elementSchema, parentInfo);
        boolean isDimension = parentInfo instanceof ParentDimensionInfo;

        String elementName = null;
        if (isChoice) {
            elementName = originalName(elementSchema, parentInfo);
        } else if (isAlternative) {
            elementName = originalName(elementSchema, null);
        } else if (isDimension) {
            elementName = originalName(elementSchema, parentInfo);
        } else {
            elementName = originalName(elementSchema, parentInfo);
        }

        return elementName;
    }

    /**
     * Without a parent, and for a non-primitive alternative of the parent's choice field, the
     * schema's own original name is used. A primitive alternative has no meaningful name of its
     * own, so it falls through to resolveElementOriginalName with the parent field and key.
     */
    public static String originalName(Schema elementSchema, ParentInfo parentInfo) {
        if (parentInfo == null) {
            return AvroSchemaUtils.getOriginalName(elementSchema);
        }

        if (isAlternativeSchemaOfChoice(elementSchema, parentInfo) && !isPrimitiveType(elementSchema)) {
            return AvroSchemaUtils.getOriginalName(elementSchema);
        } else {
            return AvroSchemaUtils.resolveElementOriginalName(elementSchema, parentInfo._field, parentInfo._key);
        }
    }

    /**
     * True only when the field's schema is a choice and getAlternativeBySchema finds
     * alternativeSchema among its alternatives. A null field gives false.
     */
    private static boolean isAlternative(Schema alternativeSchema, Field choiceField) {
        boolean isChoiceField = choiceField != null && AvroSchemaUtils.isChoice(choiceField.schema());
        if (isChoiceField) {
            if (getAlternativeBySchema(choiceField.schema(), alternativeSchema) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requires an array parent field whose element type, after unpacking a nullable union, is a
     * choice. It then looks for an array alternative whose element type is the very same Schema
     * instance. Example: for a field array<union{array<A>, B}>, the element schema A gives true,
     * but B gives false because B is not an array alternative.
     */
    public static boolean isElementOfArrayAlternative(Schema elementSchema, ParentInfo choiceParentInfo) {
        if (choiceParentInfo == null || choiceParentInfo._field == null
                || !AvroSchemaUtils.isArray(choiceParentInfo._field)) {
            return false;
        }

        Schema choiceSchema = unpackNullableUnion(choiceParentInfo._field.schema()).getElementType();
        if (!AvroSchemaUtils.isChoice(choiceSchema)) {
            return false;
        }

        for (Schema alternativeSchema : choiceSchema.getTypes()) {
            if (AvroSchemaUtils.isArray(alternativeSchema) && alternativeSchema.getElementType() == elementSchema) {
                return true;
            }
        }

        return false;
    }

    /**
     * The result depends only on the parent field: true when its schema is an array whose element
     * type is a choice. The field schema is not unpacked here, and choiceParentInfo and its field
     * must be non-null.
     */
    public static boolean isAlternativeSchemaOfArrayChoice(Schema alternativeSchema, ParentInfo choiceParentInfo) {
        if (AvroSchemaUtils.isArray(choiceParentInfo._field.schema())
                && AvroSchemaUtils.isChoice(choiceParentInfo._field.schema().getElementType())) {
            return true;
        }
        return false;
    }

    /**
     * A null ParentInfo yields false, because the null field is handed on to isAlternative.
     */
    public static boolean isAlternativeSchemaOfChoice(Schema alternativeSchema, ParentInfo choiceParentInfo) {
        return isAlternative(alternativeSchema, choiceParentInfo == null ? null : choiceParentInfo._field);
    }

    /**
     * Tries the name lookup of AvroSchemaUtils first. It then compares original names, and for an
     * array of non-primitive elements it uses the element's original name. Example: an alternative
     * array<Item>, where Item has original name "item", is found by "item". The first match wins,
     * null means no alternative fits, and alternativeName must not be null.
     */
    private static Schema alternativeSchema(Schema choiceSchema, String alternativeName) {
        Schema alternativeSchema = getAlternativeByName(choiceSchema, alternativeName);
        if (alternativeSchema != null) {
            return alternativeSchema;
        }

        for (Schema altSchema : choiceSchema.getTypes()) {
            String altName =
                    Type.ARRAY == altSchema.getType() && !isPrimitiveType(altSchema.getElementType())
                            ? getOriginalName(altSchema.getElementType()) : getOriginalName(altSchema);
            if (alternativeName.equals(altName)) {
                return altSchema;
            }
        }

        return null;
    }

    /**
     * The parent's choice field must be the same Schema instance as schema. An equal but separate
     * schema does not count.
     */
    private static boolean isChoice(Schema schema, ParentInfo parentInfo) {
        boolean isChoiceField = parentInfo != null && parentInfo._field != null
                && AvroSchemaUtils.isChoice(parentInfo._field.schema());
        if (isChoiceField && parentInfo._field.schema() == schema) {
            return true;
        }

        return false;
    }

    /**
     * Calls getTypes(), which Avro supports only on union schemas. The result is true only when
     * every alternative passes the primitive test with its second argument set to true.
     */
    public static final boolean isPrimitiveChoice(Field choiceField) {
        for (Schema alternativeSchema : choiceField.schema().getTypes()) {
            if (!isPrimitiveType(alternativeSchema, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Alternatives of the parent choice are returned as they are. Otherwise each later non-null
     * source overrides the earlier one, so the field schema beats the array schema, which beats
     * the value schema, which beats elementSchema. Example: a ParentInfo that has both
     * _arraySchema and _field resolves to the field's schema, unpacked.
     */
    public static Schema resolveSchema(Schema elementSchema, ParentInfo parentInfo) {
        if (isAlternativeSchemaOfChoice(elementSchema, parentInfo)) {
            return elementSchema;
        }

        Schema schema = elementSchema;

        if (parentInfo != null && parentInfo._valueSchema != null) {
            schema = parentInfo._valueSchema;
        }

        if (parentInfo != null && parentInfo._arraySchema != null) {
            schema = parentInfo._arraySchema;
        }

        if (parentInfo != null && parentInfo._field != null && parentInfo._field.schema() != null) {
            schema = parentInfo._field.schema();
        }

        return unpackNullableUnion(schema);
    }

    /**
     * Returns null unless elementSchema is the element of an array alternative. It then looks up,
     * by elementSchema's name, the alternative of the field's unpacked choice element type.
     */
    public static Schema riseArrayAlternativeSchemaOfArrayChoice(Schema elementSchema, ParentInfo parentInfo) {
        if (!isElementOfArrayAlternative(elementSchema, parentInfo)) {
            return null;
        }
        return getAlternativeByName(unpackNullableUnion(parentInfo._field.schema()).getElementType(),
                elementSchema.getName());
    }

    // Returns the matching alternative of the choice only when it is an array.
    public static Schema riseArrayAlternativeSchemaOfChoice(Schema elementSchema, ParentInfo parentInfo) {
        if (!isAlternativeSchemaOfChoice(elementSchema, parentInfo)) {
            return null;
        }

        // isAlternativeSchemaOfChoice has already established that the parent field is a choice,
        // so the lookup by name runs on the field schema directly.
        Schema alternativeSchema = getAlternativeByName(parentInfo._field.schema(), elementSchema.getName());

        if (AvroSchemaUtils.isArray(alternativeSchema)) {
            return alternativeSchema;
        }

        return null;
    }

    public String name() {
        return name;
    }

    /**
     * A name set here before avro(...) is kept, because both avro setters only derive a name when
     * none is set.
     */
    public JsonRecord name(String name) {
        this.name = name;
        return this;
    }

    public JsonNode json() {
        return jsonNode;
    }

    public JsonRecord json(JsonNode node) {
        this.jsonNode = node;
        return this;
    }

    /**
     * The field's schema is unpacked from a nullable union. The field's original name is used only
     * when no name was set before.
     */
    public JsonRecord avro(Field fieldInParentRecord) {
        this.avroSchema = unpackNullableUnion(fieldInParentRecord.schema());
        this.name = name == null ? getOriginalName(fieldInParentRecord) : name;
        return this;
    }

    /**
     * isArray() also needs jsonNode to be an ArrayNode, so json(...) must be called first for an
     * array to be named from its "talend.original.name" property or its element's original name.
     * With no JSON node set, instanceof gives false and the schema's own original name is used.
     */
    public JsonRecord avro(Schema schema) {
        this.avroSchema = unpackNullableUnion(schema);
        if (name == null) {
            if (isArray()) {
                name = avroSchema.getProp("talend.original.name") != null ? avroSchema.getProp("talend.original.name")
                        : getOriginalName(avroSchema.getElementType());
            } else {
                name = getOriginalName(avroSchema);
            }
        }
        return this;
    }

    public List<Field> avroFields() {
        return avroSchema.getFields();
    }

    /**
     * Constructor access goes only through here, since the constructor is private. Pass null for a
     * root record.
     */
    public static final JsonRecord instance(JsonRecord parent) {
        return new JsonRecord(parent);
    }

    /**
     * Primitive schemas are accepted without looking at the JSON. An object node needs a record,
     * map or union schema, and an array node needs an array or a choice schema. Value and null
     * nodes pass as they are. Failures throw IllegalStateException, and the message formats this
     * record through toString(), that is, its name. jsonNode must be non-null when the schema is
     * not primitive.
     */
    public JsonRecord validate() {
        boolean isPrimitive = isPrimitiveType(avroSchema);
        if (isPrimitive) {
            return this;
        }

        if (jsonNode.isObject() && (avroSchema.getType() != RECORD && avroSchema.getType() != MAP && avroSchema.getType() != Type.UNION)) {
            throw new IllegalStateException(Messages.getMessage("Json.Inconsistent.Record", this));
        }
        if (jsonNode.isArray() && (avroSchema.getType() != ARRAY && !AvroSchemaUtils.isChoice(avroSchema))) {
            throw new IllegalStateException(Messages.getMessage("Json.Inconsistent.Array", this));
        }
        return this;
    }

    private JsonRecord(JsonRecord parent) {
        this.parent = parent;
    }

    /**
     * Returns the bare name, which is what appears in the validate() messages.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Builds a one-line description from the first three letters of the Avro type name, or CHO for
     * a choice, then the name and the JSON. Example: a record named person gives "REC :: person",
     * a tab, ">> " and the JSON text.
     */
    public String info() {
        return new StringBuilder(AvroSchemaUtils.isChoice(avroSchema) ? "CHO" : avroSchema.getType().name().substring(0, 3)).append(" :: ")
                .append(name).append("\t>> ").append(jsonNode).toString();
    }

    /**
     * Only object nodes can have named children. ObjectNode.get returns null for an absent key, so
     * that case gives false.
     */
    public boolean hasJsonChild(String fieldName) {
        return (jsonNode instanceof ObjectNode && ((ObjectNode) jsonNode).get(fieldName) != null);
    }

    /**
     * In an alternative record context, the object is expected to wrap the record under the
     * record's original name, for example {"Person": {"age": 3}}. The lookup first descends
     * through that key. path() never returns null: absent keys give a MissingNode, which the check
     * below relies on.
     */
    public JsonNode getJsonChild(Field fieldInParentRecord, boolean alternativeRecordContext) {
        String fieldName = getOriginalName(fieldInParentRecord);

        JsonNode node = jsonNode;
        if (alternativeRecordContext) {
            node = node.path(getOriginalName(avroSchema));
        }

        JsonNode fieldNode = node.path(fieldName);

        // A missing node here means no JSON key equals the original field name, so the lookup
        // falls back to a normalized key match on the node searched above.
        if (fieldNode instanceof MissingNode) {

            // HACK: try to find the field raw name from the json data. If the avro field name is different from the original
            // name, "jsonNode.path(fieldName)" returns a missing node even if the field exists.

            fieldNode = tryToFindFieldNode(node, fieldNode, fieldName);
        }

        return fieldNode;
    }

    /**
     * Looks for a JSON field whose name, trimmed and with spaces replaced by underscores, equals the given field name.
     */
    protected JsonNode tryToFindFieldNode(JsonNode parentNode, JsonNode fieldNode, String fieldName) {
        JsonNode node = fieldNode;
        // The first JSON key that normalizes to fieldName wins. Example: " first name " is trimmed
        // and then becomes "first_name". If no key matches, the MissingNode that was passed in is
        // returned unchanged.
        Iterator<String> jsonFieldNames = parentNode.getFieldNames();
        while (jsonFieldNames.hasNext()) {
            String jsonFieldName = jsonFieldNames.next();
            // The regex replaces only literal spaces. Tabs and other whitespace inside a key stay,
            // and trim() removes them only at the ends.
            if (jsonFieldName.trim().replaceAll(" ", "_").equals(fieldName)) {
                node = parentNode.path(jsonFieldName);
                break;
            }
        }
        return node;
    }

    public JsonNode jsonNodes() {
        return jsonNode;
    }

    /**
     * toString() gives the JSON form, so a text node comes out quoted. The regex strips one
     * leading and one trailing quote. Example: the JSON text "abc" in quotes becomes abc. Escapes
     * inside the value stay in their JSON form.
     */
    public String jsonText() {
        String text = jsonNode.toString();
        return text.replaceAll("^\"|\"$", "");
    }

    /**
     * Iterates the key/value pairs of an object node.
     */
    public Iterator<Entry<String, JsonNode>> jsonFields() {
        return jsonNode.getFields();
    }

    /**
     * For an array, childName is ignored and the first element is returned, or null when the array
     * is empty. For an object, the named child is returned. Missing children and other node kinds
     * all give null.
     */
    public JsonNode getJsonArrayChild(String childName) {
        JsonNode child = null;
        if (jsonNode.isArray()) {
            ArrayNode arrayNode = (ArrayNode) jsonNode;
            child = arrayNode.size() > 0 ? arrayNode.get(0) : null;
        } else if (jsonNode.isObject()) {
            ObjectNode objectNode = (ObjectNode) jsonNode;
            child = objectNode.path(childName);
        }
        return child == null || child.isMissingNode() ? null : child;
    }

    public boolean hasOpenSubDimension() {
        return hasOpenSubDimension;
    }

    public void hasOpenSubDimension(boolean hasOpenSubDimension) {
        this.hasOpenSubDimension = hasOpenSubDimension;
    }

    /**
     * Compares Schema instances by identity after unpacking nullable unions. Two nulls match, and
     * one null does not. Example: union{null, Rec} matches the same Rec instance.
     */
    private boolean match(Schema schemaA, Schema schemaB) {
        if (schemaA == null && schemaB == null) {
            return true;
        }

        if (schemaA == null || schemaB == null) {
            return false;
        }

        if (unpackNullableUnion(schemaA) == unpackNullableUnion(schemaB)) {
            return true;
        }

        return false;
    }

    /**
     * Only array schemas can match. The given schema may be the array schema itself, with nullable
     * unions unpacked, or the exact element schema instance.
     */
    public boolean matchArray(Schema schema) {
        if ((avroSchema.getType() == ARRAY)
                && (match(avroSchema, schema) || (avroSchema.getElementType() == schema))) {
            return true;
        }

        return false;
    }

    /**
     * Compares against the field's Avro name, not its original name. isArrayFromField uses the
     * original name instead.
     */
    public boolean match(Field fieldInParentRecord) {
        return match(fieldInParentRecord.name(), fieldInParentRecord.schema());
    }

    /**
     * this.name must be non-null, because equals is called on it.
     */
    public boolean match(String name, Schema schema) {
        if (this.name.equals(name) && match(this.avroSchema, schema)) {
            return true;
        }
        return false;
    }

    public boolean match(Schema schema) {
        return match(this.avroSchema, schema);
    }

    public Schema avroSchemaOfArrayElement() {
        return avroSchema.getElementType();
    }

    /**
     * The value type is unpacked from a nullable union before it is returned, unlike
     * avroSchemaOfArrayElement.
     */
    public Schema avroSchemaOfMapValue() {
        return unpackNullableUnion(avroSchema.getValueType());
    }

    /**
     * Only the given union is checked. This record's own schema is not used here.
     */
    public Schema getAlternativeSchema(JsonNode jsonNode, Schema unionSchema) {
        if (unionSchema.getType() != Type.UNION) {
            throw new IllegalArgumentException("Specified schema must be an union");
        }

        // NullNode is itself a ValueNode, so a JSON null is kept out of the value branch and
        // matches the null alternative below.
        if (jsonNode instanceof ObjectNode) {
            return getAlternativeSchemaForJsonObject(jsonNode, unionSchema);
        }

        if (jsonNode instanceof ArrayNode) {
            return getAlternativeSchemaForJsonArray(jsonNode, unionSchema);
        }

        if (jsonNode instanceof ValueNode && !(jsonNode instanceof NullNode)) {
            return getAlternativeSchemaForJsonValue(jsonNode, unionSchema);
        }

        if (jsonNode instanceof NullNode) {
            return getAlternativeSchemaForJsonNull(unionSchema);
        }

        // Any other node kind, such as a missing node, finds no alternative.
        return null;
    }

    /**
     * Needs avroSchema to be a union. It returns the first alternative, in declared order, whose
     * unpacked type fits the node's shape. Value nodes other than null never match, and the
     * alternative is returned as declared, without unpacking.
     */
    public Schema guessAlternative(JsonNode jsonNode) {
        for (Schema altSchema : avroSchema.getTypes()) {
            Type altAvroType = unpackNullableUnion(altSchema).getType();
            boolean isAlaternativeMatched = (jsonNode instanceof NullNode && altAvroType == NULL)
                    || (jsonNode instanceof ArrayNode && altAvroType == ARRAY)
                    || (jsonNode instanceof ObjectNode && (altAvroType == RECORD || altAvroType == MAP));
            if (isAlaternativeMatched) {
                return altSchema;
            }
        }
        return null;
    }

    /**
     * The element type of this array schema must be a union. Objects use the record and map rules.
     * Value nodes need a primitive alternative that matchPrimitive accepts, so a JSON null yields
     * null. Arrays take the first array alternative. Any alternative returned here is unpacked.
     */
    public Schema alternativeSchemaArrayElement(JsonNode childNode) {
        if (childNode instanceof ObjectNode) {
            return getAlternativeSchemaForJsonObject(childNode, avroSchema.getElementType());
        }

        boolean isChildJsonPrimitive = childNode instanceof ValueNode;
        boolean isChildJsonArray = childNode instanceof ArrayNode;
        for (Schema altSchema : avroSchema.getElementType().getTypes()) {
            altSchema = unpackNullableUnion(altSchema);
            if (isChildJsonPrimitive) {
                if (isPrimitiveType(altSchema) && matchPrimitive(childNode, altSchema)) {
                    return altSchema;
                }
            } else if (isChildJsonArray && altSchema.getType() == ARRAY) {
                return altSchema;
            }
        }

        return null;
    }

    /**
     * The first NULL-typed alternative in declared order is returned. The alternatives are not
     * unpacked here.
     */
    protected Schema getAlternativeSchemaForJsonNull(Schema unionSchema) {
        for (Schema altSchema : unionSchema.getTypes()) {
            if (altSchema.getType() == NULL) {
                return altSchema;
            }
        }
        return null;
    }

    /**
     * Alternatives are tried in declared order, so widening can pick an earlier one. Example: if
     * the text of 5 is classified as INT, then in union{double, int} the double alternative is
     * chosen.
     */
    protected Schema getAlternativeSchemaForJsonValue(JsonNode jsonValue, Schema unionSchema) {
        for (Schema altSchema : unionSchema.getTypes()) {
            if (isPrimitiveType(altSchema) && matchPrimitive(jsonValue, altSchema)) {
                return altSchema;
            }
        }
        return null;
    }

    /**
     * The first array alternative is returned without checking the JSON elements against its
     * element type.
     */
    protected Schema getAlternativeSchemaForJsonArray(JsonNode jsonArray, Schema unionSchema) {
        for (Schema altSchema : unionSchema.getTypes()) {
            if (altSchema.getType() == ARRAY) {
                return altSchema;
            }
        }
        return null;
    }

    /**
     * Records are tried in declared order. With exactly one record alternative, the looser
     * field-name check is tried first. Otherwise only the wrapper-name check can select a record.
     * The first map alternative is kept as a fallback and returned when no record matches, and
     * null means neither exists. Example: for union{map, RecA}, the object {"x":1} selects RecA if
     * RecA has a field x.
     */
    protected Schema getAlternativeSchemaForJsonObject(JsonNode jsonObject, Schema unionSchema) {
        Schema map = null;

        int numberOfRecord = AvroSchemaUtils.getNumberOfRecord(unionSchema);

        for (Schema altSchema : unionSchema.getTypes()) {
            altSchema = unpackNullableUnion(altSchema);
            if (altSchema.getType() == RECORD) {

                boolean match = false;
                if (numberOfRecord == 1) {
                    match = match(jsonObject, altSchema, false);
                }

                if (match || match(jsonObject, altSchema, true)) {
                    return altSchema;
                }
            } else if (altSchema.getType() == MAP) {
                if (map == null) {
                    map = altSchema;
                }
            }
        }
        return map;
    }

    protected boolean match(JsonNode jsonObject, Schema record, boolean checkWithRecordName) {
        if (checkWithRecordName) {
            // Only the first JSON key is checked against the record's original name, so an object
            // like {"Person": {...}} selects the record named Person. An empty object names no
            // record and, as in the field check below, matches any record.
            if (!jsonObject.getFields().hasNext()) {
                return true;
            }
            Map.Entry<String, JsonNode> entry = jsonObject.getFields().next();
            String recordName = getOriginalName(record);
            return entry.getKey().equals(recordName);
        }

        // Every JSON key must be a field of the record, while record fields missing from the JSON
        // are allowed. An empty object therefore matches.
        for (Iterator<Entry<String, JsonNode>> fields = jsonObject.getFields(); fields.hasNext();) {
            Entry<String, JsonNode> entry = fields.next();
            String fieldName = entry.getKey();
            if (!hasField(record, fieldName)) {
                return false;
            }
        }
        return true;
    }

    public Schema alternativeSchema(String alternativeName) {
        return alternativeSchema(avroSchema, alternativeName);
    }

    /**
     * The JSON node must be set before this call, because the parent stores this record's current
     * node.
     */
    public void addToParent() {
        if (parent != null) {
            parent.add(this);
        }
    }

    /**
     * An object parent stores the child under the child's name. An array parent appends the child
     * and ignores the name.
     */
    public JsonRecord add(JsonRecord child) {
        addJsonChild(this.jsonNode, child.name, child.jsonNode);
        return this;
    }

    /**
     * ObjectNode.put replaces an existing value under the same key. Containers that are neither
     * arrays nor objects, or null, are left unchanged.
     */
    public static void addJsonChild(JsonNode jsonNode, String childName, JsonNode childJson) {
        if (jsonNode instanceof ArrayNode) {
            ((ArrayNode) jsonNode).add(childJson);
        } else if (jsonNode instanceof ObjectNode) {
            ((ObjectNode) jsonNode).put(childName, childJson);
        }
    }

    /**
     * A missing child gives null, and addJsonChild then does nothing. A child that exists but is
     * not an array makes the cast throw ClassCastException.
     */
    public JsonRecord addInChildArray(String childName, JsonNode childJson) {
        ArrayNode arrayNode = (ArrayNode) jsonNode.get(childName);
        addJsonChild(arrayNode, childName, childJson);
        return this;
    }

    public JsonRecord addJsonChild(String childName, JsonNode childJson) {
        addJsonChild(this.jsonNode, childName, childJson);
        return this;
    }

    /**
     * Value nodes are matched to primitive schemas by kind. Booleans need BOOLEAN and text needs
     * STRING. Numbers are classified from their text and then widened. INT fits LONG, INT, DOUBLE
     * or FLOAT, LONG fits LONG or DOUBLE, and FLOAT fits FLOAT or DOUBLE. Other classifications
     * need the same type. A JSON null fits no schema.
     */
    private boolean matchPrimitive(JsonNode jsonNode, Schema avroSchema) {
        boolean isPrimitiveJson = jsonNode instanceof ValueNode;
        boolean isPrimitiveAvro = isPrimitiveType(avroSchema);

        if (isPrimitiveJson && isPrimitiveAvro) {
            Type avroType = avroSchema.getType();

            if (jsonNode instanceof BooleanNode) {
                if (avroType == Type.BOOLEAN) {
                    return true;
                }
                return false;
            }

            if (jsonNode instanceof TextNode) {
                if (avroType == Type.STRING) {
                    return true;
                }
                return false;
            }

            if (jsonNode instanceof NumericNode) {
                String text = ((NumericNode) jsonNode).asText();
                Type valueType = AvroSchemaUtils.getPrimitiveType(text);
                switch (valueType) {
                case INT:
                    if ((avroType == Type.LONG)
                            || (avroType == Type.INT || avroType == Type.DOUBLE || avroType == Type.FLOAT)) {
                        return true;
                    }
                    return false;
                case LONG:
                    if ((avroType == Type.LONG || avroType == Type.DOUBLE))
                        return true;
                    return false;
                case FLOAT:
                    if ((avroType == Type.FLOAT || avroType == Type.DOUBLE))
                        return true;
                    return false;
                default:
                    return valueType == avroType;
                }
            }
        }

        return false;
    }

    /**
     * Without a logical type, numeric and boolean schemas parse the text into a typed node, and
     * BYTES is parsed as an int too. Example: union{null, long} with "42" gives a LongNode.
     * Non-numeric text makes the numeric cases throw NumberFormatException. Boolean.valueOf turns
     * anything but "true", in any case, into false. A decimal logical type gives a DecimalNode,
     * and every other case keeps the text node.
     */
    public static JsonNode toJsonNode(Schema schema, String pimitiveValue) {

        TextNode node = new TextNode(pimitiveValue);

        Schema primitiveSchema = unpackNullableUnion(schema);
        String logicalType = AvroSchemaUtils.resolveLogicalType(primitiveSchema);
        Type avroType = primitiveSchema.getType();

        if (logicalType == null) {
            switch (avroType) {
            case BYTES:
                return new IntNode(Integer.valueOf(pimitiveValue));
            case INT:
                return new IntNode(Integer.valueOf(pimitiveValue));
            case LONG:
                return new LongNode(Long.valueOf(pimitiveValue));
            case FLOAT:
                return new DoubleNode(Double.valueOf(pimitiveValue));
            case DOUBLE:
                return new DoubleNode(Double.valueOf(pimitiveValue));
            case BOOLEAN:
                return BooleanNode.valueOf(Boolean.valueOf(pimitiveValue));
            default:
                break;
            }
        } else if ("decimal".equals(logicalType)) {
            return DecimalNode.valueOf(new BigDecimal(pimitiveValue));
        }

        return node;
    }

    /**
     * Needs avroSchema to be a union. It creates a child of this record with the same JSON and the
     * first matching alternative, and the name is derived from that alternative. The child is not
     * added to this record's JSON. Null means no alternative matches.
     */
    public JsonRecord alternativePrimitive() {
        for (Schema altSchema : avroSchema.getTypes()) {
            if (matchPrimitive(jsonNode, altSchema)) {
                return JsonRecord.instance(this).json(jsonNode).avro(altSchema);
            }
        }

        return null;
    }

    /**
     * The schema and the JSON must both be arrays. An array schema with a non-array node, such as
     * a missing node, gives false.
     */
    public boolean isArray() {
        return (avroSchema.getType() == ARRAY && (jsonNode instanceof ArrayNode));
    }

    public boolean isArrayOfChoice() {
        return (isArray() && AvroSchemaUtils.isChoice(avroSchema.getElementType()));
    }

    public boolean isArrayOfMap() {
        return (isArray() && (avroSchema.getElementType().getType() == MAP));
    }

    /**
     * The name is compared before anything else, so name must be non-null. The element schema is
     * compared by identity.
     */
    public boolean isArrayOfMap(String arrayName, Schema mapSchema) {
        return (name.equals(arrayName) && isArrayOfMap() && avroSchema.getElementType() == mapSchema);
    }

    public boolean isArrayOfElement(String arrayName, Schema elementSchema) {
        return (name.equals(arrayName) && (isArray() && avroSchema.getElementType() == elementSchema));
    }

    /**
     * isArrayOfMap() has already ensured the element is a map, so reading its value type is valid.
     * The comparison is by identity and without unpacking.
     */
    public boolean isArrayOfMapWithValue(Schema valueSchema) {
        return (isArrayOfMap() && (avroSchema.getElementType().getValueType() == valueSchema));
    }

    /**
     * The value types are compared after both are unpacked from nullable unions.
     */
    public boolean isMapWithValue(Schema valueSchema) {
        return avroSchema.getType() == MAP && (match(avroSchema.getValueType(), valueSchema));
    }

    public boolean isArrayOfNonPrimitive() {
        return (avroSchema.getType() == ARRAY && (jsonNode instanceof ArrayNode)
                && !isPrimitiveType(avroSchema.getElementType()));
    }

    /**
     * True for a choice holding any node that is not a value node, such as an object or an array.
     */
    public boolean isChoiceOfComplex() {
        return (AvroSchemaUtils.isChoice(avroSchema) && !(jsonNode instanceof ValueNode));
    }

    public boolean isChoiceOfObject() {
        return (AvroSchemaUtils.isChoice(avroSchema) && jsonNode instanceof ObjectNode);
    }

    public boolean isChoiceOfArray() {
        return (AvroSchemaUtils.isChoice(avroSchema) && jsonNode instanceof ArrayNode);
    }

    public boolean isChoiceOfPrimitive() {
        return (AvroSchemaUtils.isChoice(avroSchema) && jsonNode instanceof ValueNode);
    }

    /**
     * The parent must have both an array schema and array JSON, according to its isArray().
     */
    public boolean isChoiceElementInArray() {
        return (AvroSchemaUtils.isChoice(avroSchema) && parent != null && parent.isArray());
    }

    public boolean isChoiceValueInMap() {
        return (parent != null && parent.isMapOfChoice());
    }

    public boolean isMap() {
        return (avroSchema.getType() == MAP);
    }

    public boolean isPrimitive() {
        return isPrimitiveType(avroSchema);
    }

    /**
     * Both an absent JSON node and a JSON null count as missing. A null reference fails both
     * instanceof tests and gives false.
     */
    public boolean isJsonMissing() {
        if (jsonNode instanceof MissingNode || jsonNode instanceof NullNode) {
            return true;
        }
        return false;
    }

    public boolean isJsonPrimitive() {
        return jsonNode instanceof ValueNode;
    }

    public boolean isMapOfArray() {
        return (avroSchema.getType() == MAP
                && AvroSchemaUtils.isArray(unpackNullableUnion(avroSchema.getValueType())));

    }

    public boolean isMapOfArrayOfPrimitive() {
        return (avroSchema.getType() == MAP
                && isArrayOfPrimitiveType(unpackNullableUnion(avroSchema.getValueType())));

    }

    public boolean isMapOfChoice() {
        return (avroSchema.getType() == MAP
                && AvroSchemaUtils.isChoice(unpackNullableUnion(avroSchema.getValueType())));
    }

    public boolean isMapOfPrimitive() {
        // The value type is tested as declared, without the nullable-union unpacking used by the
        // neighbouring map predicates.
        return (avroSchema.getType() == MAP && isPrimitiveType(avroSchema.getValueType()));
    }

    public boolean isMapOfRecord() {
        return (avroSchema.getType() == MAP && unpackNullableUnion(avroSchema.getValueType()).getType() == RECORD);
    }

    /**
     * The field must be the very Field object of this record schema. A same-named field of another
     * record does not count.
     */
    public boolean isParentRecord(Field curField) {
        return (avroSchema.getType() == RECORD && (avroSchema.getField(curField.name()) == curField));
    }

    /**
     * Matches on the field's original name, which differs from match(Field), which uses the Avro
     * name.
     */
    public boolean isArrayFromField(Field fieldInParent) {
        return isArray() && match(getOriginalName(fieldInParent), fieldInParent.schema());
    }

    public boolean isParentArrayDimension(Schema curSchema) {
        return (isArray() && match(avroSchema.getElementType(), curSchema));
    }

    public boolean isParentMap(Field curFieldInParent) {
        // Reading the value type throws unless the schema is a map; callers test isMap() first.
        // The field is looked up in the map's record values, or in its arrays of records.
        Schema valueSchema = unpackNullableUnion(avroSchema.getValueType());
        if (valueSchema.getType() == RECORD) {
            return curFieldInParent == valueSchema.getField(curFieldInParent.name());
        } else if (valueSchema.getType() == ARRAY && valueSchema.getElementType().getType() == RECORD) {
            return curFieldInParent == valueSchema.getElementType().getField(curFieldInParent.name());
        }
        return false;
    }

    /**
     * The field must be the same Field instance as in the record that is the array's element type,
     * and the JSON must be an array as well.
     */
    public boolean isArrayOfRecordWithField(Field childField) {
        return (isArray() && (avroSchema.getElementType().getType() == RECORD)
                && (avroSchema.getElementType().getField(childField.name()) == childField));
    }

    /**
     * Needs avroSchema to be a union. Each alternative is unpacked and searched for the identical
     * Field instance.
     */
    public boolean isChoiceOfRecordWithField(Field childField) {
        for (Schema altSchema : avroSchema.getTypes()) {
            altSchema = unpackNullableUnion(altSchema);
            if (altSchema.getType() == RECORD && altSchema.getField(childField.name()) == childField) {
                return true;
            }
        }
        return false;
    }

    /**
     * The schema must be a record and the JSON must be an object. A record schema with missing or
     * null JSON gives false.
     */
    public boolean isRecord() {
        return (avroSchema.getType() == RECORD && (jsonNode instanceof ObjectNode));
    }
}
