/*
 * Holds the settings for reading and writing the Json representation as named entries in a
 * JSON-backed configuration inherited from CharRepConfigBase. Each getter reads its entry by a
 * string key, and each setter writes it and returns the same instance so calls can be chained.
 * newBuilder, the setters and build all act on one object, so there is no separate builder state
 * to copy. A config can also be rebuilt from a JSONObject whose keys match the constants below.
 */
package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;

/**
 * The self-typed generic parameter lets inherited fluent methods return JsonRepConfig instead of
 * the base type.
 */
public class JsonRepConfig extends CharRepConfigBase<JsonRepConfig> {
	public static final String REP_NAME = "Json";
	
	/**
	 * Kept as a literal string so getClassName reports this exact name rather than one taken from
	 * the runtime class.
	 */
	public static final String       CLASSNAME                          = "org.talend.transform.io.config.JsonRepConfig";
	/**
	 * These key strings are the persisted entry names, so renaming one breaks reading configs
	 * stored under the old name.
	 */
	private static final String      READER_REQUIRES_LOCATION_TRACKING = "readerRequiresLocationTracking";
	private static final String      WRITER_BUFFER_CAPACITY             = "writerBufferCapacity";
	private static final String      WRITER_INDENT_COUNT                = "writerIndentCount";
	private static final String      WRITER_PRETTY_PRINT                = "writerPrettyPrint";
	private static final String      WRITER_DISABLE_ARRAY_WRAPPING      = "writerDisableArrayWrapping";
	private static final String      WRITER_FORCE_ARRAY_WRAPPING        = "writerForceArrayWrapping";
	private static final String      WRITER_BACKWARD_COMPATIBLE         = "writerBackwardCompatible";
	private static final String      MATCHING                           = "matching";
   private static final String      PREPROCESSING                      = "preprocessing";
	private static final String      WRITER_NEWLINE_DELIMITED_JSON      = "writerNewlineDelimitedJson";
	private static final String      WRITER_OMIT_NULL_VALUES            = "writerOmitNullValues";
	private static final String      WRITER_OMIT_EMPTY_VALUES           = "writerOmitEmptyValues";
	private static final String      WRITER_OMIT_EMPTY_ARRAYS           = "writerOmitEmptyArrays";
	private static final String      WRITER_OMIT_EMPTY_OBJECTS          = "writerOmitEmptyObjects";

	/**
	 * Used only when the entry is absent; an explicitly stored value, even 0, overrides it.
	 */
	private static final int         DEFAULT_WRITER_INDENT_COUNT     = 4;
	/**
	 * 64 * 1024 gives a default writer buffer capacity of 65536.
	 */
	private static final int         DEFAULT_WRITER_BUFFER_CAPACITY  = 64 * 1024;

	/**
	 * Starts empty apart from the representation name passed to the base, so every option reads
	 * its default until set.
	 */
	public JsonRepConfig() {
		super(REP_NAME);
	}

	/**
	 * Adopts settings from an existing JSONObject; entries are found only under the exact key
	 * strings declared above.
	 */
	public JsonRepConfig(JSONObject jo) {
		super(jo);
	}

	@Override
    public String getClassName() { return CLASSNAME; }

	public boolean getPreprocessing() { return optBoolean(PREPROCESSING); }
	public JsonRepConfig setPreprocessing(boolean preprocessing) {
	   put(PREPROCESSING, preprocessing);
	   return this;
	}

	public boolean getMatching() { return optBoolean(MATCHING); }
	public JsonRepConfig setMatching(boolean matching) {
	   put(MATCHING, matching);
	   return this;
	}

	public boolean getWriterBackwardCompatible() { return optBoolean(WRITER_BACKWARD_COMPATIBLE); }
	public JsonRepConfig setWriterBackwardCompatible(boolean writerBackwardCompatible) {
	   put(WRITER_BACKWARD_COMPATIBLE, writerBackwardCompatible);
	   return this;
	}

	/**
	 * Disable and force array wrapping are stored as independent keys, and nothing here stops both
	 * from being true at once.
	 */
	public boolean getWriterDisableArrayWrapping() { return optBoolean(WRITER_DISABLE_ARRAY_WRAPPING); }
	public JsonRepConfig setWriterDisableArrayWrapping(boolean disableArrayWrapping) {
	   put(WRITER_DISABLE_ARRAY_WRAPPING, disableArrayWrapping);
	   return this;
	}

