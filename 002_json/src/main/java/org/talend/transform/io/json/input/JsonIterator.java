/*
 * Iterates over the top-level JSON values read from a tokener, accepting either one array whose
 * elements are returned one by one, or values written back to back. hasNext must be called before
 * next, because only hasNext consumes the opening bracket and the commas and closing brackets
 * between values.
 */
package org.talend.transform.io.json.input;

import java.util.Iterator;

import org.talend.transform.org.json.JSONTokener;

public class JsonIterator implements Iterator<Object> {
    private final JSONTokener _tokener;

    private boolean _initialized;

    private boolean _arrayWrapper;

    public JsonIterator(JSONTokener tokener) {
        _tokener = tokener;
    }

    @Override
    public boolean hasNext() {
        // On the first call an opening '[' is consumed and remembered; any other first character
        // is pushed back so that next can read it.
        if (!_initialized) {
            initialize();
        }
        if (_tokener.more()) {
            char c = _tokener.nextClean();
            if (_tokener.end()) {
                return false;
            }
            // Separators and closing brackets are skipped by recursion, so [1,2] yields 1 and 2,
            // then false at the end of input.
            if (c == ',' || c == ']') {
                return hasNext();
            }
            _tokener.back();
            return true;
        }
        return false;
    }

    @Override
    public Object next() {
        return _tokener.nextValue();
    }

    private void initialize() {
        if (_tokener.more()) {
            char c = _tokener.nextClean();
            if (c == '[') {
                _arrayWrapper = true;
            } else {
                _tokener.back();
            }
        }
        _initialized = true;
    }

    public boolean isArrayWrapper() {
        return _arrayWrapper;
    }

    public boolean isInitialized() {
        return _initialized;
    }

    public long getLine() {
        return _tokener.getLine();
    }

    public long getColumn() {
        // The tokener's character count is reported as the column.
        return _tokener.getCharacter();
    }
}
