/*
 * Converts an Avro schema into a tree of JSON models by walking the schema recursively. Wrappers
 * are unwrapped, records become object models (or an any-model when their single field is named
 * "Any"), arrays and maps wrap the model of their item or value type, unions become an optional
 * model or a choice model, and every other type becomes a number, boolean or string model. Each
 * build resets a stack and map of records and choices being built, so a type met again inside
 * itself yields a reference to the model in progress instead of recursing forever. A location
 * builder is advanced as fields and alternatives are entered and left, and each model records the
 * location string at that point.
 */
package org.talend.transform.io.json.input;

import static org.talend.transform.avro.AvroSchemaUtils.defaultVal;
import static org.talend.transform.avro.AvroSchemaUtils.getEnumSymbols;
import static org.talend.transform.avro.AvroSchemaUtils.getExpressionProperty;
import static org.talend.transform.avro.AvroSchemaUtils.getExternalName;
import static org.talend.transform.avro.AvroSchemaUtils.getMandatorySchema;
import static org.talend.transform.avro.AvroSchemaUtils.getMinOccurs;
import static org.talend.transform.avro.AvroSchemaUtils.getNullable;
import static org.talend.transform.avro.AvroSchemaUtils.getOriginalDataFormat;
import static org.talend.transform.avro.AvroSchemaUtils.getOriginalName;
import static org.talend.transform.avro.AvroSchemaUtils.getReadNestedRep;
import static org.talend.transform.avro.AvroSchemaUtils.hasNullAlternative;
import static org.talend.transform.avro.AvroSchemaUtils.isChoice;
import static org.talend.transform.avro.AvroSchemaUtils.isEnum;
import static org.talend.transform.avro.AvroSchemaUtils.isExpressionOperandLocation;
import static org.talend.transform.avro.AvroSchemaUtils.isInvisible;
import static org.talend.transform.avro.AvroSchemaUtils.isOmitted;
import static org.talend.transform.avro.AvroSchemaUtils.isOptional;
import static org.talend.transform.avro.AvroSchemaUtils.isTypeWrapper;
import static org.talend.transform.avro.AvroSchemaUtils.unwrapSchema;
import static org.talend.transform.runtime.common.CommonDataFormats.toOriginalDataFormat;
import static org.talend.transform.runtime.common.CommonTypes.BOOLEAN;
import static org.talend.transform.runtime.common.CommonTypes.NUMERIC;
import static org.talend.transform.runtime.common.CommonTypes.isCategory;
import static org.talend.transform.runtime.common.CommonTypes.toDataType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.io.json.model.JsonAnyModel;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonBooleanModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonMapModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonNumberModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.io.json.model.JsonRefObjectModel;
import org.talend.transform.io.json.model.JsonStringModel;
import org.talend.transform.schema.SchemaExpressionConstants;

/**
 * Builds Json model from Avro schema.
 *
 */
public class JsonModelBuilder {

    /**
     * Full names of records and wrapped choices currently being built, innermost on top; a name
     * found here means the schema refers back to an ancestor.
     */
    private Stack<String> _visitedRecords;
    /**
     * Models under construction, keyed by the same names, so a recursive reference can point at
     * the partly built model; entries are removed once that model is filled.
     */
    private Map<String, JsonModel<?>> _visitedRecordsModel;
    /**
     * Tracks the current position in the schema; each start call is matched by an end call so
     * toString gives the path of the node being built.
     */
    private AvroLocationBuilder _avroLocBuilder;

    /**
     * Uses a fresh default config, so the root model stored on it is not visible to the caller.
     */
    public JsonModel<?> build(Schema schema) {
        return build(new JsonReaderConfig(), schema);
    }

