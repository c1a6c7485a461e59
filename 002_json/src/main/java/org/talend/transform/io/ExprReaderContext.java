package org.talend.transform.io;

import java.util.Map;

import org.talend.transform.io.cache.ParseTreeCache;

/**
 * What a reader gives the expressions it evaluates: the operand values read so far, keyed by
 * avroloc, and the cache of parsed expressions.
 */
public interface ExprReaderContext {

    /**
     * Keyed by avroloc. A missing or null value makes a bare avroloc test false.
     */
    Map<String, Object> getOperandValues();

    ParseTreeCache getParseTreeCache();
}
