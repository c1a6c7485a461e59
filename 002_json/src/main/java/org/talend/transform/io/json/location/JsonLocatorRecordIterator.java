package org.talend.transform.io.json.location;

import java.io.Reader;

import org.talend.transform.io.json.location.node.JsonLocatorObjectNodeImpl;
import org.talend.transform.io.json.parse.JsonRecordIterator;
import org.talend.transform.io.json.parse.node.JsonObjectNode;

/**
 * Extends the Json SAX parsing in order to transmit the beginning and the end position of Nodes.
 * It always returns an object that carries this position
 * This class contains the base parsing production that will be extended with refinement as buildXx and validXxx.
 */
public class JsonLocatorRecordIterator extends JsonRecordIterator {

    /**
     * Initializes the iterator with a locating tokener
     *
     * @param reader Wrapping of reader
     * @return this iterator
     */
    @Override
    public JsonRecordIterator initialize(Reader reader) {
        
        // Replaces the base tokener with the locating one, so next() can cast _tokener.
        _tokener = new JsonLocatorNodeTokener(reader);
        // Potentially consume the first character if the iterated entity is an array
        isJsonArray();
        return this;
    }

    /**
     * Returns the next record as a locating json object.
     *
     * @return {@link JsonObjectNode}
     */
    @Override
    public JsonObjectNode next() {
        // Builds a locating object from the shared tokener. The cast only holds once initialize()
        // has been called.
        _currentRecord = new JsonLocatorObjectNodeImpl((JsonLocatorNodeTokener) _tokener);
        return _currentRecord;
    }
    
}
