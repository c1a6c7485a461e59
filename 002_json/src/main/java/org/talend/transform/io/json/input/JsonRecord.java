package org.talend.transform.io.json.input;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.json.JsonTool;
import org.talend.transform.io.json.Messages;
import org.talend.transform.io.json.parse.node.JsonArrayNode;
import org.talend.transform.io.json.parse.node.JsonNode;
import org.talend.transform.io.json.parse.node.JsonObjectNode;
import org.talend.transform.io.json.parse.node.JsonValueNode;

/**
 * Wrapper useful to marry json and avro schema tree.
 */
public class JsonRecord {

    private String exterName;

    private String interName;

    private JsonNode jsonNode;

    private Schema avroSchema;

    private JsonRecord() {
        // prevent default constructing
    }

    public final static JsonRecord instance() {
        return new JsonRecord();
    }

    protected Schema getAvroSchema() {
        return avroSchema;
    }

    /**
     * may be null, then you should get externalName() instead
     */
    public String internalName() {
        return interName;
    }

    public String externalName() {
        return exterName;
    }

    public JsonRecord name(String interName, String exterName) {
        this.exterName = exterName;
        this.interName = interName;
        return this;
    }

    /**
     * json document. option to override
     */
    public JsonNode json() {
        return jsonNode;
    }

    /**
     * a json node is set and its internal name initialised
     */
    public boolean hasJson() {
        if (jsonNode != null && interName != null) {
            return true;
        } else {
            return false;
        }
    }

    public JsonRecord json(JsonNode node) {
        jsonNode = node;
        return this;
    }

    /**
     * 
     * @param fieldInParentRecord : to read data from
     * @param useFieldName : if true use the field name as name for the json tree
     * @return this
     */
    public JsonRecord avro(Field fieldInParentRecord, boolean useFieldName) {
        // A nullable union is unwrapped first so that the type checks below see the inner type.
        // For example, a field typed as a union of null and a record reads as RECORD.
        avroSchema = AvroSchemaUtils.unpackNullableUnion(fieldInParentRecord.schema());
        // When false, the names set earlier through name(...) are kept unchanged.
        if (useFieldName) {
            this.exterName = AvroSchemaUtils.getExternalName(fieldInParentRecord);
            this.interName = AvroSchemaUtils.getOriginalName(fieldInParentRecord);
        }
        return this;
    }

    /**
     * 
     * @param schema : to read data from
     * @param useSchemaName : if true use the schema name as name for the json tree
     * @return this
     */
    public JsonRecord avro(Schema schema, boolean useSchemaName) {
        avroSchema = AvroSchemaUtils.unpackNullableUnion(schema);
        if (useSchemaName) {
            // this belongs to a schema that is in an array. we want to have the name of the element to be used when wrapping
            // the generation name.
            if (isArray()) {
                interName = avroSchema.getProp("talend.original.name") != null ? avroSchema
                        .getProp("talend.original.name") : AvroSchemaUtils
                        .getOriginalName(avroSchema.getElementType());
            } else {
                interName = AvroSchemaUtils.getOriginalName(avroSchema);
            }
            exterName = AvroSchemaUtils.getExternalName(avroSchema);
        }
        return this;
    }

    public List<Field> avroFields() {
        return avroSchema.getFields();
    }

    /**
     * this record must fit a json document. We will build an object based on that fact.
     */
    public JsonRecord validate() {
        // A primitive schema is accepted whatever the json node is, including a missing node.
        if (JsonTool.isPrimitiveType(avroSchema)) {
            return this; // special case allways accepted
        }

        // an object node fits a record, an array, a map or a union
        if (jsonNode instanceof JsonObjectNode) {
            switch (avroSchema.getType()) {
            case RECORD:
            case ARRAY:
            case MAP:
            case UNION:
                return this;
            default: // that's an error
                throw new IllegalStateException(Messages.getMessage("Json.UnexpectedJsonNode", this, jsonNode.getClass()
                        .getSimpleName(), avroSchema.getType().toString()));
            }
        } else if (jsonNode instanceof JsonArrayNode) {
            switch (avroSchema.getType()) {
            case ARRAY:
                return this;
            case UNION:
                if (AvroSchemaUtils.isChoice(avroSchema)) {
                    return this;
                }
                break;
            default:
                break;
            }
            throw new IllegalStateException(Messages.getMessage("Json.UnexpectedJsonNode", this, jsonNode.getClass()
                    .getSimpleName(), avroSchema.getType().toString()));
        }

        // Value nodes and a null node fall through and are accepted here.
        return this;
    }

    @Override
    public String toString() {
        // This may return null when no internal name was set. It is also the text shown for this
        // record in error messages.
        return interName;
    }

    public String info() {
        // The prefix is the first three letters of the schema type, so RECORD gives "REC" and
        // ARRAY gives "ARR". A choice shows "CHO" instead.
        return new StringBuilder(AvroSchemaUtils.isChoice(avroSchema) ? "CHO" : avroSchema.getType().name().substring(0, 3))
                .append(" :: ").append(exterName).append("\t>> ").append(jsonNode).toString();

    }

    /**
     * get json field of alternative
     * 
     * @param fieldInParentRecord : schema of a field in parent record
     * @return
     */
    public JsonNode getJsonAlternativeChild(Field fieldInParentRecord) {
        // The alternative is first looked up as a wrapper object keyed by the internal name. If
        // there is none, this node itself is taken as the alternative. Both casts throw
        // ClassCastException when the node is not an object.
        JsonNode alternativeNode = ((JsonObjectNode) jsonNode).getFields().get(interName);
        if (alternativeNode == null) {
            alternativeNode = jsonNode; // might be unwraped
        }
        return ((JsonObjectNode) alternativeNode).getFields().get(toJsonName(fieldInParentRecord));
    }

