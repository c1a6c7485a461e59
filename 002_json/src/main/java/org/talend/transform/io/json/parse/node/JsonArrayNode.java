/*
 * Array node that keeps plain values in the parent JSONArray and checks whether its element types
 * fit an Avro array schema. When it is built empty, it also keeps a parallel list of node
 * wrappers. Arrays read by a tokener have no such list, so getElements wraps their values on
 * demand. The element type set is computed on the first schema check and then reused.
 */
package org.talend.transform.io.json.parse.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.json.org.json.JSONArray;
import org.talend.transform.io.json.org.json.JSONObject;
import org.talend.transform.io.json.parse.token.JsonTokener;

public class JsonArrayNode extends JSONArray implements JsonNode{
    /**
     * Element types cached by matchElemmentTypes; null until its first call.
     */
    private Set<Schema.Type> types;
    /**
     * Parallel to the parent's values, index for index; null for arrays read by a tokener.
     */
    private List<JsonNode> nodes;
    private boolean builtFromTokener = false;

    public JsonArrayNode() {
        super();
        nodes = new ArrayList<>();
    }
    public JsonArrayNode(JsonTokener<? extends JSONObject, ? extends JSONArray> x){
        super(x);
        // The nodes field has no initializer, so it stays null here, and put and remove skip it.
        builtFromTokener = true;
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public JSONArray put(Object val)  {
        // The parent stores the unwrapped value, while nodes keeps the node itself or a new value
        // wrapper; an array read by the tokener has no nodes list.
        Object value = val instanceof JsonValueNode? ((JsonValueNode)val).getValue() : val;
        super.put(value);
        if(nodes != null) nodes.add(val instanceof JsonNode? (JsonNode)val : JsonValueNode.instance(val));
        return this;
    }

    @Override
    public Object remove(int index) {
        // Removing from both lists keeps the indexes aligned; an array read by the tokener has no
        // nodes list.
        if(nodes != null) nodes.remove(index);
        return super.remove(index);
    }

    /**
     * Get the JsonNode element at index if it is a JsonNode or
     * create valueNode for primitive value
     * @return JsonNode
     */
    public JsonNode getElement(int index){
        Object value = super.get(index);
        return value instanceof JsonNode? (JsonNode)value : JsonValueNode.instance(value);
    }

    public Collection<JsonNode> getElements() {
        // Arrays built empty return the live node list itself. Arrays read by a tokener get a new
        // list on every call, with primitive values wrapped in fresh value nodes.
        if(!builtFromTokener) return nodes;

        Iterator<Object> iterator = super.iterator();
        List<JsonNode> elements = new ArrayList<>();
        JsonNode element;
        while(iterator.hasNext()){
            Object val = iterator.next();
            element = val instanceof JsonNode? (JsonNode)val : JsonValueNode.instance(val);
            elements.add(element);
        }
        return elements;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    private Set<Schema.Type> buildElementTypes(){
        HashSet<Schema.Type> types = new HashSet<>();
        // Duplicates collapse in the set: elements 1, 2.5 and 3 give {LONG, FLOAT}.
        Iterator<Object> iterator = super.iterator();
        while(iterator.hasNext()){
            Object val = iterator.next();
            if(val instanceof JsonObjectNode){
                types.add(Schema.Type.RECORD);

            }else if(val instanceof JsonArrayNode){
                types.add(Schema.Type.ARRAY);
            }else if(val instanceof JsonValueNode) {
                types.add(convertPrimitiveType(((JsonValueNode) val).getValue()));
            }else{
                types.add(convertPrimitiveType(val));
            }
        }
        return types;
    }

    private Schema.Type convertPrimitiveType(Object obj){
        if(obj instanceof Boolean) return Schema.Type.BOOLEAN;
        if(obj instanceof Long || obj instanceof Integer )return Schema.Type.LONG;
        if(obj instanceof Float|| obj instanceof Double)return Schema.Type.FLOAT;
        // Everything else, such as strings and JSONObject.NULL, counts as STRING.
        return Schema.Type.STRING;
    }

    public boolean matchElemmentTypes(Schema schema) {

        if(!AvroSchemaUtils.isArray(schema)){
            return false;
        }

        if(types == null){
            types = buildElementTypes();
        }

        // An empty array has no element type, so the match depends only on whether the schema is
        // optional.
        if(types.size() < 1){
            return AvroSchemaUtils.isOptional(schema);
        }

        Schema avroElementSchema = AvroSchemaUtils.getSchemaOfArrayElement(schema);

        // Mixed element types need a choice element schema.
        if(types.size() > 1){
            return AvroSchemaUtils.isChoice(avroElementSchema);
        }

        Schema.Type jsonElementType = types.iterator().next();
        Schema.Type avroElementType = avroElementSchema.getType();

        switch (jsonElementType){
            case RECORD:
                // Fails only when the Avro element type is neither RECORD nor MAP.
                if(avroElementType != Schema.Type.RECORD? avroElementType != Schema.Type.MAP:false){
                    return false;
                }
                break;

            case LONG:
                // JSON integers accept an Avro LONG or INT element.
                if(Schema.Type.LONG != avroElementType? Schema.Type.INT != avroElementType : false){
                    return false;
                }
                break;
            case FLOAT:
                // JSON decimals accept an Avro FLOAT or DOUBLE element.
                if(Schema.Type.FLOAT != avroElementType ? Schema.Type.DOUBLE != avroElementType : false){
                    return false;
                }
                break;

            default:
                // BOOLEAN, STRING and ARRAY need the same Avro type, so an array of arrays matches
                // only an ARRAY element schema.
                if(jsonElementType != avroElementType){
                    return false;
                }
        }

        return true;
    }

}
