/*
 * Holds the options that shape JSON output: array wrapping mode, newline-delimited rows, pretty
 * printing and indent, buffer size, encoding, the backward-compatible writer choice and four omit
 * flags. Each setter stores its value unchanged and returns this, so calls chain as the SAX writer
 * factory does. The two queries at the end derive their answers from several fields.
 */
package org.talend.transform.io.json.output;

import org.talend.transform.io.RepConfiguration;

public class JsonWriterConfig implements RepConfiguration {
	/**
	 * Default buffer of 65536 chars; any capacity below MIN_BUFFER_CAPACITY, 4096, turns off
	 * dynamic array wrapping.
	 */
	public static final int DEFAULT_BUFFER_CAPACITY = 64 * 1024;

	public static final int MIN_BUFFER_CAPACITY = 4 * 1024;

	public static final int DEFAULT_INDENT_COUNT = 4;

	private boolean _disableArrayWrapping;
	private boolean _forceArrayWrapping;

	private boolean _newlineDelimitedJson;

	private boolean _pretty;
	/**
	 * The indent of 4 matters only when pretty printing is on.
	 */
	private int _indentCount = DEFAULT_INDENT_COUNT;
	private int _bufferCapacity = DEFAULT_BUFFER_CAPACITY;
	private boolean _isWriterBackwardCompatible;
	/**
	 * Used as the charset name when the output is a byte stream; an unknown name fails only when
	 * the writer is opened.
	 */
	private String _encoding = "UTF-8"; //$NON-NLS-1$

	private boolean _omitNullValues;
	private boolean _omitEmptyValues;
	private boolean _omitEmptyArrays;
	private boolean _omitEmptyObjects;

	public boolean isDisableArrayWrapping() {
		return _disableArrayWrapping;
	}

	public JsonWriterConfig setDisableArrayWrapping(boolean disableArrayWrapping) {
		_disableArrayWrapping = disableArrayWrapping;

		return this;
	}

	public boolean isPretty() {
		return _pretty;
	}

	public JsonWriterConfig setPretty(boolean pretty) {
		_pretty = pretty;

		return this;
	}

	public int getIndentCount() {
		return _indentCount;
	}

	public JsonWriterConfig setIndentCount(int indentCount) {
		_indentCount = indentCount;

		return this;
	}

	public int getBufferCapacity() {
		return _bufferCapacity;
	}

	public JsonWriterConfig setBufferCapacity(int bufferCapacity) {
		_bufferCapacity = bufferCapacity;

		return this;
	}

	public boolean isForceArrayWrapping() {
		return _forceArrayWrapping;
	}

	public JsonWriterConfig setForceArrayWrapping(boolean forceArrayWrapping) {
		_forceArrayWrapping = forceArrayWrapping;

		return this;
	}

	public boolean isWriterBackwardCompatible() {
		return _isWriterBackwardCompatible;
	}

	public JsonWriterConfig setWriterBackwardCompatible(boolean backwardCompatible) {
		_isWriterBackwardCompatible = backwardCompatible;

		return this;
	}

	public String getEncoding() {
		return _encoding;
	}

	public JsonWriterConfig setEncoding(String encoding) {
		_encoding = encoding;

		return this;
	}

	public boolean isNewlineDelimitedJson() {
		return _newlineDelimitedJson;
	}

	public JsonWriterConfig setNewlineDelimitedJson(boolean newlineDelimitedJson) {
		_newlineDelimitedJson = newlineDelimitedJson;

		return this;
	}

	public boolean isOmitNullValues() {
		return _omitNullValues;
	}

	public JsonWriterConfig setOmitNullValues(boolean omitNullValues) {
		_omitNullValues = omitNullValues;

		return this;
	}

	public boolean isOmitEmptyValues() {
		return _omitEmptyValues;
	}

	public JsonWriterConfig setOmitEmptyValues(boolean omitEmptyValues) {
		_omitEmptyValues = omitEmptyValues;

		return this;
	}

	public boolean isOmitEmptyArrays() {
		return _omitEmptyArrays;
	}

	public JsonWriterConfig setOmitEmptyArrays(boolean omitEmptyArrays) {
		_omitEmptyArrays = omitEmptyArrays;

		return this;
	}

	public boolean isOmitEmptyObjects() {
		return _omitEmptyObjects;
	}

	public JsonWriterConfig setOmitEmptyObjects(boolean omitEmptyObjects) {
		_omitEmptyObjects = omitEmptyObjects;

		return this;
	}

	/**
	 * True if at least one of the four omit flags is set; for example, omitEmptyArrays alone is
	 * enough.
	 */
	public boolean hasOmitOption() {
		if (_omitNullValues || _omitEmptyValues || _omitEmptyArrays || _omitEmptyObjects) {
			return true;
		}
		return false;
	}

	public boolean isDynamicArrayWrapping() {
		// Dynamic wrapping is the fallback mode: it holds only when neither force nor disable is
		// set and the buffer is at least 4096. For example, both flags off with capacity 2048
		// gives false, so the factory applies no array wrapping.
		return !_forceArrayWrapping && !_disableArrayWrapping && _bufferCapacity >= MIN_BUFFER_CAPACITY;
	}
}
