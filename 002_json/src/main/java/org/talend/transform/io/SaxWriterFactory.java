package org.talend.transform.io;

import java.util.Map;

import javax.xml.transform.Result;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Creates the writers of a representation; the host finds it through the provider.
 */
public interface SaxWriterFactory {

    RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);

    /**
     * The result holds the output, such as a StreamResult or an ObjectResult that
     * StreamResultUtils reads.
     */
    SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties, Result result);
}
