/*
 * Adds to JsonModel the settings of a scalar node: data type and format codes, an operand flag and
 * a list of allowed values.
 */
package org.talend.transform.io.json.model;

import java.util.List;

public interface JsonPrimitiveModel<T extends JsonModel<T>> extends JsonModel<T> {

    int getDataType();

    T setDataType(int dataType);

    int getDataFormat();

    T setDataFormat(int dataFormat);

    boolean isOperand();

    T setOperand(boolean operand);

    List<Object> getEnumeration();

    T setEnumeration(List<Object> enumeration);
}
