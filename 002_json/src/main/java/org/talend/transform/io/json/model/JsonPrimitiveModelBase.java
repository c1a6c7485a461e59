/*
 * Stores the scalar settings for the string, number, boolean and any models, with each setter
 * returning self() for chaining.
 */
package org.talend.transform.io.json.model;

import java.util.List;

public abstract class JsonPrimitiveModelBase<T extends JsonPrimitiveModel<T>> extends JsonModelBase<T>
        implements JsonPrimitiveModel<T> {

    /**
     * Data type and format default to 0, and operand defaults to false, until set.
     */
    private int _dataType;
    private int _dataFormat;
    private boolean _operand;
    private List<Object> _enumeration;

    @Override
    public int getDataType() {
        return _dataType;
    }

    @Override
    public T setDataType(int dataType) {
        _dataType = dataType;
        return self();
    }

    @Override
    public int getDataFormat() {
        return _dataFormat;
    }

    @Override
    public T setDataFormat(int dataFormat) {
        _dataFormat = dataFormat;
        return self();
    }

    @Override
    public boolean isOperand() {
        return _operand;
    }

    @Override
    public T setOperand(boolean operand) {
        _operand = operand;
        return self();
    }

    @Override
    public List<Object> getEnumeration() {
        return _enumeration;
    }

    /**
     * Keeps the given list itself, so later changes to that list show through getEnumeration; the
     * field is null until set.
     */
    @Override
    public T setEnumeration(List<Object> enumeration) {
        _enumeration = enumeration;
        return self();
    }

}
