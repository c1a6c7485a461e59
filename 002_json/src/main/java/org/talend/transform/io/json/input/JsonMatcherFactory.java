/*
 * Declares a factory that supplies a JsonMatcher for a given JsonChoiceModel.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonChoiceModel;

public interface JsonMatcherFactory {

  public JsonMatcher getMatcher(JsonChoiceModel choice);

}
