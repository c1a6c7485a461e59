/*
 * A JSON array parsed through JSONTokenerLoc that also holds the source span that
 * JSONTokenerLoc.nextValue records for it.
 */
package org.talend.transform.io.json.input.loc;

import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONException;

public class JSONArrayLoc extends JSONArray implements JSONLoc {
	private long[][] _loc;

	public JSONArrayLoc(JSONTokenerLoc x) throws JSONException {
		super(x);
	}

	@Override
	public long[][] getLoc() {
		return _loc;
	}

	@Override
	public void setLoc(long[][] loc) {
		_loc = loc;

	}

}
