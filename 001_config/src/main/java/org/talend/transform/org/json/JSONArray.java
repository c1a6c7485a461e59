/*
 * Holds a JSON array as an ordered list of values. It is read from a JSONTokener and written back
 * as compact text through JSONObject.valueToString, so nested values and nulls print the same way
 * as inside objects.
 */
package org.talend.transform.org.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered sequence of JSON values.
 */
public class JSONArray implements Iterable<Object> {

    private final List<Object> _list = new ArrayList<>();

    public JSONArray() {
    }

    /**
     * Reads one array from the tokener.
     */
    public JSONArray(JSONTokener x) {
        // The first non-blank character must open the array; anything else fails with the
        // tokener's syntax error.
        if (x.nextClean() != '[') {
            throw x.syntaxError("A JSONArray text must begin with '['");
        }
        // An immediate ']' gives an empty array. Otherwise the character is pushed back so that
        // nextValue sees the start of the first value.
        if (x.nextClean() == ']') {
            return;
        }
        x.back();
        for (;;) {
            _list.add(x.nextValue());
            char c = x.nextClean();
            if (c == ']') {
                return;
            }
            if (c != ',') {
                throw x.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    public boolean isEmpty() {
        return _list.isEmpty();
    }

    public int length() {
        return _list.size();
    }

    public Object get(int index) {
        // Any index outside 0 to length-1 throws JSONException rather than the list's
        // IndexOutOfBoundsException.
        if (index < 0 || index >= _list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found");
        }
        return _list.get(index);
    }

    @Override
    public Iterator<Object> iterator() {
        return _list.iterator();
    }

    /**
     * The compact JSON text of this array.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < _list.size(); i++) {
            // The comma goes only between items, so an empty array prints as [].
            if (i > 0) {
                sb.append(',');
            }
            sb.append(JSONObject.valueToString(_list.get(i)));
        }
        return sb.append(']').toString();
    }
}
