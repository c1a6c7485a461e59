package org.talend.transform.io.json.output;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.MiscUtils;
import org.talend.transform.io.SaxWriterEventInfo.ParentDimensionInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.json.JsonTool;
import org.talend.transform.io.json.Messages;
import org.talend.transform.io.json.parse.node.JsonArrayNode;
import org.talend.transform.io.json.parse.node.JsonNode;
import org.talend.transform.io.json.parse.node.JsonObjectNode;
import org.talend.transform.io.json.parse.node.JsonValueNode;

/**
 * Pairs one JSON output node with the Avro schema it is written from and with its parent record,
 * so children can be attached or nulled in place. Names are set once: later calls to name() or
 * avro() only fill names that are still null.
 */
public class JsonRecord {

    /** name inside schema */
    private String interName;

    /** name in json */
    private String exterName;

    private JsonNode jsonNode;

    private Schema avroSchema;

    private JsonRecord parent;
    
    private boolean isNillableJsonArray;

    /**
     * A tag to mark that this record has an open sub dimension.
     */
    private boolean hasOpenSubDimension;

    /**
     * A null parent marks the root. addToParent() and nilInParent() then do not touch any parent.
     */
    public JsonRecord(JsonRecord parent) {
        this.parent = parent;
    }

    public static final JsonRecord instance(JsonRecord parent) {
        return new JsonRecord(parent);
    }

    public JsonNode json() {
        return jsonNode;
    }

    public JsonRecord json(JsonNode node) {
        jsonNode = node;
        return this;
    }

    /**
     * Set the names of this record
     * @param interName Original name in avro
     * @param exterName Name in json/xml
     * @return
     */
    public JsonRecord name(String interName, String exterName) {
        this.interName = interName;
        this.exterName = exterName;
        return this;
    }

    /**
     *  One to one mapping for the field in parent Avro record. Names not set yet are taken from the field.
     */
    public JsonRecord avro(Field fieldInParentRecord) {
        this.avroSchema = AvroSchemaUtils.unpackNullableUnion(fieldInParentRecord.schema());
        setNames(fieldInParentRecord);
        return this;
    }

    private void setNames(Field field) {
        if (exterName == null) {
            this.exterName = AvroSchemaUtils.getExternalName(field);
        }
        if (interName == null) {
            this.interName = AvroSchemaUtils.getOriginalName(field);
        }
    }

    /**
     * Map this record to the given schema, names not set yet are taken from the schema
     */
    public JsonRecord avro(Schema schema) {
        // avro(Schema) calls isArray(), which reads jsonNode, so json(node) must be called first.
        // avro(Field) has no such need.
        this.avroSchema = AvroSchemaUtils.unpackNullableUnion(schema);
        if (isArray()) {
            setNamesofArray();
        } else {
            setNames();
        }
        return this;
    }

    private void setNames() {
        if (exterName == null) {
            this.exterName = AvroSchemaUtils.getExternalName(avroSchema);
        }
        if (interName == null) {
            this.interName = AvroSchemaUtils.getOriginalName(avroSchema);
        }
    }

    private void setNamesofArray() {
        if (interName == null) {
            // The array's own "talend.original.name" property takes precedence. Without it the
            // name comes from the element type, so an array of records named Item is labelled by
            // Item's original name. The external name comes from the array schema itself.
            interName = avroSchema.getProp("talend.original.name") != null ? avroSchema.getProp("talend.original.name") : AvroSchemaUtils.getOriginalName(avroSchema.getElementType());
        }

        if (exterName == null) {
            exterName = AvroSchemaUtils.getExternalName(avroSchema);
        }
    }

    protected Schema getAvroSchema() {
        return avroSchema;
    }

    protected void setAvroSchema(Schema avroSchema) {
        this.avroSchema = avroSchema;
    }

    // --- Utils part


