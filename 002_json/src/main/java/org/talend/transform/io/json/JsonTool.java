/*
 * Decides whether parsed JSON nodes fit Avro schemas and picks the union branch a node belongs to.
 * alternativeSchema drives the matching: it strips each branch with tightSchema, tests values with
 * matchPrimitive, and looks up record fields by the names toJsonName gives.
 */
package org.talend.transform.io.json;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.json.parse.node.JsonArrayNode;
import org.talend.transform.io.json.parse.node.JsonNode;
import org.talend.transform.io.json.parse.node.JsonObjectNode;
import org.talend.transform.io.json.parse.node.JsonValueNode;

public class JsonTool {
	/**
	 * A JSON null matches only a NULL schema. A Boolean matches only BOOLEAN and a String only
	 * STRING, so an ENUM schema never matches here even though isPrimitiveType accepts it.
	 */
	public static boolean matchPrimitive(JsonNode jsonNode, Schema avroSchema) {
		if(jsonNode.isNull() && avroSchema.getType()==Type.NULL) return true;

		boolean isPrimitiveJson = jsonNode instanceof JsonValueNode;
		boolean isPrimitiveAvro = isPrimitiveType(avroSchema);

		if(isPrimitiveJson && isPrimitiveAvro){
			Type avroType = avroSchema.getType();
			Object jsonValue = ((JsonValueNode)jsonNode).getValue();
			if(jsonValue instanceof Boolean) {
				if(avroType==Type.BOOLEAN){
					return true;
				}
			} else if(jsonValue instanceof String){
				if(avroType==Type.STRING){
					return true;
				}
			} else if(jsonValue instanceof Number) {
				// The number's text is classified, and a narrower kind may widen. A value read as
				// LONG fits LONG or DOUBLE but not INT or FLOAT.
				Type valueType = AvroSchemaUtils.getPrimitiveType(jsonValue.toString());

				switch (valueType) {
				case INT: {
					if(avroType == Type.LONG || avroType == Type.INT || avroType == Type.DOUBLE || avroType == Type.FLOAT){
						return true;
					}
					break;
				}
				case LONG: {
					if(avroType == Type.LONG || avroType == Type.DOUBLE){
						return true;
					}
					break;
				}
				case FLOAT: {
					if(avroType == Type.FLOAT || avroType == Type.DOUBLE){
						return true;
					}
					break;
				}
				// Any other kind must equal the schema type exactly.
				default:
					if(valueType == avroType){
						return true;
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * Unwraps a type wrapper first, then the nullable union, so callers compare against the bare
	 * schema.
	 */
	public static Schema tightSchema(Schema schema) {
		schema = AvroSchemaUtils.isTypeWrapper(schema) ? AvroSchemaUtils.unwrapSchema(schema) : schema;
		return AvroSchemaUtils.unpackNullableUnion(schema);
	}

	public static final String toJsonName(Schema schema){
		String externalName = AvroSchemaUtils.getExternalName(schema);
		String originalName = AvroSchemaUtils.getOriginalName(schema);
		
		// An external name wins, and the original name is the fallback.
		return externalName != null ? externalName : originalName;
	}
	
	public static final String toJsonName(Field field){
		String externalName = AvroSchemaUtils.getExternalName(field);
		String originalName = AvroSchemaUtils.getOriginalName(field);
		
		return externalName != null ? externalName : originalName;
	}

	
	/**
	 * Branches are tried in union order, and the first match wins; null means no branch fits.
	 */
	public static final Schema alternativeSchema(JsonNode alternativeJsonNode, Schema choiceSchema){
		Schema mapAlternativeSchema = null;
		for(Schema schema : choiceSchema.getTypes()){
			Schema alternativeSchema = tightSchema(schema);
			if(AvroSchemaUtils.isChoice(alternativeSchema)){
				Schema nestedAlternativeSchema = alternativeSchema(alternativeJsonNode, alternativeSchema);
				// For a nested choice, the outer branch is returned as written, not its tightened
				// form.
				if(nestedAlternativeSchema != null) return schema;
			}  else if(alternativeJsonNode instanceof JsonValueNode){
				if(matchPrimitive(alternativeJsonNode, alternativeSchema)){
					return alternativeSchema;
				}
			} else if(alternativeJsonNode instanceof JsonArrayNode){
				if(((JsonArrayNode)alternativeJsonNode).matchElemmentTypes(alternativeSchema)){
					return alternativeSchema;
				}
			} else if(alternativeJsonNode instanceof JsonObjectNode){
				JsonObjectNode alternativeJsonObjectNode = (JsonObjectNode)alternativeJsonNode;
				if(alternativeSchema.getType() == Type.MAP){
					//Keep the first map schema as a fallback (a map accepts any object)
					if(mapAlternativeSchema == null) mapAlternativeSchema = alternativeSchema;
				} else if(alternativeSchema.getType() == Type.RECORD) {
					long matchedSize = 0;
					for(Field avroField : alternativeSchema.getFields()) {
						String jsonName = toJsonName(avroField);
						JsonNode jsonNode = alternativeJsonObjectNode.getFields().get(jsonName);
						if(jsonNode != null) matchedSize++;
					}
					// A record fits when each JSON key is one of its fields, or when the object
					// holds a key equal to the record's name. For {"a":1,"b":2}, a record with
					// fields a, b, c counts 2 of 2 and matches, while a record with field a alone
					// counts 1 and does not.
					if(matchedSize == alternativeJsonObjectNode.getFields().size()){
						return alternativeSchema;
					} else if(alternativeJsonObjectNode.getFields().containsKey(toJsonName(alternativeSchema))){
						return alternativeSchema;
					}
				}
			}
		}
		return mapAlternativeSchema;
	}

	/**
	 * Optional schemas are unwrapped recursively, and enums count as primitive.
	 */
	public static boolean isPrimitiveType(Schema schema){
		schema = AvroSchemaUtils.unpackNullableUnion(schema);
		if(AvroSchemaUtils.isOptional(schema)){
			return isPrimitiveType(AvroSchemaUtils.getOptionalSchema(schema));
		} else {
			return AvroSchemaUtils.isPrimitiveType(schema, true) || AvroSchemaUtils.isOfType(schema, Type.ENUM);
		}
	}
}
