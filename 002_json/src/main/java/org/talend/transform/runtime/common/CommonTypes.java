package org.talend.transform.runtime.common;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Data type codes of schema values, and the categories that group them.
 */
public final class CommonTypes {

    /**
     * Codes are grouped by tens: 10 to 29 hold the numbers, 30 to 39 dates and times, and 40
     * bytes. isCategory depends on this layout.
     */
    public static final int UNKNOWN = 0;
    public static final int BOOLEAN = 1;
    public static final int STRING = 2;
    public static final int INT = 12;
    public static final int LONG = 13;
    public static final int FLOAT = 20;
    public static final int DOUBLE = 21;
    public static final int DECIMAL = 22;
    public static final int DATE = 30;
    public static final int TIME = 31;
    public static final int TIMESTAMP = 32;
    public static final int BYTES = 40;

    /** Category of the numbers: the codes from 10 to 29. */
    public static final int NUMERIC = 101;

    private CommonTypes() {
    }

    /**
     * The data type code of a primitive or enum schema; dates and times come before the number
     * types they are stored in.
     */
    public static int toDataType(Schema schema) {
        // Logical types are checked before the switch because they sit on a base type. A date int
        // would otherwise come out as INT (12) instead of DATE (30), and a decimal as BYTES (40).
        if (AvroSchemaUtils.isDecimal(schema)) {
            return DECIMAL;
        }
        if (AvroSchemaUtils.isDate(schema)) {
            return DATE;
        }
        if (AvroSchemaUtils.isTimeMillis(schema)) {
            return TIME;
        }
        if (AvroSchemaUtils.isTimestampMillis(schema)) {
            return TIMESTAMP;
        }
        switch (schema.getType()) {
        case BOOLEAN:
            return BOOLEAN;
        case INT:
            return INT;
        case LONG:
            return LONG;
        case FLOAT:
            return FLOAT;
        case DOUBLE:
            return DOUBLE;
        case STRING:
        case ENUM:
            return STRING;
        case BYTES:
        case FIXED:
            return BYTES;
        default:
            return UNKNOWN;
        }
    }

    public static boolean isCategory(int category, int dataType) {
        // NUMERIC is the only category known here, so any other category gives false. The range
        // covers INT, LONG, FLOAT, DOUBLE and DECIMAL, and stops before DATE (30).
        return category == NUMERIC && dataType >= 10 && dataType < 30;
    }
}
