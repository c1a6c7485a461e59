/*
 * Gives access to named MapLocation entries, kept in insertion order.
 */
package org.talend.transform.io.json.location.node;

import java.util.LinkedHashMap;

import org.talend.transform.io.json.location.MapLocation;

public interface JsonMapLocatorNode {
    LinkedHashMap<String,MapLocation> mapLocations();
}
