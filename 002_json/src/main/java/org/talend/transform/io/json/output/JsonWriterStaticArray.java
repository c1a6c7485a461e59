/*
 * Wraps all output in one array. The first value or container start forwards an extra array start
 * to the next writer, and close forwards the matching end before closing. Field names and
 * container ends pass straight through, and commas between top-level values are left to the next
 * writer. If nothing was written, no brackets appear.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.math.BigDecimal;

public class JsonWriterStaticArray extends JsonWriterFilter {

	/**
	 * Set by the first write; close also reads it to decide whether an array was opened.
	 */
	private boolean _wrapperArrayStarted = false;
	
	public JsonWriterStaticArray(JsonWriter nextWriter) {
		super(nextWriter);
	}

	

	@Override
	public void writeStartArray() throws IOException {
		preWrite();		
		super.writeStartArray();
	}

	@Override
	public void writeStartObject() throws IOException {
		preWrite();
		super.writeStartObject();
	}

	@Override
	public void writeNull() throws IOException {
		preWrite();
		super.writeNull();
	}

	@Override
	public void writeBoolean(boolean b) throws IOException {
		preWrite();
		super.writeBoolean(b);	
	}

	@Override
	public void writeNumber(int n) throws IOException {
		preWrite();
		super.writeNumber(n);
	}

	@Override
	public void writeNumber(long n) throws IOException {
		preWrite();
		super.writeNumber(n);
	}

	@Override
	public void writeNumber(float n) throws IOException {
		preWrite();
		super.writeNumber(n);
	}

	@Override
	public void writeNumber(double n) throws IOException {
		preWrite();
		super.writeNumber(n);		
	}


	@Override
	public void writeNumber(BigDecimal n) throws IOException {
		preWrite();
		super.writeNumber(n);
	}
	
	@Override
	public void writeString(String str) throws IOException {
		preWrite();
		super.writeString(str);
	}
	
	private void preWrite() throws IOException {
		if (!_wrapperArrayStarted) {
			// Only the first write reaches this line; two objects written in turn come out as
			// [{…},{…}].
			super.writeStartArray();
			_wrapperArrayStarted = true;
		}		
	}
	
	@Override
	public void close() throws IOException {
		// if no data has been written at all, no array will be written out!
		if (_wrapperArrayStarted) {
			super.writeEndArray();
		}
		super.close();
	}

}
