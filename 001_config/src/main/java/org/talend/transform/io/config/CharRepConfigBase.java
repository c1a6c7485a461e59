package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;

/**
 * Base of a character-based representation's config, kept as keys of one JSON object so that it
 * can be saved as JSON text and read back.
 */
public abstract class CharRepConfigBase<T extends CharRepConfigBase<T>> {

    private static final String REP_NAME = "repName";
    private static final String ENCODING = "encoding";
    private static final String TRIM_INPUT = "trimInput";

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Every setting is a key of this one object, and toString prints it, so anything put here is
     * saved and read back.
     */
    private final JSONObject _jo;

    protected CharRepConfigBase(String repName) {
        // A new config holds only the rep name; each absent key reads as its getter's default.
        this(new JSONObject().put(REP_NAME, repName));
    }

    protected CharRepConfigBase(JSONObject jo) {
        _jo = jo;
    }

    public abstract String getClassName();

    /**
     * Setters return self() so that chained calls keep the subclass type.
     */
    public abstract T self();

    protected boolean optBoolean(String key) {
        return _jo.optBoolean(key);
    }

    protected int optInt(String key, int defaultValue) {
        return _jo.optInt(key, defaultValue);
    }

    protected void put(String key, Object value) {
        _jo.put(key, value);
    }

    public String getEncoding() {
        // An absent key or a JSON null reads as UTF-8.
        return _jo.optString(ENCODING, DEFAULT_ENCODING);
    }

    public T setEncoding(String encoding) {
        put(ENCODING, encoding);
        return self();
    }

    public boolean isTrimInput() {
        // An absent key reads as false.
        return optBoolean(TRIM_INPUT);
    }

    public T setTrimInput(boolean trimInput) {
        put(TRIM_INPUT, trimInput);
        return self();
    }

    /**
     * The config as JSON text.
     */
    @Override
    public String toString() {
        return _jo.toString();
    }
}
