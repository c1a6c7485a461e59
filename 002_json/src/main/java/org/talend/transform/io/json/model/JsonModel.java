/*
 * Describes one node of a JSON schema, namely its names, flags, expression texts and default, and
 * adds double dispatch to a JsonModelVisitor.
 */
package org.talend.transform.io.json.model;

public interface JsonModel<T extends JsonModel<T>> {

    String getSaxName();

    T setSaxName(String saxName);

    String getJsonName();

    T setJsonName(String jsonName);

    String getAvroloc();

    T setAvroloc(String avroloc);

    boolean isMandatory();

    T setMandatory(boolean mandatory);

    boolean isNullable();

    T setNullable(boolean nullable);

    boolean isInvisible();

    T setInvisible(boolean invisible);

    boolean isOmitted();

    T setOmitted(boolean omitted);

    String getIsPresentExprAsText();

    T setIsPresentExprAsText(String expr);

    String getUtilExprAsText();

    T setUtilExprAsText(String expr);

    Object getDefaultVal();

    T setDefaultVal(Object defaultVal);

    String getModelType();

    /**
     * Returns this, typed as the concrete model, so every setter can return T and calls can be
     * chained.
     */
    T self();

    /**
     * The one-argument form lets the model supply its own default value in place of jsValue.
     */
    void accept(JsonModelVisitor visitor, Object jsValue);

    void accept(JsonModelVisitor visitor);
}
