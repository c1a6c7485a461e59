/*
 * Serializes JSON events straight to a Writer, with no nesting checks. Two flags carry state
 * between calls. _separatorNeeded is set after any value or closed container, so the next item is
 * preceded by a comma. _valueNeeded is set after a field name, so closing a container before any
 * value is written produces null. Separators come from overridable package methods that subclasses
 * replace to change the layout.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;

public class JsonWriterRaw implements JsonWriter {

	private final Writer _writer;
	
	private boolean _separatorNeeded;
	private boolean _valueNeeded;


	public JsonWriterRaw(Writer writer) {
		_writer = writer;
	}

	
	// write start array: 1x "[" 
	@Override
	public void writeStartArray() throws IOException {
		writeArraySeparatorIfNeeded();
		_writer.write('[');
		// Opening a container supplies the value a preceding field name was waiting for.
		_valueNeeded = false;
	}	
	
	// write end array: 1x "]" 
	@Override
	public void writeEndArray() throws IOException {
		// Example: start object, field "a", end object gives {"a":null}.
		writeValueIfNeeded();
		_writer.write(']');
		_separatorNeeded = true;
	}

	@Override
	public void writeStartObject() throws IOException {
		writeObjectSeparatorIfNeeded();
		_writer.write('{');
		_valueNeeded = false;
	}

	@Override
	public void writeEndObject() throws IOException {
		writeValueIfNeeded();
		_writer.write('}');
		_separatorNeeded = true;
	}

	@Override
	public void writeNull() throws IOException {
		writeLiteral("null");
	}
	
	@Override
	public void writeBoolean(boolean b) throws IOException {
		writeLiteral(Boolean.toString(b));
	}


	@Override
	public void writeNumber(int n) throws IOException {
		writeLiteral(Integer.toString(n));
	}	
	

	@Override
	public void writeNumber(long n) throws IOException {
		writeLiteral(Long.toString(n));
	}


	@Override
	public void writeNumber(float n) throws IOException {
		writeLiteral(Float.toString(n));
	}


	@Override
	public void writeNumber(double n) throws IOException {
		writeLiteral(Double.toString(n));		
	}

	@Override
	public void writeNumber(BigDecimal n) throws IOException {
		// toPlainString avoids exponent notation; for example, a BigDecimal of 1E+3 is written as
		// 1000.
		writeLiteral(n.toPlainString());
	}


	@Override
	public void writeFieldName(String name) throws IOException {
		// A comma goes out only if an earlier member was completed. A container start clears the
		// flag, so the first field after '{' gets none.
		writeLiteralSeparatorIfNeeded();
		writeJsonString(name);
		writeFieldNameSeparator();
		// The separator flag was just cleared, so the value that follows gets no comma.
		this._valueNeeded = true;
	}
	
	@Override
	public void flush() throws IOException {
		_writer.flush();
	}

	@Override
	public void close() throws IOException {
		_writer.close();
	}



	
	private void writeLiteral(String value) throws IOException {
		writeLiteralSeparatorIfNeeded();
		_writer.write(value);			
		_separatorNeeded = true;
		_valueNeeded = false;
	}
	
	@Override
	public void writeString(String string) throws IOException {
		writeLiteralSeparatorIfNeeded();
		writeJsonString(string);
		_separatorNeeded = true;
		_valueNeeded = false;
	}


	
	void writeFieldNameSeparator() throws IOException {
		_writer.write(':');
	}
	
	void writeArraySeparator() throws IOException {
		_writer.write(',');
	}
	
	void writeObjectSeparator() throws IOException {
		_writer.write(',');
	}
	
	void writeLiteralSeparator() throws IOException {
		_writer.write(',');
	}
	
	private void writeArraySeparatorIfNeeded() throws IOException {
		if (_separatorNeeded) {
			writeArraySeparator();
			_separatorNeeded = false;
		}
	}

	private void writeObjectSeparatorIfNeeded() throws IOException {
		if (_separatorNeeded) {
			writeObjectSeparator();
			_separatorNeeded = false;
		}
	}
	
	private void writeLiteralSeparatorIfNeeded() throws IOException {
		if (_separatorNeeded) {
			writeLiteralSeparator();
			_separatorNeeded = false;
		}		
	}
		
	private void writeJsonString(String string) throws IOException {
		char b;
		char c = 0;
		int len;

		// Null and empty strings are both written as "".
		if ((string == null) || (string.length() == 0)) {
			_writer.write("\"\"");
			return;
		}

		len = string.length();
		_writer.write('"');
		for (int i = 0; i < len; i += 1) {
			// b holds the previous character so that "</" can be written as "<\/".
			b = c;
			c = string.charAt(i);
			switch (c) {
			case '\\':
			case '"':
				_writer.write('\\');
				_writer.write(c);
				break;
			case '/':
				if (b == '<') {
					_writer.write('\\');
				}
				_writer.write(c);
				break;
			case '\b':
				_writer.write("\\b");
				break;
			case '\t':
				_writer.write("\\t");
				break;
			case '\n':
				_writer.write("\\n");
				break;
			case '\f':
				_writer.write("\\f");
				break;
			case '\r':
				_writer.write("\\r");
				break;
			default:
				if (c < ' ' || (c >= '\u0080' && c < '\u00a0')) {
					_writer.write("\\u");
					String hhhhStr = Integer.toHexString(c);
					_writer.write("0000", 0, 4 - hhhhStr.length());
					_writer.write(hhhhStr);					
				} else {
					_writer.write(c);
				}
			}
		}
		_writer.write('"');
	}




	public Writer getWriter() {
		return _writer;
	}


	public boolean isSeparatorNeeded() {
		return _separatorNeeded;
	}


	public void setSeparatorNeeded(boolean separatorNeeded) {
		this._separatorNeeded = separatorNeeded;
	}


	/**
	 * Public so subclasses can fill a dangling field value at a chosen point; it writes null only
	 * while a field name awaits its value.
	 */
	public void writeValueIfNeeded() throws IOException {
		if (_valueNeeded) {
			writeNull();
		}
	}



}