    /**
     * Resolve the label of an element according to its parent info
     * 
     * @param elementSchema
     * @param parentInfo
     * @return the original name of the element
     */
    public static String effectiveLabel(Schema elementSchema, ParentInfo parentInfo) {
        // A choice match wins over an alternative match. Only an alternative drops the parent info
        // and takes the schema's own original name. All other cases resolve through the parent.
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

    public static String originalName(Schema elementSchema, ParentInfo parentInfo) {
        if (parentInfo == null) {
            return AvroSchemaUtils.getOriginalName(elementSchema);
        }

        // A non-primitive alternative of a choice field keeps its own name. Primitive alternatives
        // are named from the parent field or key, like ordinary elements.
        if (isAlternativeSchemaOfChoice(elementSchema, parentInfo) && !JsonTool.isPrimitiveType(elementSchema)) {
            return AvroSchemaUtils.getOriginalName(elementSchema);

        }
        return AvroSchemaUtils.resolveElementOriginalName(elementSchema, parentInfo._field, parentInfo._key);
    }

    /**
     * Precedence: non-primitive choice alternative's own name, then the parent key, then a visible
     * parent field, then the schema's own name.
     */
    public static String externalName(Schema elementSchema, ParentInfo parentInfo) {
        if (parentInfo == null) {
            return AvroSchemaUtils.getExternalName(elementSchema);
        }

        if (isAlternativeSchemaOfChoice(elementSchema, parentInfo) && !JsonTool.isPrimitiveType(elementSchema)) {
            return AvroSchemaUtils.getExternalName(elementSchema);
        }
        if (parentInfo._key != null) {
            return parentInfo._key;
        }
        if (parentInfo._field != null && !AvroSchemaUtils.isInvisible(parentInfo._field)) {
            return AvroSchemaUtils.getExternalName(parentInfo._field);
        }

        return AvroSchemaUtils.getExternalName(elementSchema);
    }

    /**
     * test the alternative of choice in parent node
     *
     * @param alternativeSchema
     * @param choiceField
     * @return boolean
     */
    private static boolean isAlternative(Schema alternativeSchema, Field choiceField) {

        boolean isChoiceField = choiceField != null && AvroSchemaUtils.isChoice(choiceField.schema());
        // The parent field must itself be a choice and must hold this schema as one of its
        // alternatives.
        if (isChoiceField && AvroSchemaUtils.getAlternativeBySchema(choiceField.schema(), alternativeSchema) != null) {
            return true;
        }

        return false;
    }
    
    /**
     * Tests whether the element schema is the element type of an array alternative in the choice which is the element type of
     * the parent array field. Type wrappers of the alternatives are unwrapped before the test.
     * 
     * @param elementSchema of candidate element
     * @param choiceParentInfo
     * @return true if an array alternative of the choice holds this element schema
     */
	public static boolean isElementOfArrayAlternative(
			Schema elementSchema,
			ParentInfo choiceParentInfo) {
		
		if (choiceParentInfo != null && choiceParentInfo._field != null
				&& AvroSchemaUtils.isArray(choiceParentInfo._field)) {
			
			Schema choiceSchema = AvroSchemaUtils.unpackNullableUnion(choiceParentInfo._field.schema()).getElementType();
			if (!AvroSchemaUtils.isChoice(choiceSchema)) {
                return false;
            }
			
            for (Schema altSchema : choiceSchema.getTypes()) {
            	// A type wrapper is unwrapped before the array test. The element type is then
            	// compared by reference.
            	altSchema = AvroSchemaUtils.isTypeWrapper(AvroSchemaUtils.getMandatorySchema(altSchema)) ? AvroSchemaUtils.unwrapSchema(AvroSchemaUtils.getMandatorySchema(altSchema)) : altSchema;
            	altSchema = AvroSchemaUtils.getMandatorySchema(altSchema);
                if (AvroSchemaUtils.isArray(altSchema) 
                        && ((altSchema.getElementType()) == elementSchema)) {
                    return true;
                }
            }
    
        }
        return false;
    }

    public static boolean isAlternativeSchemaOfArrayChoice(Schema alternativeSchema, ParentInfo choiceParentInfo) {
        if (AvroSchemaUtils.isArray(choiceParentInfo._field.schema()) && AvroSchemaUtils.isChoice(choiceParentInfo._field.schema().getElementType()) ) {
            return true;
        }
        return false;
    }
    
    public static boolean isAlternativeSchemaOfChoice(Schema alternativeSchema, ParentInfo choiceParentInfo) {
        return isAlternative(alternativeSchema, choiceParentInfo == null ? null : choiceParentInfo._field);
    }

    /**
     * A lookup by name comes first. The fallback compares original names, where an array of
     * non-primitive elements is named by its element type. alternativeName must not be null when
     * the fallback runs.
     */
    private static Schema alternativeSchema(Schema choiceSchema, String alternativeName) {
        Schema alternativeSchema = AvroSchemaUtils.getAlternativeByName(choiceSchema, alternativeName);
        if (alternativeSchema != null) {
            return alternativeSchema;
        }

        for (Schema altSchema : choiceSchema.getTypes()) {
            String altName = Type.ARRAY == altSchema.getType() && !JsonTool.isPrimitiveType(altSchema.getElementType())
                    ? AvroSchemaUtils.getOriginalName(altSchema.getElementType()) : AvroSchemaUtils.getOriginalName(altSchema);
            if (alternativeName.equals(altName)) {
                return altSchema;
            }
        }

        return null;
    }

    /**
     * Check if current schema is a choice based on its parent info
     *
     * @param schema
     * @param parentInfo
     * @return boolean
     */
    private static boolean isChoice(Schema schema, ParentInfo parentInfo) {

        boolean isChoiceField = parentInfo != null && parentInfo._field != null && AvroSchemaUtils.isChoice(parentInfo._field.schema());
        // The schema must be the very field schema, compared by reference, not just equal to it.
        if (isChoiceField && parentInfo._field.schema() == schema) {
            return true;
        }
        return false;
    }


    /**
     * Check if a choice contains only primitive alternatives
     * 
     * @param choiceField in json schema
     * @return
     */
    public final static boolean isPrimitiveChoice(Field choiceField) {
        // choiceField must have a union schema. A union with no types counts as primitive.
        for (Schema s : choiceField.schema().getTypes()) {
            if (!AvroSchemaUtils.isPrimitiveType(s, true)) {
                return false;
            }
        }
        return true;
    }

    public static Schema resolveSchema(Schema elementSchema, ParentInfo parentInfo) {
        // Alternatives are returned as given, without unwrapping a nullable union.
        if (isAlternativeSchemaOfChoice(elementSchema, parentInfo)) {
            return elementSchema;
        }

        Schema schema = elementSchema;
        if (parentInfo != null) {
            if (parentInfo._valueSchema != null) {
                schema = parentInfo._valueSchema;
            }
            if (parentInfo._arraySchema != null) {
                schema = parentInfo._arraySchema;
            }
            // When several are set, the precedence is field schema, then array schema, then value
            // schema, then the element schema.
            if (parentInfo._field != null && parentInfo._field.schema() != null) {
                // The schema of the field takes precedence
                schema = parentInfo._field.schema();
            }
        }

        return AvroSchemaUtils.unpackNullableUnion(schema);
    }


    public static Schema riseArrayAlternativeSchemaOfArrayChoice(Schema elementSchema, ParentInfo parentInfo) {
        if (!isElementOfArrayAlternative(elementSchema, parentInfo)) {
            return null;
        }
        
        /**
         * The current @param elementSchema validated to be an alternative, then its array, has been matched here to an 
         * alternative schema in the choice of @param parentInfo field schema.
         * So walking through the whole alternatives to find where it matched.
         */
            Schema choiceSchema = AvroSchemaUtils.unpackNullableUnion(parentInfo._field.schema()).getElementType();
            // The first alternative, in union order, that matchSchema accepts is returned.
            for (Schema altSchema : choiceSchema.getTypes()) {
                Schema alternativeSchema = AvroSchemaUtils.matchSchema(elementSchema, altSchema);
                if (alternativeSchema != null) {
                    return alternativeSchema;
                }
            }
        return null;
    }
        
    
    public static Schema riseArrayAlternativeSchemaOfChoice(Schema elementSchema, ParentInfo parentInfo) {
        if (!isAlternativeSchemaOfChoice(elementSchema, parentInfo)) {
            return null;
        }
        // The alternative is looked up by the element schema's name and returned only if it is an
        // array.
        Schema alternativeSchema = AvroSchemaUtils.getAlternativeByName(parentInfo._field.schema(), elementSchema.getName());
        if (AvroSchemaUtils.isArray(alternativeSchema)) {
            return alternativeSchema;
        }
        return null;
    }
    
    public List<Field> avroFields() {
        return this.avroSchema.getFields();
    }


    // --- Core Mapping part

    /**
     * Check node types conflict between JSON &lt;= Avro
     *
     * @throws IllegalStateException
     */
    public JsonRecord validate() {
        boolean isPrimitive = JsonTool.isPrimitiveType(this.avroSchema);

        // Primitive schemas skip the checks entirely.
        if (isPrimitive) {
            return this;
        }

        // Value nodes never fail here. An object node is accepted for RECORD, MAP or UNION, and an
        // array node for ARRAY or a choice.
        if (jsonNode.isObject() && avroSchema.getType() != Type.RECORD 
                && avroSchema.getType() != Type.MAP
                && avroSchema.getType() != Type.UNION) {
            throw new IllegalStateException(Messages.getMessage("Json.Inconsistent.Record", this));
        }

        if (jsonNode.isArray() && avroSchema.getType() != Type.ARRAY && !AvroSchemaUtils.isChoice(avroSchema)) {
            throw new IllegalStateException(Messages.getMessage("Json.Inconsistent.Array", this));
        }
        return this;
    }

    @Override
    public String toString() {
        // validate() uses this as the record text in its error messages.
        return interName;
    }

    public String info() {
        // The label is the first three letters of the type, or CHO for a choice. For example, a
        // record named Order gives "REC :: Order\t>> " followed by the node.
        return new StringBuilder((AvroSchemaUtils.isChoice(avroSchema) ? "CHO" : avroSchema.getType().name().substring(0, 3))).append(" :: ")
                .append(interName).append("\t>> ").append(jsonNode).toString();
    }

    /**
     * Check if there is a json node with the name of <code>fieldName</code>. Only for the json object
     *
     * @param fieldName
     * @return
     */
    public boolean hasJsonChild(String fieldName) {
        // Arrays and value nodes always give false.
        if (jsonNode.isObject() && ((JsonObjectNode) this.jsonNode).getFields().get(fieldName) != null) {
            return true;
        }

        return false;
    }

    /**
     * Get all fields in json object. Only for json object.
     * 
     * @return
     */
    public Iterator<Entry<String, JsonNode>> jsonFields() {
        // Precondition: the node is an object, otherwise the cast throws ClassCastException.
        return ((JsonObjectNode) this.jsonNode).getFields().entrySet().iterator();
    }

    /** Get the first element of a json array, or the child with given name of a json object */
    public JsonNode getJsonArrayChild(String childName) {
        JsonNode child = null;
        // For arrays the name is ignored and the first element is returned, or null when the array
        // is empty. Value nodes give null.
        if (jsonNode.isArray()) {
            JsonArrayNode arrayNode = (JsonArrayNode) jsonNode;
            child = arrayNode.getElements().size() > 0 ? arrayNode.getElement(0) : null;
        } else if (jsonNode.isObject()) {
            JsonObjectNode objectNode = (JsonObjectNode) jsonNode;
            child = objectNode.getFields().get(childName);
        }

        return child;
    }


    public boolean hasOpenSubDimension() {
        return hasOpenSubDimension;
    }

    public void hasOpenSubDimension(boolean hasOpenSubDimension) {
        this.hasOpenSubDimension = hasOpenSubDimension;
    }


    /**
     * Schemas are compared by reference after unwrapping nullable unions, not by structure. Two
     * nulls count as a match.
     */
    private boolean match(Schema schemaA, Schema schemaB) {
        if (schemaA == null && schemaB == null) {
            return true;
        }
        if (schemaA != null && schemaB != null) {
            if (AvroSchemaUtils.unpackNullableUnion(schemaA) == AvroSchemaUtils.unpackNullableUnion(schemaB)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether current node schema is an array matching the given schema or having it as item schema
     *
     * @param schema is the schema of the array or of the array item
     * @return
     */
    public boolean matchArray(Schema schema) {
        if (this.avroSchema.getType() == Type.ARRAY) {
            // The element type is compared by reference without unwrapping a nullable union.
            if (match(this.avroSchema, schema) || this.avroSchema.getElementType() == schema) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether current node has same schema with the field in given parent record
     *
     * @param fieldInParentRecord is the field in parent record
     * @return
     */
    public boolean match(Field fieldInParentRecord) {
        return match(fieldInParentRecord.name(), fieldInParentRecord.schema());
    }

    /**
     * Test whether current node has the given name and schema
     *
     * @param name is the avro name for the field 
     * @param schema is the schema of the field
     * @return
     */
    public boolean match(String name, Schema schema) {
        if (this.interName.equals(name)) {
            if (match(this.avroSchema, schema)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether current node schema is same with the given one
     *
     * @param schema
     * @return
     */
    public boolean match(Schema schema) {
        return match(this.avroSchema, schema);
    }


    public Schema avroSchemaOfArrayElement() {
        return this.avroSchema.getElementType();
    }

    public Schema avroSchemaOfMapValue() {
        return AvroSchemaUtils.unpackNullableUnion(avroSchema.getValueType());
    }


    /**
     * This expects avroSchema to be a union. The first alternative in union order wins. A non-null
     * value node matches nothing and gives null.
     */
    public Schema guessAlternative(JsonNode jsonNode) {
        for (Schema altSchema : avroSchema.getTypes()) {
            Type altAvroType = AvroSchemaUtils.unpackNullableUnion(altSchema).getType();
            boolean isAlaternativeMatched = jsonNode.isNull() && altAvroType == Type.NULL
                    || jsonNode.isArray() && altAvroType == Type.ARRAY
                    || jsonNode.isObject() && (altAvroType == Type.RECORD
                            || altAvroType == Type.MAP);
            if (isAlaternativeMatched) {
                return altSchema;
            }
        }
        return null;
    }
    /**
     * Find the null alternative of the given union schema.
     * 
     * @param unionSchema
     * @return the null alternative, or null if there is none
     */
    protected Schema getAlternativeSchemaForJsonNull(
            final Schema unionSchema) {
        for (Schema altSchema : unionSchema.getTypes()) {
            if (altSchema.getType() == Type.NULL) {
                return altSchema;
            }
        }
        return null;
    }

    protected Schema getAlternativeSchemaForJsonArray(JsonNode jsonArray, final Schema unionSchema) {
        Schema altSchema = null;
        // The first ARRAY branch in union order wins. If there is none, the result is null.
        for (Schema altSch : unionSchema.getTypes()) {
            if (altSch.getType() == Type.ARRAY) {
                altSchema = altSch;
                break;
            }
        }

        return altSchema;
    }

    /**
     * Get the alternative schema with the given name in the current choice schema.
     *
     * @param alternativeName
     * @return
     */
    public Schema alternativeSchema(String alternativeName) {
        return alternativeSchema(this.avroSchema, alternativeName);
    }

    public void addToParent() {
        if (parent != null) {
            parent.add(this);
        }
    }

    /**
     * Set the current json node to null and replace it by null in the parent json node
     */
    public JsonRecord nilInParent() {
        // The node is set to NULL even when there is no parent. In that case null is returned
        // instead of the parent.
        this.jsonNode = JsonValueNode.NULL;
        if (parent == null) {
            return null;
        }

        // This assumes the record's node is the last element of the parent array, which holds when
        // children are appended in order. That element is swapped for a JSON null.
        if (parent.jsonNode.isArray()) {
            JsonArrayNode arrayNode = (JsonArrayNode) parent.jsonNode;
            arrayNode.remove(arrayNode.length() - 1);
            arrayNode.put(JsonValueNode.NULL);
        } else if (parent.jsonNode.isObject()) {
            ((JsonObjectNode) parent.jsonNode).put(exterName != null ? exterName : interName, JsonValueNode.NULL);
        }

        return parent;
    }


    /**
     * Add a child into this node
     *
     * @param child
     * @return
     */
    public JsonRecord add(JsonRecord child) {
        // A child with no external name is stored under its internal name. In an array parent the
        // name is ignored.
        addJsonChild(this.jsonNode, child.exterName != null ? child.exterName : child.interName, child.jsonNode);
        return this;
    }

    /**
     * Add a json child into the given json node, which can be an array or an object.
     *
     * @param jsonNode
     * @param childName
     * @param childJson
     */
    public static void addJsonChild(JsonNode jsonNode, String childName, JsonNode childJson) {
        // Value nodes take no children, so the child is silently dropped.
        if (jsonNode.isArray()) {
            ((JsonArrayNode) jsonNode).put(childJson);
        } else if (jsonNode.isObject()) {
            ((JsonObjectNode) jsonNode).put(childName, childJson);
        }
    }
    
    /**
     * Add a child node into this node's child array
     *
     * @param childName
     * @param childJson
     * @return
     */
    public JsonRecord addInChildArray(String childName, JsonNode childJson) {
        // Precondition: this node is an object whose childName field already holds an array.
        // Otherwise the cast fails or a null array is passed on.
        JsonArrayNode arrayNode = (JsonArrayNode) ((JsonObjectNode) this.jsonNode).getFields().get(childName);
        addJsonChild(arrayNode, childName, childJson);

        return this;
    }

    /**
     * Add the given json node as a child of this node
     * 
     * @param childName
     * @param childJson
     */
    public JsonRecord addJsonChild(String childName, JsonNode childJson) {
        addJsonChild(this.jsonNode, childName, childJson);
        return this;
    }

    /**
     * Create a JSON node link to the given avro type schema
     * @param schema
     * @param primitiveValue
     * @return json node with predefined type according to avro type
     */
    public static JsonNode toJsonNode(Schema schema, String primitiveValue) {
        JsonValueNode node = JsonValueNode.instance(primitiveValue);
        Schema primitiveSchema = AvroSchemaUtils.unpackNullableUnion(schema);
        if (AvroSchemaUtils.isDecimal(primitiveSchema)) {
            return toDecimalNode(primitiveValue);
        }

        String logicalType = AvroSchemaUtils.resolveLogicalType(primitiveSchema);
        Type avroType = primitiveSchema.getType();
        // Only plain types are converted. Other logical types, and types with no case here such as
        // STRING, return the string node built above from the value as given, so a blank string
        // stays blank.
        if (logicalType == null) {
            // A blank value becomes "0" before parsing, so INT and LONG give 0 and FLOAT and
            // DOUBLE give 0.0. Non-numeric text makes the parse throw NumberFormatException.
            primitiveValue = MiscUtils.isBlank(primitiveValue) ? "0" : primitiveValue;
            switch (avroType) {
            // BYTES values are parsed as an int, so "12" becomes the number 12.
            case BYTES:
                return JsonValueNode.instance(Integer.valueOf(primitiveValue));
            case INT:
                return JsonValueNode.instance(Integer.valueOf(primitiveValue));
            case LONG:
                return JsonValueNode.instance(Long.valueOf(primitiveValue));
            // FLOAT values are stored as Double, so "1.5" becomes the double 1.5.
            case FLOAT:
                return JsonValueNode.instance(Double.valueOf(primitiveValue));
            case DOUBLE:
                return JsonValueNode.instance(Double.valueOf(primitiveValue));
            case BOOLEAN:
                primitiveValue = MiscUtils.isBlank(primitiveValue) ? "false" : primitiveValue;
                return JsonValueNode.instance(Boolean.valueOf(primitiveValue));
            default:
                break;
            }
        }

        return node;
    }
    /**
     * Null or empty input gives BigDecimal.ZERO. Any other text, including whitespace only, goes
     * to the BigDecimal constructor and throws NumberFormatException if it is not a number. The
     * scale is kept, so "1.50" stays 1.50.
     */
    private static JsonValueNode toDecimalNode(String pimitiveValue) {
        BigDecimal dec = null;
        if (pimitiveValue == null || pimitiveValue.isEmpty()) {
            dec = BigDecimal.ZERO;
        } else {
            dec = new BigDecimal(pimitiveValue);
        }

        return JsonValueNode.instance(dec);
    }

    /**
     * JSON node type: array, Avro schema type: array
     * @return boolean
     */
    public boolean isArray() {
        // Both the schema and the JSON node must be arrays. Most isArrayOf and isMapOf tests build
        // on this or on the schema type alone.
        if (this.avroSchema.getType() == Type.ARRAY && this.jsonNode.isArray()) {
            return true;
        }
        return false;
    }
    
    public boolean isArrayOfChoice() {
        if (isArray() && AvroSchemaUtils.isChoice(avroSchema.getElementType())) {
            return true;
        }
        
        return false;
    }

    public boolean isArrayOfMap() {
        if (isArray() && avroSchema.getElementType().getType() == Type.MAP) {
            return true;
        }
        return false;
    }
    
    public boolean isArrayOfMap(String arrayName, Schema mapSchema) {
        if (interName.equals(arrayName)) {
            if (isArrayOfMap() && avroSchema.getElementType() == mapSchema) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isArrayOfElement(String arrayName, Schema elementSchema) {
        if (interName.equals(arrayName)) {
            if (isArray() && avroSchema.getElementType() == elementSchema) {
                return true;
            }
        }
        return false;
    }

    public boolean isArrayOfMapWithValue(Schema valueSchema) {
        if (isArrayOfMap()) {
            if (avroSchema.getElementType().getValueType() == valueSchema) {
                return true;
            }
        }
        return false;
    }

    public boolean isMapWithValue(Schema valueSchema) {
        if (avroSchema.getType() == Type.MAP) {
            if (match(this.avroSchema.getValueType(), valueSchema)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the avro schema for current node is an array of Object. Only for the json array node.
     *
     * @return
     */
    public boolean isArrayOfNonPrimitive() {
        if (this.avroSchema.getType() == Type.ARRAY && this.jsonNode.isArray()) {
            if (!JsonTool.isPrimitiveType(this.avroSchema.getElementType())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Whether schema is a choice and the corresponding json node is not a value node.
     *
     * @return
     */
    public boolean isChoiceOfComplex() {
        if (AvroSchemaUtils.isChoice(avroSchema) && !jsonNode.isValue()) {
                return true;
        }
        return false;
    }

    /**
     * Whether schema is a choice and the corresponding json node is an object node.
     *
     * @return
     */
    public boolean isChoiceOfObject() {
        if (AvroSchemaUtils.isChoice(avroSchema) && jsonNode.isObject()) {
            return true;
        }
        return false;
    }
    
    /**
     * Whether schema is a choice and the corresponding json node is an array node.
     *
     * @return
     */
    public boolean isChoiceOfArray() {
        if (AvroSchemaUtils.isChoice(avroSchema) && jsonNode.isArray()) {
            return true;
        }
        return false;
    }
    
    /* Whether schema is a choice and the corresponding json node is a value node */
    public boolean isChoiceOfPrimitive() {
        if (AvroSchemaUtils.isChoice(avroSchema) && jsonNode.isValue()) {
            return true;
        }
        return false;
    }
    
    public boolean isChoiceElementInArray() {
        // The parent must be an array in both its schema and its JSON node.
        if (AvroSchemaUtils.isChoice(avroSchema) && parent != null) {
            return parent.isArray();
        }
        return false;
    }
    
    public boolean isChoiceValueInMap() {
        // Only the parent is checked: it must be a map whose value schema is a choice. This
        // record's own schema is not tested.
        if (parent != null) {
            return parent.isMapOfChoice();
        }
        return false;
    }



    public boolean isMap() {
        if (this.avroSchema.getType() == Type.MAP) {
            return true;
        }
        return false;
    }

    /**
     * Test whether the json node it self is a primitive. Only for the json value node.
     *
     * @return
     */
    public boolean isJsonPrimitive() {
        return jsonNode.isValue();
    }

    public boolean isMapOfArray() {
        if (this.avroSchema.getType() == Type.MAP) {
            if (AvroSchemaUtils.isArray(AvroSchemaUtils.unpackNullableUnion(avroSchema.getValueType()))) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isMapOfArrayOfPrimitive() {
        if (this.avroSchema.getType() == Type.MAP) {
            if (AvroSchemaUtils.isArrayOfPrimitiveType(AvroSchemaUtils.unpackNullableUnion(avroSchema.getValueType()))) {
                return true;
            }
        }
        
        return false;
    }
    public boolean isMapOfChoice() {
        if (avroSchema.getType() == Type.MAP) {
            if(AvroSchemaUtils.isChoice(AvroSchemaUtils.unpackNullableUnion(avroSchema.getValueType()))) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isMapOfPrimitive() {
        if (this.avroSchema.getType() == Type.MAP
                && JsonTool.isPrimitiveType(avroSchema.getValueType())) {
            return true;
        }
        return false;
    }
    
    public boolean isMapOfRecord() {
        if (this.avroSchema.getType() == Type.MAP
                && AvroSchemaUtils.unpackNullableUnion(avroSchema.getValueType()).getType() == Type.RECORD) {
            return true;
        }
        
        return false;
    }

    /**
     * Test whether current record in parent stack contains first level with the field in current scene
     *
     * @param curField
     * @return
     */
    public boolean isParentRecord(Field curField) {
        if (avroSchema.getType() == Type.RECORD) {
            // The field is matched by reference against the field of the same name, so an equal
            // field from another schema does not match.
            if (avroSchema.getField(curField.name()) == curField) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether parent in stack is an array with given field
     *
     * @param fieldInParent
     * @return
     */
    public boolean isArrayFromField(Field fieldInParent) {
        if (isArray()) {
            // The original name of the field is compared with interName, together with the field
            // schema.
            if (match(AvroSchemaUtils.getOriginalName(fieldInParent), fieldInParent.schema())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether current parent record is an array with the given element schema
     *
     * @param curSchema
     * @return
     */
    public boolean isParentArrayDimension(Schema curSchema) {
        if (isArray()) {
            if (match(this.avroSchema.getElementType(), curSchema)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether as parent has a child field to merge under the same dimension. Only for Json object.
     *
     * @param curFieldInParent
     * @return
     */
    public boolean isParentMap(Field curFieldInParent) {
        // The field is looked up in the map's record values, or in its arrays of records.
        Schema valueSchema = AvroSchemaUtils.unpackNullableUnion(this.avroSchema.getValueType());
        if (valueSchema.getType() == Type.RECORD) {
            if (curFieldInParent == valueSchema.getField(curFieldInParent.name())) {
                return true;
            }

        } else if (valueSchema.getType() == Type.ARRAY && valueSchema.getElementType().getType() == Type.RECORD) {
            if (curFieldInParent == valueSchema.getElementType().getField(curFieldInParent.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether this node is an array of records containing the specific field.
     *
     * @param childField
     * @return
     */
    public boolean isArrayOfRecordWithField(Field childField) {
        if (isArray()) {
            // The element must be a record, and the field is matched by reference.
            if (this.avroSchema.getElementType().getType() == Type.RECORD
                    && this.avroSchema.getElementType().getField(childField.name()) == childField) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether this choice has a record alternative containing the specific field.
     *
     * @param childField
     * @return
     */
    public boolean isChoiceOfRecordWithField(Field childField) {
        for (Schema altSchema : avroSchema.getTypes()) {
            altSchema = AvroSchemaUtils.unpackNullableUnion(altSchema);
            if (altSchema.getType() == Type.RECORD && altSchema.getField(childField.name()) == childField) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether if is a record according to the json and avro schema. Only for the json node.
     *
     * @return
     */
    public boolean isRecord() {
        if (this.avroSchema.getType() == Type.RECORD && this.jsonNode.isObject()) {
            return true;
        }
        return false;
    }
    
    
    public void jsonArrayToNull() {
        if (jsonNode.isArray()) {
            JsonArrayNode arrayNode = (JsonArrayNode)jsonNode;
            // Only a nillable array holding exactly one null element collapses, so [null] becomes
            // null in the parent, while [] or [null, null] stay as they are.
            if (isNillableJsonArray && arrayNode.getElements().size() == 1 && arrayNode.getElement(0).isNull()) {
                nilInParent();
            }
        }
    }
    
    public JsonRecord jsonNullableArray(boolean b) {
        isNillableJsonArray = b;
        return this;
    }

    /**
     * Add xml attribute nodes into the json node and only when the current node is a json object
     * All attributes are put in an object under the "Attributes" key.
     * @param attributes
     */
	public JsonRecord addXmlAttributes(Map<String, String> attributes) {
		// Only object nodes with at least one attribute are changed. An existing "Attributes"
		// entry is replaced.
		if (this.jsonNode.isObject() && attributes != null && attributes.size() > 0) {
			JsonObjectNode jsonObject = (JsonObjectNode) this.jsonNode;
			JsonObjectNode attrsObject = new JsonObjectNode();
			attributes.forEach((k, v)->attrsObject.put(k, v));
			jsonObject.put("Attributes", attrsObject);
        }
		return this;
	}
        

}
