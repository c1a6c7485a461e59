/*
 * Turns JSON read from a Source into SAX events shaped by an Avro record schema, so that JSON
 * input can be consumed like XML. The input is first parsed into a Jackson tree by a
 * JsonNodeGenerator, then walked alongside the schema. Each Schema/JSON pair is wrapped in a
 * JsonRecord, and its kind (primitive, record, array, map or one of the choice forms) picks the
 * send method. The send methods recurse into one another and emit start, end and characters events
 * through the inherited content handler. Every top-level JSON object becomes a separate SAX
 * document wrapped in the configured parent elements.
 */
package org.talend.transform.io.json;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.ValueNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.xml.sax.SAXException;

public class JsonSaxReader extends AbstractSaxReader {

	private static final Logger _log = LoggerFactory.getLogger(JsonSaxReader.class);

	private final Schema _avroSchema;

	/**
	 * Owns the raw JSON parsing step and its preprocessing flag, which the preprocessing accessors
	 * below delegate to.
	 */
	private final JsonNodeGenerator _jsonGenerator;

	/**
	 * Only stored and returned by the matching accessors; nothing else in this class reads it.
	 */
	private boolean _isMatching;

	/**
	 * Only a RECORD schema is accepted, because the walk starts from its fields; a null or
	 * non-record schema fails with IllegalArgumentException. The schema's original name becomes
	 * the root record element path.
	 */
	public JsonSaxReader(Schema avroSchema) {
		super();
		this._jsonGenerator = new JsonNodeGenerator();
		if (avroSchema == null || avroSchema.getType() != Schema.Type.RECORD) {
			throw new IllegalArgumentException(Messages.getMessage("Json.SaxReader.InvalidAvroSchema", avroSchema));
		}
		this._avroSchema = avroSchema;
		String rootName = AvroSchemaUtils.getOriginalName(avroSchema);
		this.setRecordElementPathToRoot(rootName);
	}

	@Override
	public void parse(Source in) throws IOException, SAXException {
		 _log.info(new StringBuilder("[JSON-I]\n").append(_avroSchema).toString()); 
		// The whole input is materialised as a tree before any event is sent, so a parse failure
		// produces no partial SAX output.
		JsonNode rootNode = _jsonGenerator.parse(in);
		parseJson(rootNode);
	}

	/**
	 * An object root yields one document, and an array root yields one document per element. Any
	 * other root kind produces no events at all.
	 */
	public void parseJson(JsonNode rootNode) throws IOException, SAXException {
		if (rootNode instanceof ObjectNode) {
			parseJsonObject((ObjectNode) rootNode);
		} else if (rootNode instanceof ArrayNode) {
			for (JsonNode subRootNode : (ArrayNode) rootNode) {
				parseJsonObject((ObjectNode) subRootNode);
			}
		}
	}

