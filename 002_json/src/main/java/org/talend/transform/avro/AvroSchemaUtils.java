/*
 * Reads the talend.* properties that schemas and fields carry, and classifies Avro schemas by type
 * and logical type. A boolean property counts as set only when it holds Boolean true or the string
 * "true", and text properties go through toString. getEffectiveSchema strips wrapper records and
 * null unions so that callers can test the kind of the underlying type. getInnerSchema goes one
 * step further, into an array's items.
 */
package org.talend.transform.avro;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;

/**
 * Reads the conventions of the schema: the properties below, and the kinds of Avro types and
 * logical types.
 */
public final class AvroSchemaUtils {

    public static final String ORIGINAL_NAME = "talend.original.name";
    public static final String EXTERNAL_NAME = "talend.external.name";
    public static final String TYPE_WRAPPER = "talend.type.wrapper";
    public static final String INVISIBLE = "talend.invisible";
    public static final String OMITTED = "talend.omitted";
    public static final String NULLABLE = "talend.nullable";
    public static final String MIN_OCCURS = "talend.min.occurs";
    public static final String READ_NESTED_REP = "talend.read.nested.rep";
    public static final String EXPRESSION_OPERAND_LOCATION = "talend.expression.operand.location";
    public static final String ORIGINAL_DATA_FORMAT = "talend.original.data.format";

    private static final String LOGICAL_TYPE = "logicalType";

    private AvroSchemaUtils() {
    }