    /**
     * get json field of a regular field
     * 
     * @param fieldInParentRecord : schema of a field in parent record
     * @return
     */
    public JsonNode getJsonRegularChild(Field fieldInParentRecord) {
        // The node must be a json object, or the cast throws.
        return ((JsonObjectNode) jsonNode).getFields().get(toJsonName(fieldInParentRecord));
    }

    /**
     * find external or internal name of an attribute field
     * 
     * @param field
     * @return
     */
    public final static String toJsonName(Field field) {
        String externalName = AvroSchemaUtils.getExternalName(field);
        String originalName = AvroSchemaUtils.getOriginalName(field);
        // The external name takes precedence, and the original name is used only when it is null.
        return externalName != null ? externalName : originalName;
    }

    /**
     * get internal or external name of a schema
     * 
     * @param schema
     * @return
     */
    public final static String toJsonName(Schema schema) {
        String externalName = AvroSchemaUtils.getExternalName(schema);
        String originalName = AvroSchemaUtils.getOriginalName(schema);
        // The same precedence as for fields: external name first, then original name.
        return externalName != null ? externalName : originalName;
    }

    public Map<String, JsonNode> jsonFields() {
        // The node must be a json object, or the cast throws.
        return ((JsonObjectNode) jsonNode).getFields();
    }

    public Collection<JsonNode> jsonElements() {
        // A json array yields its own elements. Any other node, including null, yields a
        // one-element list.
        if (jsonNode instanceof JsonArrayNode) {
            return ((JsonArrayNode) jsonNode).getElements();
        }

        // a node that is not an array is returned as a single element (unwrapped nodes)
        return Collections.singletonList(jsonNode);
    }

    public String jsonText() {
        String text = jsonNode.toString();
        // Only one leading and one trailing double quote are stripped, and escapes inside are left
        // as they are. For example, "\"abc\"" becomes abc, while 12 stays 12.
        return text.replaceAll("^\"|\"$", "");
    }

    public Schema avroSchemaOfArrayElement() {
        // Unlike the map value type, the element type is returned without unwrapping a nullable
        // union.
        return avroSchema.getElementType();
    }

    public Schema avroSchemaOfMapValue() {
        // The value type is unwrapped from a nullable union, like the schema in avro(...).
        return AvroSchemaUtils.unpackNullableUnion(avroSchema.getValueType());
    }

    public Schema alternativeSchema(String alternativeName) {
        return AvroSchemaUtils.getAlternativeSchemaByName(avroSchema, alternativeName);
    }

    public boolean isArray() {
        if (avroSchema.getType() == Type.ARRAY) {
            return true;
        }
        return false;
    }

    /**
     * if the avro schema is an array whose elements are a choice
     */
    public boolean isArrayOfChoice() {
        if (isArray() && AvroSchemaUtils.isChoice(avroSchema.getElementType())) {
            return true;
        }
        return false;
    }

    /**
     * if the avro schema is an array of arrays
     */
    public boolean isDimension() {
        if (isArray() && avroSchema.getElementType().getType() == Type.ARRAY) {
            return true;
        }
        return false;
    }

    public boolean isChoice() {
        return AvroSchemaUtils.isChoice(avroSchema);
    }

    /**
     * if this avro schema is a choice and the json node is an object
     */
    public boolean hasAlternativeObject() {
        if (AvroSchemaUtils.isChoice(avroSchema) && jsonNode instanceof JsonObjectNode) {
            return true;
        }
        return false;
    }

    /**
     * if this avro schema is a choice and the json node is an Array
     */
    public boolean hasAlternativeArray() {
        if (AvroSchemaUtils.isChoice(avroSchema) && jsonNode instanceof JsonArrayNode) {
            return true;
        }
        return false;
    }

    /**
     * if this avro schema is a choice and the json node is a simple json value.
     */
    public boolean hasAlternativePrimitive() {
        if (AvroSchemaUtils.isChoice(avroSchema) && jsonNode instanceof JsonValueNode) {
            return true;
        }
        return false;
    }

    public boolean isMap() {
        if (avroSchema.getType() == Type.MAP) {
            return true;
        }
        return false;
    }

    public boolean isPrimitive() {
        return JsonTool.isPrimitiveType(avroSchema);
    }

    public boolean isJsonMissing() {
        if (jsonNode == null) {
            return true;
        }
        return false;
    }

    public boolean isJsonNull() {
        // A missing node (null reference) is not json null; isJsonMissing covers that case.
        if (jsonNode != null && jsonNode.isNull()) {
            return true;
        }
        return false;
    }

    /**
     * if the avro schema is a map whose values are arrays of primitives
     */
    public boolean isMapOfArrayOfPrimitive() {
        if (avroSchema.getType() == Type.MAP
                && AvroSchemaUtils.isArrayOfPrimitiveType(AvroSchemaUtils.unpackNullableUnion(avroSchema.getValueType()))) {
            return true;
        }
        return false;
    }

    /**
     * if the avro schema is a record and the json node is an object node
     */
    public boolean isRecord() {
        // Both conditions are required: a record schema with a non-object node gives false.
        if (avroSchema.getType() == Type.RECORD && jsonNode instanceof JsonObjectNode) {
            return true;
        }
        return false;
    }

}
