package org.talend.transform.schema;

/**
 * The expressions a schema can carry, each under its own schema property.
 */
public final class SchemaExpressionConstants {

    private SchemaExpressionConstants() {
    }

    /**
     * Each key is the schema property name holding the expression text, as in the test schemas'
     * "talend.expression.is.present".
     */
    public enum ExpressionProperty {
        /** Tells whether a choice alternative is the one present in the input. */
        IS_PRESENT("talend.expression.is.present"),
        /** Evaluated for its effects when its element is read. */
        UTIL("talend.expression.util");

        private final String _key;

        ExpressionProperty(String key) {
            _key = key;
        }

        public String getKey() {
            return _key;
        }
    }
}
