/*
 * Passes every JSON event on to the next writer while counting container depth, so it can tell
 * when a second top-level value begins. At that moment, if the buffer writer is still buffering,
 * it writes '[' straight to the buffer writer's delegate and then drains the buffer, so the
 * bracket goes out ahead of the buffered output. Close writes the matching ']'. A single root
 * value is left unwrapped.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.math.BigDecimal;

public class JsonWriterDynamicArray extends JsonWriterFilter {

	private final InitBufferWriter _buffWriter;
	
	/**
	 * Number of open containers; 0 means the next event is, or starts, a top-level value.
	 */
	private int _depth;
	/**
	 * _rootWritten turns true once a top-level value or container has been completed.
	 * _wrapperArrayStarted keeps '[' to a single write and tells close whether to add ']'.
	 */
	private boolean _rootWritten;
	private boolean _wrapperArrayStarted;
	
	public JsonWriterDynamicArray(InitBufferWriter buffWriter, JsonWriter jsonWriter) {
		super(jsonWriter);
		_buffWriter = buffWriter;
	}

	@Override
	public void writeStartObject() throws IOException {
		preWrite();
		super.writeStartObject();
		// Raised only after the start is passed on, so preWrite still sees 0 for a top-level
		// container.
		_depth++;
	}

	@Override
	public void writeEndObject() throws IOException {
		super.writeEndObject();
		// Lowered before postWrite, so closing a top-level container marks the root as written.
		_depth--;		
		postWrite();
	}

	@Override
	public void writeStartArray() throws IOException {
		preWrite();
		super.writeStartArray();
		_depth++;
	}

	@Override
	public void writeEndArray() throws IOException {
		super.writeEndArray();
		_depth--;
		postWrite();
	}

	@Override
	public void writeNull() throws IOException {
		preWrite();
		super.writeNull();
		postWrite();		
	}

	@Override
	public void writeBoolean(boolean b) throws IOException {
		preWrite();
		super.writeBoolean(b);
		postWrite();
	}

	@Override
	public void writeNumber(int n) throws IOException {
		preWrite();
		super.writeNumber(n);
		postWrite();
	}

	@Override
	public void writeNumber(long n) throws IOException {
		preWrite();
		super.writeNumber(n);
		postWrite();
	}

	@Override
	public void writeNumber(float n) throws IOException {
		preWrite();
		super.writeNumber(n);
		postWrite();
	}

	@Override
	public void writeNumber(double n) throws IOException {
		preWrite();
		super.writeNumber(n);
		postWrite();
	}

	@Override
	public void writeNumber(BigDecimal n) throws IOException {
		preWrite();
		super.writeNumber(n);
		postWrite();
	}

	@Override
	public void writeString(String str) throws IOException {
		preWrite();
		super.writeString(str);
		postWrite();
	}

	@Override
	public void close() throws IOException {
		if (_wrapperArrayStarted) {
			_buffWriter.getDelegate().write(']');
		}
		super.close();
	}

	public boolean isBuffering() {
		return _buffWriter.isBuffering();
	}
	
	private void preWrite() throws IOException {
		// Example: {"a":1}{"b":2}. The first object leaves _depth at 0 with _rootWritten true. The
		// second writeStartObject then meets all four conditions, so '[' and the drained buffer go
		// out before the second object starts. If buffering has already stopped, no wrapper is
		// added.
		if (_depth == 0 && _rootWritten && !_wrapperArrayStarted && _buffWriter.isBuffering()) {
			_buffWriter.getDelegate().write('[');
			_buffWriter.drain();
			_wrapperArrayStarted = true;
		}
	}

	private void postWrite() {
		if (_depth == 0) {
			_rootWritten = true;
		}
	}
	
}
