/*
 * Emits SAX events for a JSON document while acting as the SAX Locator for them, so the content
 * handler can ask where each event comes from in the JSON text. parse registers this object on the
 * content handler before any event is sent, then parses with a locator-aware record iterator. Each
 * event override first sets the current line and column from the node's stored location, then
 * calls the parent to send the event, so the handler sees the right position during its callback.
 */
package org.talend.transform.io.json.location;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.json.input.JsonRecord;
import org.talend.transform.io.json.input.JsonSaxReader;
import org.talend.transform.io.json.location.node.JsonLocatorNode;
import org.talend.transform.io.json.location.node.JsonMapLocatorNode;
import org.talend.transform.io.json.parse.node.JsonNode;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class JsonSaxReaderLocator extends JsonSaxReader implements Locator {

    /**
     * Line and column of the latest event; 0 until a located node has been met.
     */
    private int _lin = 0;

    private int _col = 0;

    public JsonSaxReaderLocator(Schema avroSchema) {
        super(avroSchema);
    }

    @Override
    public void parse(Source source) throws IOException, SAXException {
        getContentHandler().setDocumentLocator(this);
        super.parseJsonDocument(new JsonLocatorRecordIterator(), source);
    }

    @Override
    protected void sendSaxEventStart(JsonRecord jsonRecord) throws SAXException {
        JsonNode json = jsonRecord.json();
        if (json instanceof JsonLocatorNode) {
            JsonLocatorNode jsonNode = (JsonLocatorNode) json;
            // The location is {start, end}, each [line, column]; start events use the start row.
            int[][] pos = jsonNode.location();
            _lin = pos[0][0];
            _col = pos[0][1];
        }
        super.sendSaxEventStart(jsonRecord);
    }

    @Override
    protected void sendSaxEventStartOnMapEntry(JsonNode json, String entrykey) throws SAXException {
        if (json instanceof JsonMapLocatorNode) {
            JsonMapLocatorNode jsonNode = (JsonMapLocatorNode) json;
            // Expects mapLocations to hold an entry for every key the parent passes for this map.
            MapLocation loc = jsonNode.mapLocations().get(entrykey);
            _lin = loc.getKeyLineStart();
            _col = loc.getKeyColStart();
        }
        super.sendSaxEventStartOnMapEntry(json, entrykey);
    }

    @Override
    protected void sendSaxEventOnMapKey(JsonNode json, String entrykey) throws SAXException {
        if (json instanceof JsonMapLocatorNode) {
            JsonMapLocatorNode jsonNode = (JsonMapLocatorNode) json;
            MapLocation loc = jsonNode.mapLocations().get(entrykey);
            // The position moves from key start to key end between the start and end of the "key"
            // element, so each callback reports its own edge.
            _lin = loc.getKeyLineStart();
            _col = loc.getKeyColStart();
            startElement("key");
            notifyElemData(entrykey);
            _lin = loc.getKeyLineEnd();
            _col = loc.getKeyColEnd();
            endElement("key");
        } else {
            super.sendSaxEventOnMapKey(json, entrykey);
        }
    }

    @Override
    protected void sendSaxEventEndOnMapEntry(JsonNode json, String entrykey) throws SAXException {
        if (json instanceof JsonMapLocatorNode) {
            JsonMapLocatorNode jsonNode = (JsonMapLocatorNode) json;
            MapLocation loc = jsonNode.mapLocations().get(entrykey);
            // The entry ends where its value ends, not its key.
            _lin = loc.getValueLineEnd();
            _col = loc.getValueColEnd();
        }
        super.sendSaxEventEndOnMapEntry(json, entrykey);
    }

    @Override
    protected void sendSaxEventEnd(JsonRecord jsonRecord) throws SAXException {
        JsonNode json = jsonRecord.json();
        if (json instanceof JsonLocatorNode) {
            JsonLocatorNode jsonNode = (JsonLocatorNode) json;
            int[][] pos = jsonNode.location();
            // End events use the end row of the node location.
            _lin = pos[1][0];
            _col = pos[1][1];
        }
        super.sendSaxEventEnd(jsonRecord);
    }

    @Override
    public int getLineNumber() {
        // Reports 1 instead of 0 before anything has been located.
        return _lin == 0 ? 1 : _lin;
    }

    @Override
    public int getColumnNumber() {
        return _col == 0 ? 1 : _col;
    }

}