    private static boolean isTrue(Object value) {
        // Only Boolean true or exactly "true" passes. "TRUE", 1 and a missing property give false,
        // unlike JSONObject.optBoolean, which ignores case.
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static boolean isLogicalType(Schema schema, String logicalType) {
        // With the constant on the left, a schema without a logicalType property gives false
        // instead of throwing.
        return logicalType.equals(schema.getProp(LOGICAL_TYPE));
    }

    // names

    public static String getOriginalName(Field field) {
        String name = field.getProp(ORIGINAL_NAME);
        // Falls back to the Avro field name when the property is absent.
        return name == null ? field.name() : name;
    }

    public static String getOriginalName(Schema schema) {
        String name = schema.getProp(ORIGINAL_NAME);
        return name == null ? schema.getName() : name;
    }

    public static String getExternalName(Field field) {
        // No fallback here: an absent property gives null.
        return field.getProp(EXTERNAL_NAME);
    }

    public static String getExternalName(Schema schema) {
        return schema.getProp(EXTERNAL_NAME);
    }

    // properties

    public static boolean isInvisible(Field field) {
        return isTrue(field.getObjectProp(INVISIBLE));
    }

    public static boolean isInvisible(Schema schema) {
        return isTrue(schema.getObjectProp(INVISIBLE));
    }

    public static boolean isOmitted(Field field) {
        return isTrue(field.getObjectProp(OMITTED));
    }

    public static boolean getNullable(Field field) {
        return isTrue(field.getObjectProp(NULLABLE));
    }

    /**
     * The minimum number of occurrences of an array, 0 when the schema does not say.
     */
    public static int getMinOccurs(Schema schema) {
        // A number and a string both go through toString, so 2 and "2" both give 2, while
        // non-integer text throws NumberFormatException.
        String minOccurs = text(schema.getObjectProp(MIN_OCCURS));
        return minOccurs == null ? 0 : Integer.parseInt(minOccurs);
    }

    public static String getReadNestedRep(Field field) {
        return text(field.getObjectProp(READ_NESTED_REP));
    }

    public static String getExpressionProperty(Schema schema, ExpressionProperty property) {
        return text(schema.getObjectProp(property.getKey()));
    }

    public static boolean isExpressionOperandLocation(Schema schema) {
        return isTrue(schema.getObjectProp(EXPRESSION_OPERAND_LOCATION));
    }

    public static String getOriginalDataFormat(Schema schema) {
        return text(schema.getObjectProp(ORIGINAL_DATA_FORMAT));
    }

    /**
     * The field's Avro default as text, "null" for a null default, or null when it has none.
     */
    public static Object defaultVal(Field field) {
        if (!field.hasDefaultValue()) {
            return null;
        }
        Object value = field.defaultVal();
        // Avro returns a null default as the JsonProperties.NULL_VALUE marker, which becomes the
        // text "null". Other values use String.valueOf, e.g. a default of 5 gives "5".
        return value == JsonProperties.NULL_VALUE ? "null" : String.valueOf(value);
    }

    // unions and wrappers

    /**
     * A union of null and one other type.
     */
    public static boolean isOptional(Schema schema) {
        // Needs exactly two alternatives, one of them null, e.g. ["null","string"].
        // ["null","int","string"] has three and counts as a choice.
        return schema.getType() == Type.UNION && schema.getTypes().size() == 2 && hasNullAlternative(schema);
    }

    /**
     * Any union that is not optional.
     */
    public static boolean isChoice(Schema schema) {
        // So a union of two non-null types, or of null with two others, counts as a choice.
        return schema.getType() == Type.UNION && !isOptional(schema);
    }

    public static boolean hasNullAlternative(Schema schema) {
        return schema.getType() == Type.UNION && schema.getTypes().stream().anyMatch(s -> s.getType() == Type.NULL);
    }

    /**
     * The other type of an optional union; any other schema is returned as is.
     */
    public static Schema getMandatorySchema(Schema schema) {
        // A schema that is not optional, a choice included, comes back unchanged.
        if (!isOptional(schema)) {
            return schema;
        }
        return schema.getTypes().stream().filter(s -> s.getType() != Type.NULL).findFirst().get();
    }

    /**
     * A record marked as the wrapper of the single type of its one field.
     */
    public static boolean isTypeWrapper(Schema schema) {
        // Needs a record, exactly one field, and the TYPE_WRAPPER property set true.
        return schema.getType() == Type.RECORD && schema.getFields().size() == 1
                && isTrue(schema.getObjectProp(TYPE_WRAPPER));
    }

    public static Schema unwrapSchema(Schema schema) {
        // Relies on a record with a field, as isTypeWrapper checks; Avro's getFields throws for a
        // non-record schema.
        return schema.getFields().get(0).schema();
    }

    /**
     * The schema with its type wrappers and optional unions taken off.
     */
    public static Schema getEffectiveSchema(Schema schema) {
        // Loops because wrappers and optionals can nest. For example, ["null", wrapper{value:
        // ["null","int"]}] reaches int in three steps: optional, then wrapper, then optional.
        for (;;) {
            if (isTypeWrapper(schema)) {
                schema = unwrapSchema(schema);
            } else if (isOptional(schema)) {
                schema = getMandatorySchema(schema);
            } else {
                return schema;
            }
        }
    }

    /**
     * The effective schema, or the effective schema of its items when that is an array.
     */
    public static Schema getInnerSchema(Schema schema) {
        schema = getEffectiveSchema(schema);
        // Steps into only one array level, so for an array of arrays it returns the inner array. A
        // map is returned as it is.
        return isArray(schema) ? getEffectiveSchema(schema.getElementType()) : schema;
    }

    // kinds

    public static boolean isRecord(Schema schema) {
        return schema.getType() == Type.RECORD;
    }

    public static boolean isMap(Schema schema) {
        return schema.getType() == Type.MAP;
    }

    public static boolean isEnum(Schema schema) {
        return schema.getType() == Type.ENUM;
    }

    public static String[] getEnumSymbols(Schema schema) {
        return schema.getEnumSymbols().toArray(new String[0]);
    }

    public static boolean isArray(Schema schema) {
        return schema.getType() == Type.ARRAY;
    }

    public static boolean isArray(Field field) {
        // Counts an array and a null-or-array union, but not an array inside a wrapper record.
        return isArrayOrOptionalArray(field.schema());
    }

    public static boolean isArrayOrOptionalArray(Schema schema) {
        return isArray(getMandatorySchema(schema));
    }

    public static boolean isBooleanType(Schema schema) {
        return schema.getType() == Type.BOOLEAN;
    }

    public static boolean isIntType(Schema schema) {
        return schema.getType() == Type.INT;
    }

    /**
     * An int marked with the logical type "uint".
     */
    public static boolean isUIntType(Schema schema) {
        // A uint is an Avro int with this logical type, so isIntType is also true for it; where
        // the two must differ, test isUIntType first.
        return isIntType(schema) && isLogicalType(schema, "uint");
    }

    public static boolean isLongType(Schema schema) {
        return schema.getType() == Type.LONG;
    }

    public static boolean isFloatType(Schema schema) {
        return schema.getType() == Type.FLOAT;
    }

    public static boolean isDoubleType(Schema schema) {
        return schema.getType() == Type.DOUBLE;
    }

    public static boolean isBytesType(Schema schema) {
        return schema.getType() == Type.BYTES;
    }

    public static boolean isDecimal(Schema schema) {
        // Checks only the logicalType property, not the base type it sits on.
        return isLogicalType(schema, "decimal");
    }

    /**
     * The decimal's scale, 0 when it has none.
     */
    public static int getDecimalScale(Schema schema) {
        Object scale = schema.getObjectProp("scale");
        // A scale stored as text is not a Number and gives 0, as does a missing scale.
        return scale instanceof Number ? ((Number) scale).intValue() : 0;
    }

    public static boolean isDate(Schema schema) {
        // As with isDecimal, only the logical type is checked, not the underlying int.
        return isLogicalType(schema, "date");
    }

    public static boolean isTimeMillis(Schema schema) {
        return isLogicalType(schema, "time-millis");
    }

    public static boolean isTimestampMillis(Schema schema) {
        return isLogicalType(schema, "timestamp-millis");
    }
}
