/*
 * Common node contract; the kind checks default to false, and each node class overrides only its
 * own.
 */
package org.talend.transform.io.json.parse.node;

public interface JsonNode {
    boolean isNull();

    default boolean isObject(){
        return false;
    }

    default boolean isArray(){
        return false;
    }

    default boolean isValue(){
        return false;
    }
}
