package org.talend.transform.io;

/**
 * A reader or writer that behaves differently when the host runs it in its DSQL runtime.
 */
public interface DsqlSaxIO {

    /**
     * Tells this reader or writer whether the host runs it in its DSQL runtime.
     */
    void setUsedWithDsqlRuntime(boolean used);

    boolean isUsedWithDsqlRuntime();
}
