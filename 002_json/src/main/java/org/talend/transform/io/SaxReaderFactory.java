package org.talend.transform.io;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Creates the readers of a representation; the host finds it through the provider.
 */
public interface SaxReaderFactory {

    RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);

    /**
     * config is the configuration that getConfiguration built for the schema.
     */
    SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties);
}
