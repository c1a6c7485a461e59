/*
 * Turns JSON leaf values into strings, treating JSON null and wrapped nulls as Java null. It also
 * strips one BSON-style wrapper such as ObjectId("..."), NumberLong(...) or NumberDecimal("...")
 * so that only the inner text remains.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.org.json.JSONObject;

public class JsonConverter {

    private static final String BSON_OBJECT_ID_START = "ObjectId(\"";

    private static final String BSON_ISODATE_START = "ISODate(\"";

    private static final String BSON_NUMBER_LONG_START = "NumberLong(";

    private static final String BSON_NUMBER_INT_START = "NumberInt(";

    private static final String BSON_NUMBER_DECIMAL_START = "NumberDecimal(\"";

    /**
     * Example: a value whose text is NumberInt(7) yields "7", and JSONObject.NULL yields null.
     */
    public static String convert(JsonPrimitiveModel<?> model, Object jsValue) {
        if (isNull(jsValue)) {
            return null;
        } else {
            String s = jsValue.toString();
            return cleanupBson(s);
        }
    }

    public static String cleanupBson(String s) {
        // Prefixes are tried in this order and only the first match is removed, so a nested
        // wrapper keeps its inner layer.
        if (startsWithBson(s, BSON_ISODATE_START)) {
            s = removeBson(s, BSON_ISODATE_START);
        } else if (startsWithBson(s, BSON_OBJECT_ID_START)) {
            s = removeBson(s, BSON_OBJECT_ID_START);
        } else if (startsWithBson(s, BSON_NUMBER_LONG_START)) {
            s = removeBson(s, BSON_NUMBER_LONG_START);
        } else if (startsWithBson(s, BSON_NUMBER_INT_START)) {
            s = removeBson(s, BSON_NUMBER_INT_START);
        } else if (startsWithBson(s, BSON_NUMBER_DECIMAL_START)) {
            s = removeBson(s, BSON_NUMBER_DECIMAL_START);
        }
        return s;
    }

    private static String removeBson(final String s, final String prefix) {
        // i is the length of the closing part: two characters for quoted prefixes, one for the
        // others. For NumberInt(7) the prefix has 10 characters and i is 1, so substring(10, 11)
        // gives "7". The length check keeps the substring bounds from crossing on short inputs
        // such as ObjectId(") followed by nothing else.
        int i = prefix.endsWith("\"") ? 2 : 1;
        // A value without that closing part is not a wrapper and is kept as it is.
        if (s.length() < prefix.length() + i || !s.endsWith(i == 2 ? "\")" : ")")) {
            return s;
        }
        return s.substring(prefix.length(), s.length() - i);
    }

    private static boolean startsWithBson(final String s, final String prefix) {
        if (s == null || s.length() < prefix.length()) {
            return false;
        } else if (prefix.compareToIgnoreCase(s.substring(0, prefix.length())) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNull(Object jsValue) {
        // Wrappers are unwrapped recursively before the null check.
        if (jsValue instanceof JsonValueWrapper) {
            return isNull(((JsonValueWrapper) jsValue).getValue());
        }
        return jsValue == null || JSONObject.NULL.equals(jsValue);
    }

    public static String toString(Object jsValue) {
        // Unlike convert, no wrapper is removed here.
        return isNull(jsValue) ? null : jsValue.toString();
    }

}
