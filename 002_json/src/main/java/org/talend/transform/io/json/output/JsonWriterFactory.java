package org.talend.transform.io.json.output;

import java.io.Writer;

public class JsonWriterFactory {
	public static JsonWriter create(Writer writer) {
		return create(writer, new JsonWriterConfig());
	}

	/**
	 * Builds the chain from the inside out: base writer, then optional omit filter, then array
	 * wrapping.
	 */
	public static JsonWriter create(Writer writer, JsonWriterConfig config) {
		JsonWriter jw = null;
		if (config.isNewlineDelimitedJson()) {
			jw = new JsonWriterNewline(writer);
		} else {
			// buffer used for dynamic array writing
			if (config.isDynamicArrayWrapping()) {
				// The buffer must wrap the raw Writer so JsonWriterDynamicArray can later write
				// '[' ahead of buffered output.
				writer = new InitBufferWriter(writer, config.getBufferCapacity());
			}

			if ((config.isPretty()) && (config.getIndentCount() >= 0)) {
				jw = new JsonWriterPretty(writer, config.getIndentCount());
			} else {
				jw = new JsonWriterRaw(writer);
			}
		}

		if (config.hasOmitOption()) {
			jw = new JsonWriterOmit(jw, config);
		}

		// For newline delimited JSON (JSON lines) no need to use any array
		// wrapping (either dynamic or static)
		if (config.isNewlineDelimitedJson()) {
			return jw;
		}

		if (config.isForceArrayWrapping()) {
			return new JsonWriterStaticArray(jw);
		}

		if (config.isDynamicArrayWrapping()) {
			// The cast holds because this branch runs under the same condition that wrapped writer
			// above.
			return new JsonWriterDynamicArray((InitBufferWriter) writer, jw);
		}

		return jw;
	}
}
