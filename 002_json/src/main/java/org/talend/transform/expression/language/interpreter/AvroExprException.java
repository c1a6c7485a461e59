package org.talend.transform.expression.language.interpreter;

/**
 * An expression of the schema that could not be read or evaluated.
 */
public class AvroExprException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message names the property, the expression text and its avroloc.
     */
    public AvroExprException(String message) {
        super(message);
    }
}
