package org.talend.transform.io.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parsed expressions of one schema, keyed by their text, so that each is parsed once.
 */
public class ParseTreeCache {

    /**
     * A concurrent map, so readers may share one cache, though two threads may both parse the same
     * text.
     */
    private final Map<String, Object> _trees = new ConcurrentHashMap<>();

    public Object get(String exprText) {
        return _trees.get(exprText);
    }

    /**
     * A later put for the same text replaces the earlier tree.
     */
    public void put(String exprText, Object parseTree) {
        _trees.put(exprText, parseTree);
    }
}