    /**
     * All three state fields are reassigned here, so one instance can run successive builds, but
     * two builds running at once on it would overwrite each other's state.
     */
    public JsonModel<?> build(JsonReaderConfig config, Schema schema) {
        _visitedRecords = new Stack<>();
        _visitedRecordsModel = new HashMap<>();
        _avroLocBuilder = new AvroLocationBuilder();
        // The root location is opened before building so nested locations sit under it, and closed
        // only after the root model has taken its location string.
        startRoot(schema);
        // The root is always marked not mandatory, overriding whatever the schema build set.
        JsonModel<?> model = buildFromSchema(schema).setMandatory(false).setSaxName(getSaxName(schema))
                .setJsonName(getJsonName(schema)).setAvroloc(_avroLocBuilder.toString());
        config.setRootModel(model);
        endRoot();
        return model;
    }

    protected void startRoot(Schema schema) {
        // When the root is a type wrapper, the root location uses the name of the unwrapped
        // schema.
        Schema rootSchema = isTypeWrapper(schema) ? unwrapSchema(schema) : schema;
        _avroLocBuilder.startRoot(rootSchema.getName());
    }

    protected void endRoot() {
        _avroLocBuilder.endRoot();
    }

    private JsonModel<?> buildFromSchema(Schema schema) {
        // Wrappers are handled before the type switch; expressions of the wrapped schema are
        // applied by the recursive call on the unwrapped form.
        if (isTypeWrapper(schema)) {
            return buildFromWrapper(schema);
        }
        JsonModel<?> model = null;
        switch (schema.getType()) {
        case RECORD:
            model = buildFromRecord(schema);
            break;
        case ARRAY:
            model = buildArray(schema);
            break;
        case MAP:
            model = buildMap(schema);
            break;
        case UNION:
            model = buildFromUnion(schema);
            break;
        default:
            model = buildPrimitive(schema);
            break;
        }
        // Reads the is-present and util expression properties from this schema after the model is
        // built.
        setUpExpressionsFromSchema(model, schema); //regular model
        return model;
    }

    private JsonModel<?> buildFromWrapper(Schema schema) {
        Schema unwrappedSchema = unwrapSchema(schema);
        JsonModel<?> model = null;
        // Only wrapped choices are cached, under the wrapper's full name; other wrapped schemas
        // are built directly from the unwrapped form.
        if (isChoice(unwrappedSchema)) {
            model = buildWithCache(schema.getFullName(), JsonChoiceModel::new,
                    m -> buildChoice(unwrappedSchema, (JsonChoiceModel) m));
        } else {
            model = buildFromSchema(unwrappedSchema);
        }
        // A util expression on the wrapper is applied last, so it overrides one taken from the
        // unwrapped schema.
        String utilExprAsText = getExpressionProperty(schema, SchemaExpressionConstants.ExpressionProperty.UTIL);
        if (utilExprAsText != null) {
            model.setUtilExprAsText(utilExprAsText);
        }
        return model;
    }

    private JsonModel<?> buildFromField(Schema.Field field) {
        // The field name is pushed onto the location before its model is built, so children get
        // locations under this field; it is popped only after the model takes its location.
        _avroLocBuilder.startField(field.name());
        JsonModel<?> model = null;
        // A field read with a nested representation other than JSON becomes a plain string model:
        // its schema is not walked and no nullability, visibility, omission or default flags are
        // copied.
        if (isNested(field)) {
            model = buildNested(field);
        } else {
            model = buildFromSchema(field.schema()).setInvisible(isInvisible(field))
                    .setNullable(getNullable(field))
                    .setOmitted(isOmitted(field))
                    .setDefaultVal(defaultVal(field));
        }
        // Names and location are applied to both nested and regular models, overriding names set
        // from the field's schema.
        model.setSaxName(getSaxName(field)).setJsonName(getJsonName(field)).setAvroloc(_avroLocBuilder.toString());
        _avroLocBuilder.endField();
        return model;
    }

