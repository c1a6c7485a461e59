package org.talend.transform.io;

import java.io.Serializable;

/**
 * The settings a representation's factory builds for its readers or writers.
 */
public interface RepConfiguration extends Serializable {
}
