/*
 * Base for decorators in a chain of JsonWriters. Every token, flush and close call is passed
 * unchanged to the writer given at construction, so a subclass overrides only the calls it changes
 * and calls super to continue down the chain. endOfRow is not overridden here, so on a filter it
 * runs the interface's empty default and does not reach the next writer.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.math.BigDecimal;

public abstract class JsonWriterFilter implements JsonWriter {
	/**
	 * Fixed at construction; getNextWriter exposes it so subclasses can reach the wrapped writer
	 * directly.
	 */
	private final JsonWriter _nextWriter;

	public JsonWriterFilter(JsonWriter nextWriter) {
		_nextWriter = nextWriter;
	}

	@Override
	public void writeNull() throws IOException {
		_nextWriter.writeNull();
	}

	@Override
	public void writeBoolean(boolean b) throws IOException {
		_nextWriter.writeBoolean(b);
	}

	@Override
	public void writeNumber(int n) throws IOException {
		_nextWriter.writeNumber(n);
	}

	@Override
	public void writeNumber(long n) throws IOException {
		_nextWriter.writeNumber(n);
	}

	@Override
	public void writeNumber(float n) throws IOException {
		_nextWriter.writeNumber(n);
	}

	@Override
	public void writeNumber(double n) throws IOException {
		_nextWriter.writeNumber(n);
	}

	@Override
	public void writeNumber(BigDecimal n) throws IOException {
		_nextWriter.writeNumber(n);
	}

	@Override
	public void writeFieldName(String name) throws IOException {
		_nextWriter.writeFieldName(name);
	}

	@Override
	public void writeString(String str) throws IOException {
		_nextWriter.writeString(str);
	}

	@Override
	public void writeStartArray() throws IOException {
		_nextWriter.writeStartArray();
	}

	@Override
	public void writeEndArray() throws IOException {
		_nextWriter.writeEndArray();
	}

	@Override
	public void writeStartObject() throws IOException {
		_nextWriter.writeStartObject();
	}

	@Override
	public void writeEndObject() throws IOException {
		_nextWriter.writeEndObject();
	}

	@Override
	public void flush() throws IOException {
		_nextWriter.flush();
	}

	@Override
	public void close() throws IOException {
		_nextWriter.close();
	}
	
	public JsonWriter getNextWriter() {
		return _nextWriter;
	}
}
