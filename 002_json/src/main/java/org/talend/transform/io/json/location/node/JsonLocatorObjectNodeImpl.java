/*
 * Builds an object node from a location-aware tokener by reading key, separator and value in turn.
 * For each stored field it keeps a MapLocation with the key's and the value's start and end
 * positions, and it also keeps the whole object's {start, end} pair.
 */
package org.talend.transform.io.json.location.node;

import java.util.LinkedHashMap;

import org.talend.transform.io.json.location.JsonLocatorNodeTokener;
import org.talend.transform.io.json.location.MapLocation;
import org.talend.transform.io.json.org.json.JSONException;
import org.talend.transform.io.json.parse.node.JsonObjectNode;

public class JsonLocatorObjectNodeImpl extends JsonObjectNode implements JsonLocatorNode, JsonMapLocatorNode {

    protected int[][] location;
    private LinkedHashMap<String, MapLocation> mapLocations = new LinkedHashMap<>();

    @Override
    public int[][] location() {
        return location;
    }

    public JsonLocatorObjectNodeImpl(JsonLocatorNodeTokener x) throws JSONException {
        int[] start = x.position();
        x.validObjectNodeStart();

        for (;;) {
            // A null key from the tokener ends the loop.
            Object key = x.validKey();
            if(key == null){
                break;
            }
            int[] keyEnd = x.position();
            // The key start is found by stepping back from its end over the key text and its two
            // quotes: key id with a second coordinate of 10 at its end gives 10 - 2 - 2 = 6.
            int[] keyStart = {keyEnd[0], keyEnd[1] - key.toString().length() - 2};

            x.validSeparator(this, key);
            int[] valueStart = x.position();
            Object value = key == null? null : x.validValue(this, key.toString());
            int[] valueEnd = x.position();

            if (key == null || value == null) {
                // A null value is skipped without the end-of-object check, so the loop goes
                // straight back to reading a key.
                continue;
            }
            // Do not overwrite existing field with same name
            if(this.opt(key.toString()) == null) {
                super.put(key.toString(),value);
                // mapLocations follows the same insertion order as the stored fields, with one
                // entry per kept key.
                mapLocations.put(key.toString(), new MapLocation()
                        .setKeyStartLocation(keyStart)
                        .setKeyEndLocation(keyEnd)
                        .setValueStartLocation(valueStart)
                        .setValueEndLocation(valueEnd));
            }
            if(x.validObjectNodeEnd()){
                break;
            }
        }

        int[] end = x.position();
        this.location = new int[][]{start, end};
    }

    @Override
    public LinkedHashMap<String, MapLocation> mapLocations() {
        return mapLocations;
    }
}
