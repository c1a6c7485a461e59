/*
 * Receives each concrete model kind together with the JSON value paired with it; each model's
 * accept picks the matching overload.
 */
package org.talend.transform.io.json.model;

public interface JsonModelVisitor {

    void visit(JsonObjectModel jsModel, Object jsValue);

    void visit(JsonStringModel jsModel, Object jsValue);

    void visit(JsonNumberModel jsModel, Object jsValue);

    void visit(JsonBooleanModel jsModel, Object jsValue);

    void visit(JsonArrayModel jsModel, Object jsValue);

    void visit(JsonMapModel jsModel, Object jsValue);

    /**
     * Choice and any models pass null here when no value is given.
     */
    void visit(JsonChoiceModel jsModel, Object jsValue);

    void visit(JsonAnyModel jsModel, Object jsValue);
}
