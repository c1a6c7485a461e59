/*
 * Common location contract for the location-aware array, object and value nodes.
 */
package org.talend.transform.io.json.location.node;

public interface JsonLocatorNode {
    int[][] location();
}