    /**
     * True only when a nested representation is set and differs, ignoring case, from "JSON".
     */
    private boolean isNested(Schema.Field field) {
        String nestedRep = getReadNestedRep(field);
        if (nestedRep == null) {
            return false;
        }
        if (nestedRep.equalsIgnoreCase(JsonReaderConfig.JSON_REPRESENTATION)) {
            return false;
        }
        return true;
    }

    private JsonStringModel buildNested(Schema.Field field) {
        // Each nested field gets a new string model marked to be read from another representation.
        return new JsonStringModel().setReadNestedOtherRep(true);
    }

    private JsonModel<?> buildFromRecord(Schema schema) {
        // Check for Json Any Node
        if (schema.getFields().size() == 1 && "Any".equals(schema.getFields().get(0).name())) {
            return new JsonAnyModel();
        }

        return buildRecord(schema);
    }

    private JsonModel<?> buildRecord(Schema schema) {
        // The object model is created and registered before its fields are built, so a field
        // referring back to this record receives a reference to it.
        return buildWithCache(schema.getFullName(), JsonObjectModel::new, m -> buildRecord(schema, (JsonObjectModel) m));
    }

    private JsonModel<?> buildRecord(final Schema schema, JsonObjectModel model) {
        for (Schema.Field childField : schema.getFields()) {
            final JsonModel<?> childModel = buildFromField(childField);
            // Members are added in schema field order under each field's JSON name, the external
            // name if present, else the original name.
            model.addMember(childModel.getJsonName(), childModel);
        }
        return model;
    }

    private JsonModel<?> buildWithCache(final String name, final Supplier<JsonModel<?>> modelSupplier, final Consumer<JsonModel<?>> modelConsumer) {
        // Example: record A with field next of type A; building A pushes "A", then field next
        // calls back here with "A", finds it on the stack and returns a reference wrapping A's
        // object model.
        if (_visitedRecords.contains(name)) {
            JsonModel<?> cachedJsonModel = _visitedRecordsModel.get(name);
            // Only object models are wrapped in a reference model; a recursive choice gets back
            // the same choice instance, so the model graph then contains a cycle.
            return getJsonRefModel(cachedJsonModel);
        }
        JsonModel<?> model = modelSupplier.get();
        // Push and put happen before the consumer runs, so recursive lookups made while filling
        // the model can find it.
        _visitedRecords.push(name);
        _visitedRecordsModel.put(name, model);
        modelConsumer.accept(model);
        // Removing the name afterwards means only true cycles become references; a record used in
        // two separate branches is built twice.
        _visitedRecords.pop();
        _visitedRecordsModel.remove(name);
        return model;
    }

    private JsonModel<?> getJsonRefModel(final JsonModel<?> model) {
        if (model instanceof JsonObjectModel) {
            return new JsonRefObjectModel((JsonObjectModel) model);
        }
        return model;
    }

    private JsonArrayModel buildArray(Schema schema) {
        JsonModel<?> itemModel = buildFromSchema(schema.getElementType());
        // Mandatory when the array schema's minimum occurrence is above zero, e.g. minOccurs 1
        // gives true, 0 gives false; the item model gets no location step of its own.
        return new JsonArrayModel(itemModel).setMandatory(getMinOccurs(schema) > 0);
    }

    private JsonModel<?> buildMap(Schema schema) {
        JsonModel<?> valueModel = buildFromSchema(schema.getValueType());
        // Map values get no location step or name of their own.
        return new JsonMapModel(valueModel);
    }

    private JsonModel<?> buildFromUnion(Schema schema) {
        // When isOptional holds, the union collapses to the model of its mandatory member marked
        // not mandatory; otherwise every non-null member becomes a choice alternative.
        if (isOptional(schema)) {
            return buildFromSchema(getMandatorySchema(schema)).setMandatory(false);
        }
        return buildChoice(schema);
    }

    private JsonChoiceModel buildChoice(Schema schema) {
        return buildChoice(schema, new JsonChoiceModel());
    }

