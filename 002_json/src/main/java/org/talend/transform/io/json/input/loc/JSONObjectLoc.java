/*
 * A JSON object that records its own source span and, for each member key, the wrapped key token
 * with that key's span.
 */
package org.talend.transform.io.json.input.loc;

import java.util.HashMap;
import java.util.Map;

import org.talend.transform.org.json.JSONException;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;

public class JSONObjectLoc extends JSONObject implements JSONLoc {
    private long[][] _loc;
    private Map<String, JSONPrimitiveLoc> _keyLocs;

    public JSONObjectLoc(JSONTokenerLoc x) throws JSONException {
        super(x);
    }

    /**
     * The tokener's nextValue must yield a JSONPrimitiveLoc, or the cast fails. The map is created
     * on first use, and a repeated key replaces the location stored earlier.
     */
    public String nextKey(JSONTokener x) {
        JSONPrimitiveLoc l = (JSONPrimitiveLoc) x.nextValue();
        String key = l.toString();
        if (_keyLocs == null) {
            _keyLocs = new HashMap<>();
        }
        _keyLocs.put(key, l);
        return key;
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
     * Returns null for a key that was never read. At least one nextKey call must come first,
     * because the map is created lazily.
     */
    public JSONPrimitiveLoc getKeyLoc(String key) {
        return _keyLocs.get(key);
    }

}
