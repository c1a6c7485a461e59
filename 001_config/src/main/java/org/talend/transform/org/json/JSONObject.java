/*
 * Holds a JSON object as a LinkedHashMap, so keys keep the order in which they were read or first
 * put. The tokener constructor reads key and value pairs through nextKey and put. The opt readers
 * convert values leniently and fall back to defaults, while get fails on an absent key. toString,
 * valueToString and quote write compact JSON text, and nested arrays come out through
 * JSONArray.toString.
 */
package org.talend.transform.org.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.talend.transform.io.json.org.json.JSONString;

/**
 * A JSON object whose keys keep their input (or insertion) order.
 */
public class JSONObject {

    /**
     * The JSON null; it equals null and Java's null, and prints as null.
     */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            // NULL is equal both to itself and to null, so NULL.equals(x) is true for an absent
            // value as well as for a JSON null.
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            // A constant hash, consistent with equals matching only this object among non-null
            // values.
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    private final Map<String, Object> _map = new LinkedHashMap<>();

    public JSONObject() {
    }

    /**
     * Reads one object from the tokener; each key is read through nextKey.
     */
    public JSONObject(JSONTokener x) {
        if (x.nextClean() != '{') {
            throw x.syntaxError("A JSONObject text must begin with '{'");
        }
        for (;;) {
            char c = x.nextClean();
            // nextClean returns 0 once the input is used up, as JSONTokenerTest checks, so an
            // object that is never closed fails here with this message.
            if (c == 0) {
                throw x.syntaxError("A JSONObject text must end with '}'");
            }
            if (c == '}') {
                return;
            }
            // Pushes the key's first character back so that nextKey reads the whole key.
            x.back();
            String key = nextKey(x);
            if (x.nextClean() != ':') {
                throw x.syntaxError("Expected a ':' after a key");
            }
            // put drops a Java null, but a JSON null arrives as NULL and is kept, as the key m in
            // JSONTokenerTest shows.
            put(key, x.nextValue());
            c = x.nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',') {
                throw x.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    /**
     * Reads the next key; subclasses may read it another way.
     */
    public String nextKey(JSONTokener x) {
        // Any value becomes a key through toString, so an unquoted number key 1 becomes "1".
        return x.nextValue().toString();
    }

    public int length() {
        return _map.size();
    }

    public boolean has(String key) {
        return _map.containsKey(key);
    }

    public Set<String> keySet() {
        return _map.keySet();
    }

    public Object opt(String key) {
        return _map.get(key);
    }

    public Object get(String key) {
        // A stored JSON null is the NULL object, not null, so get returns it and fails only when
        // the key is absent.
        Object value = opt(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found");
        }
        return value;
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray");
    }

    public boolean optBoolean(String key) {
        Object value = opt(key);
        // Only Boolean.TRUE or the string "true" in any case gives true, e.g. "TRUE" gives true.
        // An absent key, NULL, 1 or any other text gives false.
        return Boolean.TRUE.equals(value) || (value instanceof String && "true".equalsIgnoreCase((String) value));
    }

    public int optInt(String key, int defaultValue) {
        Object value = opt(key);
        // Numbers are cut down by intValue, e.g. 1.9 gives 1. A string is trimmed and parsed, e.g.
        // " 12 " gives 12, while "1.5", NULL or an absent key gives the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String optString(String key, String defaultValue) {
        Object value = opt(key);
        // An absent key and NULL both give the default. Any other value gives its toString, e.g.
        // the number 5 gives "5".
        return value == null || NULL.equals(value) ? defaultValue : value.toString();
    }

    /**
     * Stores the value under the key, keeping the key's first position; a null value removes it.
     */
    public JSONObject put(String key, Object value) {
        // Passing null deletes the key, so CharRepConfigBase.setEncoding(null) leads getEncoding
        // back to "UTF-8".
        if (value == null) {
            _map.remove(key);
        } else {
            _map.put(key, value);
        }
        return this;
    }

    /**
     * The compact JSON text of this object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        Iterator<Map.Entry<String, Object>> entries = _map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();
            sb.append(quote(entry.getKey())).append(':').append(valueToString(entry.getValue()));
            // The comma goes only between entries, so an empty object prints as {}.
            if (entries.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append('}').toString();
    }

    public static String valueToString(Object value) {
        // Strings and other unknown values are quoted, e.g. a gives "a". Numbers, booleans and
        // nested objects or arrays print bare, e.g. 1.5 gives 1.5, and a JSONString supplies its
        // own text.
        if (value == null || NULL.equals(value)) {
            return "null";
        }
        if (value instanceof JSONString) {
            return ((JSONString) value).toJSONString();
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject
                || value instanceof JSONArray) {
            return value.toString();
        }
        return quote(value.toString());
    }

    /**
     * The string in double quotes, with quotes, backslashes and control characters escaped.
     */
    public static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
            case '\\':
                sb.append('\\').append(c);
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\r':
                sb.append("\\r");
                break;
            default:
                if (c < ' ') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }
}
