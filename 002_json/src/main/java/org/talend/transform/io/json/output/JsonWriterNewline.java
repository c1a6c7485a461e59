/*
 * Writes JSON Lines: each row ends with a newline, and the separator flag is cleared, so rows are
 * not comma-joined.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.Writer;

public class JsonWriterNewline extends JsonWriterRaw {
	public JsonWriterNewline(Writer writer) {
		super(writer);
	}

	@Override
	public void endOfRow() throws IOException {
		super.endOfRow();
		getWriter().write('\n');
		setSeparatorNeeded(false);
	}
}
