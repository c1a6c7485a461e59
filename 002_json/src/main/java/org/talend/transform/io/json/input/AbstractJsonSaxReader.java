package org.talend.transform.io.json.input;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxCharacterReader;
import org.talend.transform.io.json.JsonConfiguration;
import org.talend.transform.io.json.Messages;
import org.talend.transform.io.json.parse.JsonRecordIterator;
import org.talend.transform.io.json.parse.node.JsonNode;
import org.talend.transform.io.json.parse.node.JsonObjectNode;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base SAX reader turning JSON records into SAX events following an Avro schema.
 */
public abstract class AbstractJsonSaxReader extends AbstractSaxCharacterReader {

	private static final Logger _log = LoggerFactory.getLogger(AbstractJsonSaxReader.class);

	/** Expected avro schema */
	private final Schema _avroSchema;
	
	/**
	 * Defaults apply until setConfiguration replaces them; the encoding is read from here at parse
	 * time.
	 */
	private JsonConfiguration _config = new JsonConfiguration();

	public AbstractJsonSaxReader(final Schema avroSchema) {
		super();
		
		// Rejected early because the schema names the root element and drives every record.
		if (avroSchema == null) {
			throw new IllegalArgumentException(Messages.getMessage("Json.SaxReader.InvalidAvroSchema", avroSchema));
		}
		this._avroSchema = avroSchema;

		// Each record is wrapped in a root element named after the schema.
		setRecordElementPathToRoot(AvroSchemaUtils.getOriginalName(avroSchema));
	}
	