   public boolean getWriterForceArrayWrapping() { return optBoolean(WRITER_FORCE_ARRAY_WRAPPING); }
   public JsonRepConfig setWriterForceArrayWrapping(boolean forceArrayWrapping) {
      put(WRITER_FORCE_ARRAY_WRAPPING, forceArrayWrapping);
      return this;
   }

	public boolean getWriterPrettyPrint() { return optBoolean(WRITER_PRETTY_PRINT); }
	public JsonRepConfig setWriterPrettyPrint(boolean prettyPrint) {
	   put(WRITER_PRETTY_PRINT, prettyPrint);
	   return this;
	}

	/**
	 * optInt returns the stored value if present, otherwise 4, so a config without this entry
	 * still yields a usable indent.
	 */
	public int getWriterIndentCount() { return optInt(WRITER_INDENT_COUNT, DEFAULT_WRITER_INDENT_COUNT); }
	public JsonRepConfig setWriterIndentCount(int indentCount) {
	   put(WRITER_INDENT_COUNT, indentCount);
	   return this;
	}

	/**
	 * Falls back to 65536 when the entry has never been set.
	 */
	public int getWriterBufferCapacity() { return optInt(WRITER_BUFFER_CAPACITY, DEFAULT_WRITER_BUFFER_CAPACITY); }
	public JsonRepConfig setWriterBufferCapacity(int bufferCapacity) {
	   put(WRITER_BUFFER_CAPACITY, bufferCapacity);
	   return this;
	}

	public boolean getWriterNewlineDelimitedJson() { return optBoolean(WRITER_NEWLINE_DELIMITED_JSON); }
	public JsonRepConfig setWriterNewlineDelimitedJson(boolean newlineDelimitedJson) {
	   put(WRITER_NEWLINE_DELIMITED_JSON, newlineDelimitedJson);
	   return this;
	}

	/**
	 * These omit flags use "is" prefixes while the other boolean getters use "get", so callers
	 * must use the matching name.
	 */
	public boolean isWriterOmitNullValues() { return optBoolean(WRITER_OMIT_NULL_VALUES); }
	public JsonRepConfig setWriterOmitNullValues(boolean omitNullValues) {
	   put(WRITER_OMIT_NULL_VALUES, omitNullValues);
	   return this;
	}

	public boolean isWriterOmitEmptyValues() { return optBoolean(WRITER_OMIT_EMPTY_VALUES); }
	public JsonRepConfig setWriterOmitEmptyValues(boolean omitEmptyValues) {
	   put(WRITER_OMIT_EMPTY_VALUES, omitEmptyValues);
	   return this;
	}

	public boolean isWriterOmitEmptyArrays() { return optBoolean(WRITER_OMIT_EMPTY_ARRAYS); }
	public JsonRepConfig setWriterOmitEmptyArrays(boolean omitEmptyArrays) {
	   put(WRITER_OMIT_EMPTY_ARRAYS, omitEmptyArrays);
	   return this;
	}

	public boolean isWriterOmitEmptyObjects() { return optBoolean(WRITER_OMIT_EMPTY_OBJECTS); }
	public JsonRepConfig setWriterOmitEmptyObjects(boolean omitEmptyObjects) {
	   put(WRITER_OMIT_EMPTY_OBJECTS, omitEmptyObjects);
	   return this;
	}

	public boolean getReaderRequiresLocationTracking() { return optBoolean(READER_REQUIRES_LOCATION_TRACKING); }
	public JsonRepConfig setReaderRequiresLocationTracking(boolean requiresLocationTracking) {
	   put(READER_REQUIRES_LOCATION_TRACKING, requiresLocationTracking);
	   return this;
	}

	/**
	 * Returns a plain new instance; the builder and the finished config are the same type.
	 */
	public static JsonRepConfig newBuilder() {
		return new JsonRepConfig();
	}

	/**
	 * Returns this instance itself, so setters called after build still change the built config.
	 */
	public JsonRepConfig build() {
		return this;
	}

	/**
	 * Lets base-class code obtain the concrete type without casting.
	 */
	@Override public JsonRepConfig self() { return this; }
}
