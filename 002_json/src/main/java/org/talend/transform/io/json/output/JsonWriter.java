/*
 * Declares the token-level calls a JSON output sink accepts (scalars, field names, array and
 * object boundaries) plus flush and close; implementations emit text or wrap another JsonWriter.
 */
package org.talend.transform.io.json.output;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;

public interface JsonWriter extends Closeable {
	void writeNull() throws IOException;;

	void writeBoolean(boolean b) throws IOException;;

	void writeNumber(int n) throws IOException;;

	void writeNumber(long n) throws IOException;;

	void writeNumber(float n) throws IOException;;

	void writeNumber(double n) throws IOException;;

	void writeNumber(BigDecimal n) throws IOException;;

	void writeFieldName(String name) throws IOException;

	void writeString(String str) throws IOException;

	void writeStartArray() throws IOException;

	void writeEndArray() throws IOException;

	void writeStartObject() throws IOException;

	void writeEndObject() throws IOException;

	/**
	 * Row-boundary hook with an empty default; the newline-delimited writer overrides it to end
	 * each row.
	 */
	default void endOfRow() throws IOException {
	}

	void flush() throws IOException;

	@Override
	void close() throws IOException;
}