    private JsonChoiceModel buildChoice(Schema schema, JsonChoiceModel model) {
        // The index counts every member, null included, so location indices match union positions;
        // e.g. union [null, string, int] yields alternatives at indices 1 and 2.
        int alternativeIndex = 0;
        for (Schema altSchema : schema.getTypes()) {
            _avroLocBuilder.startAlternative(alternativeIndex);
            if (altSchema.getType() != Type.NULL) {
                // Names are read from the member before unwrapping, so a wrapper's names win over
                // those of the wrapped type.
                String saxName = getSaxName(altSchema);
                String jsonName = getJsonName(altSchema);

                if (isTypeWrapper(altSchema)) {
                    altSchema = unwrapSchema(altSchema);
                }

                JsonModel<?> altNode = buildFromSchema(altSchema).setSaxName(saxName).setJsonName(jsonName).setAvroloc(_avroLocBuilder.toString());
                setUpExpressionsFromSchema(altNode, altSchema);
                model.addAlternative(altNode);
            }
            _avroLocBuilder.endAlternative();
            alternativeIndex++;
        }
        // A null member, besides being skipped as an alternative, makes the whole choice not
        // mandatory.
        if (hasNullAlternative(schema)) {
            model.setMandatory(false);
        }
        return model;
    }

    private JsonPrimitiveModel<?> buildPrimitive(Schema schema) {
        int dataType = toDataType(schema);
        JsonPrimitiveModel<?> model = null;
        // Numeric data types give a number model, boolean gives a boolean model, and any other
        // data type falls back to a string model.
        if (isCategory(NUMERIC, dataType)) {
            model = new JsonNumberModel();
        } else if (BOOLEAN == dataType) {
            model = new JsonBooleanModel();
        } else {
            model = new JsonStringModel();
        }
        model.setDataType(dataType);
        // The data format is set only when the original format string maps to a known format code.
        setOriginalDataFormat(model, getOriginalDataFormat(schema));
        model.setOperand(isExpressionOperandLocation(schema));
        setEnumeration(model, schema);
        return model;
    }

    private void setEnumeration(JsonPrimitiveModel<?> model, Schema schema) {
        // Enum symbols become the allowed values of the primitive model, in schema order.
        if (isEnum(schema)) {
            model.setEnumeration(Arrays.asList(getEnumSymbols(schema)));
        }
    }

    private void setOriginalDataFormat(JsonPrimitiveModel<?> model, String originalDataFormat) {
        Integer dataFormat = toOriginalDataFormat(originalDataFormat);
        // A null result means the format is absent or not recognized; the model keeps its default
        // format.
        if (dataFormat != null) {
            model.setDataFormat(toOriginalDataFormat(originalDataFormat));
        }
    }

    private void setUpExpressionsFromSchema(JsonModel<?> model, Schema schema) {
        String isPresentExprAsText = getExpressionProperty(schema, SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
        // Each property is optional; an absent one leaves the model's existing value untouched
        // rather than clearing it.
        if (isPresentExprAsText != null) {
            model.setIsPresentExprAsText(isPresentExprAsText);
        }
        String utilExprAsText = getExpressionProperty(schema, SchemaExpressionConstants.ExpressionProperty.UTIL);
        if (utilExprAsText != null) {
            model.setUtilExprAsText(utilExprAsText);
        }
    }

    private String getSaxName(Schema.Field field) {
        // The SAX name is always the original name, never the external one.
        return getOriginalName(field);
    }

    private String getSaxName(Schema sc) {
        return getOriginalName(sc);
    }

    private String getJsonName(Schema.Field field) {
        String externalName = getExternalName(field);
        // The external name, when present, overrides the original; e.g. original "firstName" with
        // external "first_name" gives JSON name "first_name".
        return externalName == null ? getOriginalName(field) : externalName;
    }

    private String getJsonName(Schema sc) {
        String externalName = getExternalName(sc);
        return externalName == null ? getOriginalName(sc) : externalName;
    }
}
