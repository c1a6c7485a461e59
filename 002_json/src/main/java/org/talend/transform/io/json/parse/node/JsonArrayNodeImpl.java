/*
 * Exposes a parsed JSON array as a node and checks whether its elements fit an Avro array schema.
 * getElements wraps each element that is not already a JsonNode, while matchElemmentTypes reduces
 * the elements to a set of Avro types and compares that set with the schema's element type.
 */
package org.talend.transform.io.json.parse.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.json.org.json.JSONArray;
import org.talend.transform.io.json.org.json.JSONObject;
import org.talend.transform.io.json.parse.token.JsonTokener;

public class JsonArrayNodeImpl extends JSONArray implements JsonArrayNode {

    /**
     * Avro types of the non-null elements; null until matchElemmentTypes first needs it, then
     * reused on later calls without being rebuilt.
     */
    private Set<Type> types;

    public JsonArrayNodeImpl() {
        super();
    }

    public JsonArrayNodeImpl(JsonTokener<? extends JSONObject, ? extends JSONArray> tokener) {
        super(tokener);
    }

    @Override
    public Collection<JsonNode> getElements() {
        Iterator<Object> iterator = super.iterator();
        Collection<JsonNode> elements = new ArrayList<>();
        Object val;
        JsonNode element;
        while (iterator.hasNext()) {
            val = iterator.next();
            // Nested objects and arrays are already nodes; other values get wrapped, so callers
            // only ever see JsonNode elements.
            element = (val instanceof JsonNode) ? (JsonNode) val : JsonValueNodeImpl.instance(val);
            elements.add(element);
        }
        return elements;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    private Set<Type> buildElementTypes() {
        HashSet<Type> types = new HashSet<>();
        Iterator<Object> iterator = super.iterator();
        Object val;
        while (iterator.hasNext()) {
            val = iterator.next();
            if (val instanceof JsonObjectNode) {
                types.add(Type.RECORD);
            } else if (val instanceof JsonArrayNode) {
                types.add(Type.ARRAY);
            } else if (val instanceof JsonValueNode) {
                // JSON nulls add no type, whether held in a value node or stored as the NULL
                // marker, so [1, null] yields just {LONG}.
                if (!((JsonValueNode) val).isNull()) {
                    types.add(convertPrimitiveType(((JsonValueNode) val).getValue()));
                }
            } else if (!JSONObject.NULL.equals(val)) {
                types.add(convertPrimitiveType(val));
            }
        }
        return types;
    }

    /**
     * Returns the primitive types supported by the default implementation of <tt>JsonTokener</tt>.
     */
    private Type convertPrimitiveType(Object obj) {
        if (obj instanceof Boolean) {
            return Type.BOOLEAN;
        } else if ((obj instanceof Long) || (obj instanceof Integer)) {
            return Type.LONG;
        } else if ((obj instanceof Float) || (obj instanceof Double)) {
            return Type.FLOAT;
        }
        return Type.STRING;
    }

    @Override
    public boolean matchElemmentTypes(Schema schema) {
        if (!AvroSchemaUtils.isArray(schema)) {
            return false;
        }
        if (types == null) {
            types = buildElementTypes();
        }
        // An empty set means the array is empty or holds only nulls, which matches only when the
        // schema is optional.
        if (types.size() < 1) {
            return AvroSchemaUtils.isOptional(schema);
        }
        Schema avroElementSchema = AvroSchemaUtils.getSchemaOfArrayElement(schema);
        // Mixed elements, e.g. [1, 2.5] giving {LONG, FLOAT}, match only a choice element schema.
        if (types.size() > 1) {
            return AvroSchemaUtils.isChoice(avroElementSchema);
        }
        Type jsonElementType = types.iterator().next();
        Type avroElementType = avroElementSchema.getType();
        // A single JSON type accepts a compatible Avro type: objects match RECORD or MAP, integers
        // LONG or INT, decimals FLOAT or DOUBLE; ARRAY, BOOLEAN and STRING need the identical
        // type.
        switch (jsonElementType) {
        case RECORD:
            if ((avroElementType != Type.RECORD) && (avroElementType != Type.MAP)) {
                return false;
            }
            break;
        case LONG:
            if ((Type.LONG != avroElementType) && (Type.INT != avroElementType)) {
                return false;
            }
            break;
        case FLOAT:
            if ((Type.FLOAT != avroElementType) && (Type.DOUBLE != avroElementType)) {
                return false;
            }
            break;
        default:
            if (jsonElementType != avroElementType) {
                return false;
            }
            break;
        }
        return true;
    }
}