	public void parseJsonObject(ObjectNode josnObject) throws IOException, SAXException {

		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder("[JSON-I] parsing ").append(josnObject).toString()); 
		}

		// The document and parent element events must open before the record and close after it in
		// reverse order, so each record is a complete, well-formed document.
		startDocument();
		startParentElements();

		JsonRecord jsonRecord = JsonRecord.instance(null)
                .avro(_avroSchema)
                .json(josnObject)
                .validate();

		sendSaxEventsOnRecord(jsonRecord, false);

		endParentElements();
		endDocument();
	}

	/**
	 * Opens the record's element, visits the fields in schema order and closes it.
	 * alternativeContext is passed to getJsonChild so each child JSON value is looked up
	 * accordingly. The method always returns true.
	 */
	protected boolean sendSaxEventsOnRecord(JsonRecord jsonRecord, boolean alternativeContext) throws SAXException {

		sendSaxEventStart(jsonRecord);
		for (Schema.Field fieldInParentRecord : jsonRecord.avroFields()) {
			JsonRecord childJsonRecord = JsonRecord.instance(jsonRecord)
					.json(jsonRecord.getJsonChild(fieldInParentRecord, alternativeContext))
					.avro(fieldInParentRecord)
					.validate();

			sendSaxEventsOnRecordField(childJsonRecord);

		}
		sendSaxEventEnd(jsonRecord);
		return true;
	}

	/**
	 * The missing check comes first, so a schema field absent from the JSON emits nothing and
	 * returns false. A record matching none of the kinds also returns false.
	 */
	protected boolean sendSaxEventsOnRecordField(JsonRecord childJsonRecord) throws SAXException {
		if (childJsonRecord.isJsonMissing()) {
			return false;
		}else if (childJsonRecord.isPrimitive()) {
			return sendSaxEventsOnPrimitive(childJsonRecord);
		} else if(childJsonRecord.isRecord()){
            return sendSaxEventsOnRecord(childJsonRecord, false);
        } else if(childJsonRecord.isArray()){
            return sendSaxEventsOnArray(childJsonRecord);
        } else if(childJsonRecord.isMap()){
            return sendSaxEventsOnMap(childJsonRecord);
        } else if(childJsonRecord.isChoiceOfPrimitive()){
            return sendSaxEventsOnChoicePrimitive(childJsonRecord);
        } else if(childJsonRecord.isChoiceOfObject()){
            return sendSaxEventsOnChoiceObject(childJsonRecord);
        } else if(childJsonRecord.isChoiceOfArray()){
            return sendSaxEventsOnChoiceArray(childJsonRecord);
        }
		return false;
	}
	
    /**
     * The JSON value is emitted as text through the primitive alternative that JsonRecord
     * resolves, inside an element named after this record.
     */
    protected boolean sendSaxEventsOnChoicePrimitive(JsonRecord jsonRecord) throws SAXException {
        sendSaxEventStart(jsonRecord);
        JsonRecord altJsonRecord = jsonRecord.alternativePrimitive();
        sendSaxEventsOnPrimitive(altJsonRecord);
        sendSaxEventEnd(jsonRecord);
        return true;
    }

    /**
     * The alternative schema is guessed from the JSON node itself, and the array is emitted under
     * the choice's own element.
     */
    protected boolean sendSaxEventsOnChoiceArray(JsonRecord jsonRecord) throws SAXException {
        sendSaxEventStart(jsonRecord);
        JsonNode jsonNode = jsonRecord.json();
        Schema altSchema = jsonRecord.guessAlternative(jsonNode);
        JsonRecord alternativeRecord = JsonRecord.instance(jsonRecord)
                .json(jsonNode)
                .avro(altSchema)
                .validate();
        sendSaxEventsOnArray(alternativeRecord);
        sendSaxEventEnd(jsonRecord);
        return true;
    }

    /**
     * Each key of the JSON object names the alternative to use. A key with no matching alternative
     * schema is logged as a warning and skipped, while the remaining keys are still emitted.
     */
    protected boolean sendSaxEventsOnChoiceObject(JsonRecord jsonRecord) throws SAXException {
        sendSaxEventStart(jsonRecord);
        Iterator<Map.Entry<String, JsonNode>> iterator = jsonRecord.jsonFields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            String key = entry.getKey();
            Schema alternativeSchema = jsonRecord.alternativeSchema(key);
            if (alternativeSchema == null) {
                _log.warn(Messages.getMessage("Json.SaxReader.UnknownAlternative", key)); 
                continue;
            }
            JsonRecord alternativeRecord = JsonRecord.instance(jsonRecord)
                    .name(entry.getKey())
                    .json(entry.getValue())
                    .avro(alternativeSchema)
                    .validate();
            sendSaxEventsOnRecordField(alternativeRecord);
        }
        sendSaxEventEnd(jsonRecord);
        return true;
    }

    /**
     * Only a JsonContentHandler is told which alternative a map entry uses; any other handler gets
     * no such notice.
     */
    protected void handleMapEntryOfChoice(String alternativeName){
        if(_contentHandler instanceof JsonContentHandler){
            ((JsonContentHandler)_contentHandler).startMapEntryOfChoice(alternativeName);
        }
    }

    /**
     * Each map entry becomes entry, key and value elements. For example, with an int value schema,
     * {"a":1} yields <entry><key>a</key><value>1</value></entry> inside this map's element.
     */
    private boolean sendSaxEventsOnMap(JsonRecord jsonRecord) throws SAXException {

        sendSaxEventStart(jsonRecord);

        Schema schemaOfMapValue = jsonRecord.avroSchemaOfMapValue();

        Iterator<Map.Entry<String, JsonNode>> iterator = jsonRecord.jsonFields();
        while (iterator.hasNext()) {

            Map.Entry<String, JsonNode> entry = iterator.next();

            JsonRecord valueJsonRecord = JsonRecord.instance(jsonRecord)
                    .name("value")
                    .json(entry.getValue())
                    .avro(schemaOfMapValue)
                    .validate();

            boolean choiceOfPrimitive = valueJsonRecord.isChoiceOfPrimitive();
            boolean choiceOfComplex = valueJsonRecord.isChoiceOfComplex();
            Schema altSchema = null;
            // The alternative is resolved and announced to the handler before the entry element
            // opens, so the handler knows it when the entry starts.
            if(choiceOfComplex){
                altSchema = valueJsonRecord.getAlternativeSchema(entry.getValue(), schemaOfMapValue);
                String alternativeName = AvroSchemaUtils.getOriginalName(altSchema);
                handleMapEntryOfChoice(alternativeName);
            }

            startElement("entry");
            startElement("key");
            notifyElemData(entry.getKey());
            endElement("key");
            if (valueJsonRecord.isPrimitive()) {
                sendSaxEventsOnPrimitive(valueJsonRecord);
            } else if(valueJsonRecord.isRecord()){
                sendSaxEventsOnRecord(valueJsonRecord, false);
            } else if(valueJsonRecord.isArray()){
                sendSaxEventsOnArray(valueJsonRecord);
            } else if(valueJsonRecord.isMap()){
                sendSaxEventsOnMap(valueJsonRecord);
            } else if(choiceOfPrimitive){
                sendSaxEventsOnChoicePrimitive(valueJsonRecord);
            } else if(choiceOfComplex){
                // The value keeps the outer "value" element, and the content inside it follows the
                // resolved alternative schema. A non-array, non-map alternative is walked as a
                // record in alternative context.
                JsonRecord alterJsonRecord = JsonRecord.instance(valueJsonRecord)
                        .json(entry.getValue())
                        .avro(altSchema)
                        .validate();
                sendSaxEventStart(valueJsonRecord);
                if(alterJsonRecord.isArray()){
                    sendSaxEventsOnArray(alterJsonRecord);
                } else if(alterJsonRecord.isMap()){
                    sendSaxEventsOnMap(alterJsonRecord);
                } else{
                    sendSaxEventsOnRecord(alterJsonRecord, true);
                }
                sendSaxEventEnd(valueJsonRecord);
            }
            endElement("entry");
        }
        sendSaxEventEnd(jsonRecord);
        return true;
    }

    protected boolean sendSaxEventsOnPrimitive(JsonRecord jsonRecord) throws SAXException {
		sendSaxEventStart(jsonRecord);
		notifyElemData(jsonRecord.jsonText());
		sendSaxEventEnd(jsonRecord);
		return true;
	}

    /**
     * An array opens no element of its own. Each item is emitted under the array's name, so a
     * field "tags" holding [1,2] yields <tags>1</tags><tags>2</tags>. The result is that of the
     * last item, which means an empty array returns false.
     */
    protected boolean sendSaxEventsOnArray(JsonRecord jsonRecord) throws SAXException {
        String arrayName = jsonRecord.name();
        boolean isNotified = false;
        // Each item is wrapped in an extra array-named element, and its alternative schema is
        // chosen per item from its JSON node.
        if(jsonRecord.isArrayOfChoice()){ //for choice of array, we need extra element for each item of array
            for (JsonNode childJsonNode : jsonRecord.jsonNodes()) {
                super.startElement(arrayName);
                JsonRecord altRecord = JsonRecord.instance(jsonRecord)
                        .json(childJsonNode)
                        .avro(jsonRecord.alternativeSchemaArrayElement(childJsonNode))
                        .validate();
                if (childJsonNode instanceof ValueNode) {
                    isNotified = sendSaxEventsOnPrimitive(altRecord);
                } else if(altRecord.isMap()){
                    isNotified = sendSaxEventsOnMap(altRecord);
                } else if(altRecord.isArray()){
                    isNotified = sendSaxEventsOnArray(altRecord);
                } else {
                    isNotified = sendSaxEventsOnRecord(altRecord, true);
                }
                super.endElement(arrayName);
            }
        } else {
            Schema itemSchema = jsonRecord.avroSchemaOfArrayElement();
            for (JsonNode childJsonNode : jsonRecord.jsonNodes()) {
                JsonRecord childJsonRecord = JsonRecord.instance(jsonRecord)
                        .name(arrayName)
                        .json(childJsonNode)
                        .avro(itemSchema)
                        .validate();
                isNotified =  sendSaxEventsOnArrayItem(childJsonRecord);
            }
        }
        return isNotified;
    }

	/**
	 * A nested array item is wrapped in its own element here, because sendSaxEventsOnArray opens
	 * none.
	 */
	protected boolean sendSaxEventsOnArrayItem(JsonRecord childJsonRecord) throws SAXException {
		if (childJsonRecord.isPrimitive()) {
			return sendSaxEventsOnPrimitive(childJsonRecord);
		} else if(childJsonRecord.isRecord()){ 
            return sendSaxEventsOnRecord(childJsonRecord, false);
        } else if(childJsonRecord.isMap()){
            return sendSaxEventsOnMap(childJsonRecord);
        } else if(childJsonRecord.isArray()){
            sendSaxEventStart(childJsonRecord);
            sendSaxEventsOnArray(childJsonRecord);
            sendSaxEventEnd(childJsonRecord);
            return true;
        }
		return false;
	}

	/**
	 * The whole string is passed in a single characters call.
	 */
	protected void notifyElemData(String value) throws SAXException {
		if (_log.isDebugEnabled())
			_log.debug(new StringBuilder("\t :: ").append(value).toString()); 
		_contentHandler.characters(value.toCharArray(), 0, value.length());
	}

	/**
	 * A JSON null opens no element, and sendSaxEventEnd closes none.
	 */
	protected void sendSaxEventStart(JsonRecord jsonRecord) throws SAXException {

		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(" << ").append(jsonRecord).toString()); 
		}
		if(!jsonRecord.json().isNull()){
            super.startElement(jsonRecord.name());
        }
	}

	/**
	 * This repeats the null check in sendSaxEventStart, so start and end tags stay paired.
	 */
	protected void sendSaxEventEnd(JsonRecord jsonRecord) throws SAXException {

		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(" >> ").append(jsonRecord).toString()); 
		}
		if(!jsonRecord.json().isNull()){
            super.endElement(jsonRecord.name());
        }
	}

	// property preprocessing
	public boolean isPreprocessing() {
		return _jsonGenerator.isPreprocessing();
	}

	public void setPreprocessing(boolean isPreprocessing) {
		_jsonGenerator.setPreprocessing(isPreprocessing);
	}

	public boolean isMatching() {
		return _isMatching;
	}

	public void setMatching(boolean isMatching) {
		this._isMatching = isMatching;
	}

}
