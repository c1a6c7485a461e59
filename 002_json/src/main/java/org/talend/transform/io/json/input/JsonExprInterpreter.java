/*
 * Evaluates expressions attached to JSON models, including the is-present test, against operand
 * values given as strings; transient operands are kept until cleanTransientOperandValues discards
 * them.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;

public interface JsonExprInterpreter {

    void evalUtilExpression(JsonModel<?> model);

    boolean evalIsPresent(JsonModel<?> model);

    void storeTransientOperandValue(JsonPrimitiveModel<?> model, String saxValue);

    void storeEmittedOperandValue(JsonPrimitiveModel<?> model, String saxValue);

    void cleanTransientOperandValues();

}
