/*
 * Holds the settings readers use for JSON input: how many array items to validate, input encoding,
 * trimming, matching, location tracking and whether expressions go through DSEL, plus the root
 * model produced by the model builder and a parse-tree cache. Every setter returns this so
 * settings can be chained. The root model and parse-tree cache are transient, so they are left out
 * of Java serialization and must be set again after deserializing.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.json.model.JsonModel;

/**
 * Describes how values are read from Json.
 *
 */
public class JsonReaderConfig implements RepConfiguration {

    /**
     * The model builder compares a field's nested representation against this, ignoring case; a
     * match means the field is built as a normal JSON model rather than a string.
     */
    public final static String JSON_REPRESENTATION = "JSON";
    /**
     * Defaults to 5 items.
     */
    private int _maxValidateArrayItems = 5;
    /**
     * The setter accepts any string without checking it.
     */
    private String _encoding = "UTF-8";

    private boolean _trimInput;
    private boolean _isMatching;
    /**
     * Set by the model builder at the end of a build; null until then.
     */
    private transient JsonModel<?> _rootModel;

    private transient ParseTreeCache _parseTreeCache;

    private boolean _requiresLocationTracking;
    private boolean _useDSELForExpressions;

    /**
     * All flags start false, and the root model and cache stay null until set.
     */
    public JsonReaderConfig() {
    }

    public int getMaxValidateArrayItems() {
        return _maxValidateArrayItems;
    }

    public JsonReaderConfig setMaxValidateArrayItems(int maxValidateArrayItems) {
        _maxValidateArrayItems = maxValidateArrayItems;
        return this;
    }

    /**
     * The input encoding.
     *
     * @return input encoding.
     */
    public String getEncoding() {
        return _encoding;
    }

    public JsonReaderConfig setEncoding(String encoding) {
        _encoding = encoding;
        return this;
    }

    public boolean isMatching() {
        return _isMatching;
    }

    public JsonReaderConfig setIsMatching(boolean isMatching) {
        this._isMatching = isMatching;
        return this;
    }

    public JsonModel<?> getRootModel() {
        return _rootModel;
    }

    public JsonReaderConfig setRootModel(JsonModel<?> rootModel) {
        _rootModel = rootModel;
        return this;
    }

    public ParseTreeCache getParseTreeCache() {
        return _parseTreeCache;
    }

    public JsonReaderConfig setParseTreeCache(ParseTreeCache parseTreeCache) {
        _parseTreeCache = parseTreeCache;
        return this;
    }

    public boolean isRequiresLocationTracking() {
        return _requiresLocationTracking;
    }

    public JsonReaderConfig setRequiresLocationTracking(boolean requiresLocationTracking) {
        _requiresLocationTracking = requiresLocationTracking;
        return this;
    }

    public boolean isTrimInput() {
        return _trimInput;
    }

    /**
     * Tells if readers should trim on input.
     *
     * @param trimInput
     * @return
     */
    public JsonReaderConfig setTrimInput(boolean trimInput) {
        _trimInput = trimInput;
        return this;
    }

	/**
	 * Indicates if expressions are interpreted by DSEL.
	 * 
	 * @return
	 */
	public boolean useDSELForExpressions() {
		return _useDSELForExpressions;
	}		
	
    public JsonReaderConfig setUseDSELForExpressions(boolean useDSELForExpressions) {
    	_useDSELForExpressions = useDSELForExpressions;
    	return this;
    }

}
