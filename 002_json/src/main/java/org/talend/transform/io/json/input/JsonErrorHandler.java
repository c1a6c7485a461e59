/*
 * Callbacks for reporting where a JSON value disagrees with its model: a value that doesn't fit an
 * object model, a missing mandatory member, an unknown member, or no matching choice alternative.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.org.json.JSONObject;

public interface JsonErrorHandler {

    void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue);

    void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member);

    void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member);

    void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue);

}
