/*
 * Location-tracking variant of the JSON SAX reader. It registers itself as the SAX Locator before
 * parsing, swaps in a position-aware tokener and emitter, and keeps the latest position delivered
 * through setLoc. Its error callbacks report the position stored on the JSON value itself when the
 * value carries one, and otherwise the last setLoc position. The reader used for the public and
 * system ids is captured when the base parse builds the tokener, so these methods need parse to
 * have started.
 */
package org.talend.transform.io.json.input;

import java.io.IOException;

import javax.xml.transform.Source;

import org.talend.transform.io.json.input.loc.JSONLoc;
import org.talend.transform.io.json.input.loc.JSONTokenerLoc;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class JsonSaxReaderLoc extends JsonSaxReader implements JsonProducerLoc, Locator {

    private JsonCharReader _reader;

    private int _line = 1;

    private int _column = 1;

    public JsonSaxReaderLoc(JsonReaderConfig config) {
        super(config);
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        // The locator is set before super.parse issues startDocument, so a content handler must
        // already be set.
        getContentHandler().setDocumentLocator(this);
        super.parse(input);
    }

    @Override
    public JSONTokener newJSONTokener(JsonCharReader reader) {
        // The base parse calls this hook for each input, so the captured reader always matches the
        // current input.
        _reader = reader;
        return new JSONTokenerLoc(reader);
    }

    @Override
    public JsonEmitter newJsonEmitter(JsonErrorHandler warningHandler) {
        // Runs from the superclass constructor, before this class's field initializers; it only
        // touches getConfig, which the superclass has already set.
        return new JsonEmitterLoc(getConfig(), this, this, this, warningHandler);
    }

    @Override
    public String getPublicId() {
        // Reads the same char reader the base parse created and passed to newJSONTokener.
        return _reader.getPublicId();
    }

    @Override
    public String getSystemId() {
        return _reader.getSystemId();
    }

    @Override
    public int getLineNumber() {
        return _line;
    }

    @Override
    public int getColumnNumber() {
        return _column;
    }

    /**
     * Called by the position-aware emitter; Math.toIntExact throws if a position exceeds the int
     * range.
     */
    @Override
    public void setLoc(long line, long character) {
        _line = Math.toIntExact(line);
        _column = Math.toIntExact(character);
    }

    /**
     * Each report uses the position of the value being reported when it carries one, rather than
     * the tokener's current position.
     */
    @Override
    public void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue) {
        getSaxErrorHandler().valueDoesNotMatchObject(model.getAvroloc(), JsonConverter.toString(jsValue), getPublicId(),
                getSystemId(), getLine(jsValue), getColumn(jsValue));
    }

    @Override
    public void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member) {
        getSaxErrorHandler().mandatoryMemberNotFound(model.getAvroloc(), member, getPublicId(), getSystemId(), getLine(jsObject),
                getColumn(jsObject));
    }

    @Override
    public void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member) {
        getSaxErrorHandler().unknownMemberFound(model.getAvroloc(), member, getPublicId(), getSystemId(), getLine(jsObject),
                getColumn(jsObject));
    }

    @Override
    public void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue) {
        getSaxErrorHandler().valueDoesNotMatchAnyAlternative(model.getAvroloc(), JsonConverter.toString(jsValue), getPublicId(),
                getSystemId(), getLine(jsValue), getColumn(jsValue));
    }

    private int getLine(Object jsValue) {
        // Takes the first position pair of the value's location, where index 0 is the line and
        // index 1 is the column; values without a location fall back to the last setLoc position.
        return jsValue instanceof JSONLoc ? Math.toIntExact(((JSONLoc) jsValue).getLoc()[0][0]) : getLineNumber();
    }

    private int getColumn(Object jsValue) {
        return jsValue instanceof JSONLoc ? Math.toIntExact(((JSONLoc) jsValue).getLoc()[0][1]) : getColumnNumber();
    }

}
