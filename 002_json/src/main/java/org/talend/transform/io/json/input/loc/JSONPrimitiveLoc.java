/*
 * Wraps a scalar JSON value together with its source span; JSONTokenerLoc builds one for any
 * parsed value that is not already location-aware.
 */
package org.talend.transform.io.json.input.loc;

import org.talend.transform.io.json.input.JsonValueWrapper;
import org.talend.transform.io.json.org.json.JSONString;
import org.talend.transform.org.json.JSONObject;

public class JSONPrimitiveLoc implements JSONLoc, JsonValueWrapper, JSONString {
	private long[][] _loc;
	private final Object _value;

	public JSONPrimitiveLoc(Object value) {
		_value = value;
	}

	@Override
	public Object getValue() {
		return _value;
	}

	@Override
	public long[][] getLoc() {
		return _loc;
	}

	@Override
	public void setLoc(long[][] loc) {
		_loc = loc;
	}

	/**
	 * Gives the raw value's text, which JSONObjectLoc.nextKey uses as the member key.
	 */
	@Override
	public String toString() {
		return _value.toString();
	}

	/**
	 * Renders the wrapped value as JSON text through JSONObject.valueToString.
	 */
	@Override
	public String toJSONString() {
		return JSONObject.valueToString(_value);
	}
}
