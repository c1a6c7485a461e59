/*
 * Reads JSON text into locator-aware object, array and value nodes, and tracks the reader position
 * so that each value carries its start and end as [line, column]. The position is not kept in
 * fields: position() recovers it by matching the parent tokener's toString() description with a
 * regex, so any change to that text breaks locating. The valid* methods each read the next
 * significant character and either accept it, push it back with back(), or throw a syntax error.
 * Callers walking an object or array use them in order: start, then key, separator and value per
 * pair, then end.
 */
package org.talend.transform.io.json.location;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.transform.io.json.Messages;
import org.talend.transform.io.json.location.node.JsonLocatorArrayNodeImpl;
import org.talend.transform.io.json.location.node.JsonLocatorObjectNodeImpl;
import org.talend.transform.io.json.location.node.JsonLocatorValueNodeImpl;
import org.talend.transform.io.json.org.json.JSONObject;
import org.talend.transform.io.json.parse.token.JsonTokener;

public class JsonLocatorNodeTokener extends JsonTokener<JsonLocatorObjectNodeImpl, JsonLocatorArrayNodeImpl> {

    public JsonLocatorNodeTokener(Reader reader) {
        super(reader);
    }

    public JsonLocatorNodeTokener(String content) {
        super(content);
    }

    /**
     * JSONTokener:
     * <code>throw new JSONException("Expected a ',' or '}' at " + this.character + " [character " + this.index + " line " + this.line + "]");</code><br/>
     * JSONTokener:
     * <code>throw new JSONException("Expected a ',' or ']' at " + this.character + " [character " + this.index + " line " + this.line + "]");</code>
     */
    private static final Pattern pattern = Pattern.compile(" at (.+) \\[character (.+) line (.+)\\]");

    /**
     * current position parsed from the tokener description
     * 
     * @return [line, column], or null if it cannot be read
     */
    public int[] position() {
        // matches() needs the whole description to fit the pattern; anything else yields null
        // rather than a partial position.
        Matcher matcher = pattern.matcher(super.toString());
        if (matcher.matches()) {
            Integer col = Integer.valueOf(matcher.group(2));
            Integer lin = Integer.valueOf(matcher.group(3));
            return new int[] { lin, 1 == lin.intValue() ? col.intValue() : col.intValue() + 1 };
        }
        return null;
    }

    @Override
    public String toString() {
        int[] position = position();
        // Shows the position as "(line, column)", or null when position() cannot read it.
        return position == null ? null : String.format("(%d, %d)", position[0], position[1]);
    }

    @Override
    protected JsonLocatorObjectNodeImpl buildJsonObject() {
        return new JsonLocatorObjectNodeImpl(this);
    }

    @Override
    protected JsonLocatorArrayNodeImpl buildJsonArray() {
        return new JsonLocatorArrayNodeImpl(this);
    }

    public void validArrayNodeStart() {
        char c = nextClean();
        if (c == '[') {
            return;
        }
        throw syntaxError(Messages.getMessage("Json.SaxReader.Token.Object.Start.Err", Character.valueOf(c)));
    }

    public boolean validObjectNodeEnd() {
        // A ',' or ';' right before '}' is accepted as the object end. Otherwise the character
        // after the separator is pushed back and false tells the caller another pair follows.
        switch (nextClean()) {
        case ';':
        case ',':
            if (nextClean() == '}') {
                return true;
            }
            back();
            return false;
        case '}':
            return true;
        default:
            throw syntaxError(Messages.getMessage("Json.SaxReader.Token.Pair.End.Err"));
        }
    }

    public Object validKey() {
        char c = nextClean();
        switch (c) {
        // A 0 character means the input ran out inside an object. '}' returns null to signal an
        // empty object or no further key.
        case 0:
            throw syntaxError(Messages.getMessage("Json.SaxReader.Token.Object.End.Err", Character.valueOf(c)));
        case '}':
            return null;
        default:
            back();
            return nextValue();
        }
    }

    public void validSeparator(JSONObject jsonObject, Object key) {
        char c = nextClean();
        if (c != ':') {
            throw syntaxError(Messages.getMessage("JsonLocatorNodeTokener.Json.SaxReader.Token.Pair.End.Key.Err",
                    String.valueOf(c), key));
        }
    }

    public Object validValue(JSONObject jsonObject, Object key) {
        // The unread separator was consumed by validSeparator, so the next value starts at the
        // current position.
        return nextValue();
    }

    public boolean validArrayNodeEnd() {
        char c = nextClean();
        switch (c) {
        case 0:
            throw syntaxError("Unexpected end of file");
        case ',':
            return false;
        case ']':
            return true;
        // An element that follows without a comma is pushed back and read as the next element
        // instead of being rejected.
        default:
            back();
            return false;
        }
    }

    public void validObjectNodeStart() {
        char c = nextClean();
        if (c == '{') {
            return;
        }
        throw syntaxError(Messages.getMessage("Json.SaxReader.Token.Object.Start.Err", Character.valueOf(c)));
    }

    @Override
    protected Object buildJsonValue() {

        // The positions taken before and after the parent builds the value become the start and
        // end of the located value node.
        int[] start = position();
        Object jsonValue = super.buildJsonValue();
        int[] end = position();
        return JsonLocatorValueNodeImpl.instance(jsonValue).location(start, end);

    }

}
