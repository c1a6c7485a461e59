/*
 * Adds line breaks and indentation to the raw writer: container starts and ends and every
 * separator call writeNewLine, which writes a newline plus one run of spaces per nesting level.
 * With a non-positive width no newlines are written, and separators get a trailing space instead.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class JsonWriterPretty extends JsonWriterRaw {

	private final Writer _writer;
	/**
	 * One indent unit of spaces, or null to turn off line breaks. The indent field holds the
	 * current nesting level, not the width.
	 */
	private final char[] indentChars;
	private int indent;
	
	public JsonWriterPretty(Writer writer, int indent) {
		super(writer);
		_writer = writer;
		if (indent > 0) {
			indentChars = new char[indent];
			Arrays.fill(indentChars, ' ');
		} else {
			indentChars = null;
		}
	}
	
	
	@Override
	public void writeStartArray() throws IOException {
		super.writeStartArray();
		indent++;
		writeNewLine();		
	}

	@Override
	public void writeEndArray() throws IOException {
		// Decremented first so the closing bracket lines up with the line that opened the array.
		indent--;
		writeNewLine();
		super.writeEndArray();
	}	
	
	@Override
	public void writeStartObject() throws IOException {
		super.writeStartObject();
		indent++;
		writeNewLine();	
	}

	@Override
	public void writeEndObject() throws IOException {
		indent--;
		// Writes null for a field still lacking a value before the newline, so the null stays on
		// the field's line. The check inside super.writeEndObject then finds nothing pending.
		writeValueIfNeeded();
		writeNewLine();
		super.writeEndObject();
	}

	@Override
	public void writeFieldNameSeparator() throws IOException {
		_writer.write(':');
		_writer.write(' ');
	}
	
	
	@Override
	public void writeArraySeparator() throws IOException {
		_writer.write(',');
		if (!writeNewLine())
			_writer.write(' ');
	}


	@Override
	public void writeObjectSeparator() throws IOException {
		_writer.write(',');
		if (!writeNewLine())
			_writer.write(' ');
	}


	@Override
	void writeLiteralSeparator() throws IOException {
		_writer.write(',');
		if (!writeNewLine())
			_writer.write(' ');		
	}

	
	private boolean writeNewLine() throws IOException {
		if (indentChars == null) {
			return false;
		}
		_writer.write('\n');
		// Example: width 2 at level 3 writes a newline followed by six spaces.
		for (int i = 0; i < indent; i++) {
			_writer.write(indentChars);			
		}
		return true;
	}
}
