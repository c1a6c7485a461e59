/*
 * Builds an array node by reading elements from a location-aware tokener until its array end check
 * passes, and stores the tokener positions before and after the array as a {start, end} pair.
 */
package org.talend.transform.io.json.location.node;

import org.talend.transform.io.json.location.JsonLocatorNodeTokener;
import org.talend.transform.io.json.parse.node.JsonArrayNode;

public class JsonLocatorArrayNodeImpl extends JsonArrayNode implements JsonLocatorNode {

    protected int[][] location;


    @Override
    public int[][] location() {
        return location;
    }

    public JsonLocatorArrayNodeImpl(JsonLocatorNodeTokener x) {
        int[] start = x.position();
        x.validArrayNodeStart();
        // An empty array ends here without adding any element.
        while(!x.validArrayNodeEnd()){
            this.put(x.nextValue());
            if(x.validArrayNodeEnd()){
                break;
            }
        }
        int[] end = x.position();
        this.location = new int[][]{start, end};
    }
}
