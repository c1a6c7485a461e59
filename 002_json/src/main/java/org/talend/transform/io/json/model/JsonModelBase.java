/*
 * Holds the state that every model shares and implements its getters and setters. Each setter
 * stores its value and returns self(), so calls chain with the subclass type. Subclasses supply
 * self() and accept.
 */
package org.talend.transform.io.json.model;

public abstract class JsonModelBase<T extends JsonModel<T>> implements JsonModel<T> {

    private String _saxName;
    private String _jsonName;
    private String _avroloc;
    /**
     * A model is mandatory unless set otherwise; all other flags start false and all text fields
     * start null.
     */
    private boolean _mandatory = true;
    private boolean _nullable;
    private boolean _invisible;
    private boolean _omitted;
    /**
     * JsonChoiceModel.hasIsPresentExprs reads this field and checks only whether it is non-null.
     */
    private String _isPresentExprAsText;
    private String _utilExprAsText;
    /**
     * Set through setDefaultVal, and separate from the DEFAULT_VALUE constants that the
     * one-argument accept passes to visitors.
     */
    private Object _defaultValue;

    @Override
    public String getSaxName() {
        return _saxName;
    }

    /**
     * JsonArrayModel overrides this method and setAvroloc to copy the value onto its item model;
     * JsonMapModel overrides setAvroloc only.
     */
    @Override
    public T setSaxName(String saxName) {
        _saxName = saxName;
        return self();
    }

    @Override
    public String getJsonName() {
        return _jsonName;
    }

    @Override
    public T setJsonName(String jsonName) {
        _jsonName = jsonName;
        return self();
    }

    @Override
    public String getAvroloc() {
        return _avroloc;
    }

    @Override
    public T setAvroloc(String avroloc) {
        _avroloc = avroloc;
        return self();
    }

    @Override
    public boolean isMandatory() {
        return _mandatory;
    }

    @Override
    public T setMandatory(boolean mandatory) {
        _mandatory = mandatory;
        return self();
    }

    @Override
    public boolean isNullable() {
        return _nullable;
    }

    @Override
    public T setNullable(boolean nullable) {
        _nullable = nullable;
        return self();
    }

    @Override
    public T setIsPresentExprAsText(String text) {
        _isPresentExprAsText = text;
        return self();
    }

    @Override
    public String getIsPresentExprAsText() {
        return _isPresentExprAsText;
    }

    @Override
    public T setUtilExprAsText(String text) {
        _utilExprAsText = text;
        return self();
    }

    @Override
    public String getUtilExprAsText() {
        return _utilExprAsText;
    }

    @Override
    public boolean isInvisible() {
        return _invisible;
    }

    @Override
    public T setInvisible(boolean invisible) {
        _invisible = invisible;
        return self();
    }

    @Override
    public boolean isOmitted() {
        return _omitted;
    }

    @Override
    public T setOmitted(boolean omitted) {
        _omitted = omitted;
        return self();
    }

    @Override
    public Object getDefaultVal() {
        return _defaultValue;
    }

    @Override
    public T setDefaultVal(Object defaultValue) {
        _defaultValue = defaultValue;
        return self();
    }

    /**
     * Returns the simple class name, for example "JsonArrayModel" for an array model.
     */
    @Override
    public String getModelType() {
        return getClass().getSimpleName();
    }
}
