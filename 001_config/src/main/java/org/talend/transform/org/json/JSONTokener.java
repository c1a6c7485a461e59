package org.talend.transform.org.json;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;

/**
 * Reads JSON values one character at a time from a Reader. The line and column (both 1-based) are
 * those of the last character read; back() un-reads that character and restores them.
 */
public class JSONTokener {

    private final Reader _reader;

    private boolean _eof;

    private boolean _usePrevious;

    private char _previous;

    private long _line = 1;

    private long _column;

    private boolean _afterNewline;

    private long _lineBefore = 1;

    private long _columnBefore;

    private boolean _afterNewlineBefore;

    public JSONTokener(Reader reader) {
        _reader = reader;
    }

    /**
     * Object and array factories called by nextValue; subclasses return their own kinds.
     */
    public JSONObject newJSONObject() {
        return new JSONObject(this);
    }

    public JSONArray newJSONArray() {
        return new JSONArray(this);
    }

    /**
     * True when the input has been read through and no character was put back.
     */
    public boolean end() {
        return _eof && !_usePrevious;
    }

    /**
     * True when at least one more character can be read.
     */
    public boolean more() {
        if (end()) {
            return false;
        }
        next();
        if (end()) {
            return false;
        }
        back();
        return true;
    }

    /**
     * Returns the next character, or 0 at the end of the input.
     */
    public char next() {
        char c;
        if (_usePrevious) {
            _usePrevious = false;
            c = _previous;
        } else {
            int i;
            try {
                i = _reader.read();
            } catch (IOException e) {
                throw new JSONException(e.getMessage(), e);
            }
            if (i < 0) {
                _eof = true;
                i = 0;
            }
            c = (char) i;
            _previous = c;
        }
        _lineBefore = _line;
        _columnBefore = _column;
        _afterNewlineBefore = _afterNewline;
        if (c != 0) {
            if (_afterNewline) {
                _line++;
                _column = 1;
            } else {
                _column++;
            }
            _afterNewline = c == '\n';
        }
        return c;
    }

    /**
     * Un-reads the last character, so the next call of next() returns it again. Only one character
     * can be put back.
     */
    public void back() {
        if (_usePrevious) {
            throw new JSONException("Stepping back two steps is not supported");
        }
        _usePrevious = true;
        _line = _lineBefore;
        _column = _columnBefore;
        _afterNewline = _afterNewlineBefore;
    }

    /**
     * Returns the next character that is not white space, or 0 at the end of the input.
     */
    public char nextClean() {
        for (;;) {
            char c = next();
            if (c == 0 || c > ' ') {
                return c;
            }
        }
    }

    /**
     * Reads the next value: an object, an array, a string, true, false, null, a number or, unquoted,
     * any other text up to the next delimiter, where a parenthesised part such as ISODate("...") is
     * read whole.
     */
    public Object nextValue() {
        char c = nextClean();
        switch (c) {
        case '"':
        case '\'':
            return nextString(c);
        case '{':
            back();
            return newJSONObject();
        case '[':
            back();
            return newJSONArray();
        default:
            break;
        }
        StringBuilder sb = new StringBuilder();
        while (c > ' ' && ",:]}[{\"".indexOf(c) < 0) {
            sb.append(c);
            if (c == '(') {
                do {
                    c = next();
                    if (c == 0) {
                        throw syntaxError("Unterminated parenthesis");
                    }
                    sb.append(c);
                } while (c != ')');
            }
            c = next();
        }
        back();
        if (sb.length() == 0) {
            throw syntaxError("Missing value");
        }
        return stringToValue(sb.toString());
    }

    private String nextString(char quote) {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            char c = next();
            switch (c) {
            case 0:
            case '\n':
            case '\r':
                throw syntaxError("Unterminated string");
            case '\\':
                c = next();
                switch (c) {
                case 'b':
                    sb.append('\b');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'u':
                    char[] hex = new char[4];
                    for (int i = 0; i < 4; i++) {
                        hex[i] = next();
                    }
                    try {
                        sb.append((char) Integer.parseInt(new String(hex), 16));
                    } catch (NumberFormatException e) {
                        throw syntaxError("Illegal escape");
                    }
                    break;
                case '"':
                case '\'':
                case '\\':
                case '/':
                    sb.append(c);
                    break;
                default:
                    throw syntaxError("Illegal escape");
                }
                break;
            default:
                if (c == quote) {
                    return sb.toString();
                }
                sb.append(c);
            }
        }
    }

    /**
     * Integers become Integer or Long, other numbers Double, or BigDecimal where a Double would
     * change the digits; text that is no literal stays a String.
     */
    private static Object stringToValue(String s) {
        switch (s) {
        case "true":
            return Boolean.TRUE;
        case "false":
            return Boolean.FALSE;
        case "null":
            return JSONObject.NULL;
        default:
            break;
        }
        char first = s.charAt(0);
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    try {
                        long l = Long.parseLong(s);
                        if (l == (int) l) {
                            return Integer.valueOf((int) l);
                        }
                        return Long.valueOf(l);
                    } catch (NumberFormatException e) {
                        // beyond a long: read as any other number below
                    }
                }
                return toDoubleOrDecimal(new BigDecimal(s));
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return s;
    }

    private static Object toDoubleOrDecimal(BigDecimal decimal) {
        double d = decimal.doubleValue();
        if (!Double.isInfinite(d) && new BigDecimal(Double.toString(d)).compareTo(decimal) == 0) {
            return d;
        }
        return decimal;
    }

    /**
     * The exception to throw for bad text, its message ending with the current position.
     */
    public JSONTokenerException syntaxError(String message) {
        return new JSONTokenerException(message + " at line " + _line + ", column " + _column);
    }

    public long getLine() {
        return _line;
    }

    public long getColumn() {
        return _column;
    }

    public long getCharacter() {
        return _column;
    }
}