	public void parse(Source source) throws IOException, SAXException {
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder("[JSON-I] schema\n").append(_avroSchema).toString());
		}

		// A fresh iterator per call, so one reader can parse several sources in turn.
		parseJsonDocument(new JsonRecordIterator(), source);
	}

	protected void parseJsonDocument(JsonRecordIterator recordIterator, Source source) throws IOException, SAXException{
		// The reader is opened with the configured encoding before any SAX event is emitted.
		Reader reader = getReader(source, getConfiguration().encoding());
		recordIterator.initialize(reader);

		// One document wraps all records; each record gets its own parent elements.
		startDocument();
		while (recordIterator.hasNext()) {
			JsonObjectNode jsonRootNode = recordIterator.next();
			parseJsonRoot(jsonRootNode);
		}		
		endDocument();
	}

	public void parseJsonRoot(JsonObjectNode jsonRootNode) throws IOException, SAXException{
		//Emit the packing tags
		//TODO: to check if startElements should be sent even for the empty nodes ()
		startParentElements();
		//Start to parse the node with the corresponding Avro Schema
		//Actually we always encapsulate the json node in a JsonRecord, no json node is given without its corresponding schema
		JsonRecord jsonRecord = JsonRecord.instance().avro(_avroSchema, true).json(jsonRootNode).validate();
		// The root is passed as non-alternative, so it is never treated as a choice branch.
		sendSaxEventsOnRecordField(jsonRecord, false);

		endParentElements();
	}

	protected abstract boolean sendSaxEventsOnRecord(JsonRecord jsonRecord, boolean isAlternative) throws SAXException;

	public void setConfiguration(JsonConfiguration config) {
		this._config = config;
	}

	public JsonConfiguration getConfiguration() {
		return _config;
	}

	/**
	 * Compares the record's JSON keys with its Avro fields and only warns: unknown keys and
	 * missing mandatory fields are reported, and a missing optional field is silent.
	 */
	protected void matching(final JsonRecord jsonRecord) throws SAXException {
		ArrayList<String> mandatoryAvroChildren = new ArrayList<String>();
		ArrayList<String> optionalAvroChildren = new ArrayList<String>();
		for(Field fieldInParentRecord : jsonRecord.avroFields()) {
			String avroChild = JsonRecord.toJsonName(fieldInParentRecord);
			if(AvroSchemaUtils.isOptional(fieldInParentRecord.schema())) {
				optionalAvroChildren.add(avroChild);
			} else {
				mandatoryAvroChildren.add(avroChild);
			}
		}
		for(String jsonChild : jsonRecord.jsonFields().keySet()) {
			// Removal means a duplicate occurrence would be reported as unknown the second time.
			if(mandatoryAvroChildren.contains(jsonChild)) {
				mandatoryAvroChildren.remove(jsonChild);
			} else if (optionalAvroChildren.contains(jsonChild)) {
				optionalAvroChildren.remove(jsonChild);
			} else {
				notifyElemNotFound(jsonChild);
			}
		}
		for(String missingChild : mandatoryAvroChildren) {
			notifyElemMissing(missingChild);
		}
	}

	protected void notifyElemNotFound(String elem) throws SAXException {
		// Without an error handler, warnings are dropped.
		if (getErrorHandler() != null) {
			getErrorHandler().warning(new SAXParseException(Messages.getMessage("Json.SaxReader.UnknownElement", elem), null));
		}
	}

	protected void notifyElemMissing(String elem) throws SAXException {
		if (getErrorHandler() != null) {
			getErrorHandler().warning(new SAXParseException(Messages.getMessage("Json.SaxReader.MissingElement", elem), null));
		}
	}

	protected void notifyElemData(String value) throws SAXException {
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder("\t :: ").append(value).toString());
		}
		// Characters go straight to the content handler, bypassing the parent's element handling.
		_contentHandler.characters(value.toCharArray(), 0, value.length());
	}

	protected void sendSaxEventStart(JsonRecord jsonRecord) throws SAXException {
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(" << ").append(jsonRecord).toString());
		}
		//If there is input json we send a startElement
		//Note that this only mean that the record is not found in the json source document, that record may be optional or mandatory
		if(jsonRecord.hasJson()){
			// A JSON null opens the element with nil attributes so it comes out empty rather than
			// absent.
			if(jsonRecord.isJsonNull()){
				super.startElement(jsonRecord.internalName(), getNilAttributes());
			} else {
				super.startElement(jsonRecord.internalName());
			}
		}
	}

	protected void sendSaxEventEnd(JsonRecord jsonRecord) throws SAXException {
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(" >> ").append(jsonRecord).toString());
		}
		//If there is input json we send a endElement
		//Note that this only mean that the record is not found in the json source document, that record may be optional or mandatory
		if(jsonRecord.hasJson()){
			super.endElement(jsonRecord.internalName());
		}
	}

	/**
	 * Returns true when output was emitted. The null check must precede the type checks, since a
	 * null value would otherwise be routed by its schema type.
	 */
	protected boolean sendSaxEventsOnRecordField(JsonRecord childInputJsonRecord, boolean isAlternative) throws SAXException {
		if(childInputJsonRecord.isJsonMissing()){
			//if the element is missing, no problems in output xml
			return false;
		} else if(childInputJsonRecord.isJsonNull()){
			emitNilElement(childInputJsonRecord);
			return true;
		}
		else if(childInputJsonRecord.isPrimitive()){
			return sendSaxEventsOnPrimitive(childInputJsonRecord);
		} else if(childInputJsonRecord.isRecord()){
			return sendSaxEventsOnRecord(childInputJsonRecord, isAlternative);
		} else if(childInputJsonRecord.isArray()) {
			return sendSaxEventsOnArray(childInputJsonRecord);
		} else if(childInputJsonRecord.isMap()) {
			return sendSaxEventsOnMap(childInputJsonRecord);
		} else if(childInputJsonRecord.isChoice()) {
			return sendSaxEventsOnChoice(childInputJsonRecord);
		}

		return false;
	}

	/**
	 * Start and end both skip output when the record has no JSON, so a missing record emits
	 * nothing.
	 */
	public void emitNilElement(JsonRecord jsonRecord) throws SAXException {
		sendSaxEventStart(jsonRecord);
		sendSaxEventEnd(jsonRecord);
	}

	protected boolean sendSaxEventsOnArray(JsonRecord jsonRecord) throws SAXException {
		//if the json array is empty we send an empty element for it
		if(jsonRecord.jsonElements().isEmpty()){
			sendSaxEventStart(jsonRecord);
			sendSaxEventEnd(jsonRecord);

			return false;
		} else {
			Schema elementSchema = jsonRecord.avroSchemaOfArrayElement();
			for(JsonNode childJsonNode : jsonRecord.jsonElements()){
				// Null array items become nil elements named after the array, keeping their
				// position.
				if(childJsonNode.isNull()){
					emitNilElement(jsonRecord.internalName());
				} else {
					sendSaxEventsOnArrayElement(jsonRecord, elementSchema, childJsonNode);
				}
			}

			// Returns true once any element is processed, even if subclasses emit nothing for it.
			return true;
		}
	}

	protected abstract void sendSaxEventsOnArrayElement(JsonRecord arrayJsonRecord, Schema elementSchema, JsonNode jsonNode) throws SAXException;

	protected abstract boolean sendSaxEventsOnChoice(JsonRecord childInputJsonRecord) throws SAXException;

	protected abstract boolean sendSaxEventsOnMap(JsonRecord childInputJsonRecord) throws SAXException;

	protected abstract boolean sendSaxEventsOnPrimitive(JsonRecord childInputJsonRecord) throws SAXException;
}
