/*
 * Builds reader configurations and readers for the JSON representation. getConfiguration turns the
 * element's JSON rep settings and an Avro schema into a JsonReaderConfig, holding a root model
 * built from the schema and a parse tree cache for it. getReader takes that config back and picks
 * the location-tracking reader when the config asks for it. getReader casts its argument, so the
 * config must be the one produced by getConfiguration.
 */
package org.talend.transform.io.json.input;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.cache.ParseTreeCacheFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.json.model.JsonModel;

public class JsonSaxReaderFactory implements SaxReaderFactory {

    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        // The rep config must be a JsonRepConfig, or the cast throws ClassCastException.
        JsonRepConfig repConfig = (JsonRepConfig) elemIOConfig.getRepConfig();
        JsonModel<?> model = new JsonModelBuilder().build(schema);
        JsonReaderConfig config = new JsonReaderConfig().setIsMatching(repConfig.getMatching())
                .setEncoding(repConfig.getEncoding()).setTrimInput(repConfig.isTrimInput()).setRootModel(model)
                .setParseTreeCache(createParseTreeCache(schema))
                .setRequiresLocationTracking(repConfig.getReaderRequiresLocationTracking());
        return config;
    }

    /**
     * Protected hook, so a subclass can supply a different cache for the schema.
     */
    protected ParseTreeCache createParseTreeCache(Schema schema) {
        ParseTreeCacheFactory factory = new ParseTreeCacheFactory();
        return factory.createCache(schema);
    }

    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        JsonReaderConfig readerConfig = (JsonReaderConfig) config;
        // The location-tracking variant is chosen only when the config requires it; otherwise the
        // plain reader reports iterator positions.
        JsonSaxReader jsonSaxReader = readerConfig.isRequiresLocationTracking() ? new JsonSaxReaderLoc(readerConfig)
                : new JsonSaxReader(readerConfig);
        // Every reader gets the same namespace URI and prefix for the elements it produces.
        return jsonSaxReader.setXmlNamespace("urn:valtano:rep:json").setXmlNamespacePrefix("JSON");
    }

}
