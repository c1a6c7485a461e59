/*
 * Gives access to the value held by a wrapper object.
 */
package org.talend.transform.io.json.input;

public interface JsonValueWrapper {

    Object getValue();

}
