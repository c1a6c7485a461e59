/*
 * Builds a JsonSaxReader for the given Avro schema, bound to the JSON XML namespace and prefix;
 * the element I/O config is not used.
 */
package org.talend.transform.io.json;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;

public class JsonSaxReaderFactory implements SaxReaderFactory {

	@Override
	public SaxReader get(ElementIOConfig elemIOConfig, Schema avroSchema) {
		return new JsonSaxReader(avroSchema)
            .setXmlNamespace("urn:valtano:rep:json")
            .setXmlNamespacePrefix("JSON");
	}

}
