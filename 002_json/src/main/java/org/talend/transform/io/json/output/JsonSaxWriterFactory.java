/*
 * Builds the JSON SAX writer for one output. getConfiguration copies the JSON settings of an
 * element's representation config into a JsonWriterConfig. getWriter takes that config back, opens
 * a character Writer on the given Result and wraps it in either a JsonSaxWriter or its
 * backward-compatible variant. The config passed to getWriter must be one produced by
 * getConfiguration, since getWriter casts it to JsonWriterConfig.
 */
package org.talend.transform.io.json.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.utils.StreamResultUtils;

public class JsonSaxWriterFactory implements SaxWriterFactory {
	/**
	 * Only ObjectResult and StreamResult are accepted; anything else, including null, raises
	 * IOConfigException with the offending class (or null) in the message.
	 */
	private static void checkResult(Result result) throws IOConfigException {
		if (result instanceof ObjectResult || result instanceof StreamResult)
			return;

		throw new IOConfigException(Messages.getMessage("Json.SaxWriter.UsupportedResultType",
				result == null ? null : result.getClass()));
	}

	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
		JsonRepConfig repConfig = elemIOConfig.getRepConfig();
		// Each writer option is copied one to one; the encoding chosen here is used later by
		// createWriter only when it has to wrap a byte stream.
		return new JsonWriterConfig() //
				.setBufferCapacity(repConfig.getWriterBufferCapacity()) //
				.setDisableArrayWrapping(repConfig.getWriterDisableArrayWrapping()) //
				.setForceArrayWrapping(repConfig.getWriterForceArrayWrapping()) //
				.setNewlineDelimitedJson(repConfig.getWriterNewlineDelimitedJson()) //
				.setPretty(repConfig.getWriterPrettyPrint()) //
				.setIndentCount(repConfig.getWriterIndentCount()) //
				.setWriterBackwardCompatible(repConfig.getWriterBackwardCompatible()) //
				.setEncoding(repConfig.getEncoding()) //
				.setOmitNullValues(repConfig.isWriterOmitNullValues()) //
				.setOmitEmptyValues(repConfig.isWriterOmitEmptyValues()) //
				.setOmitEmptyArrays(repConfig.isWriterOmitEmptyArrays()) //
				.setOmitEmptyObjects(repConfig.isWriterOmitEmptyObjects());
	}

	@Override
	public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
			Result result) {
		// Validating first makes an unsupported Result fail before any file is opened.
		checkResult(result);

		// Any RepConfiguration that did not come from getConfiguration fails here with
		// ClassCastException.
		JsonWriterConfig jsonConfig = (JsonWriterConfig) config;

		return createSaxWriter(createWriter(result, jsonConfig.getEncoding()), jsonConfig, schema);
	}

	/**
	 * Resolves the Result to a Writer in priority order: an existing Writer is used as is, and the
	 * encoding is then ignored; next an OutputStream; next a file named by the system id. With
	 * none of these it throws IOConfigException.
	 */
	private Writer createWriter(Result result, String encoding) {
		try {
			Writer writer = StreamResultUtils.getWriter(result);
			if (writer != null)
				return writer;

			OutputStream outputStream = StreamResultUtils.getOutputStream(result);
			String systemId = result.getSystemId();
			if (outputStream == null && systemId != null) {
				// The system id must parse as an absolute file URI, and FileOutputStream truncates
				// any existing file at that path.
				outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId))));
			}

			if (outputStream == null)
				throw new IOConfigException(Messages.getMessage("Json.SaxWriter.UsupportedResult"));

			return new OutputStreamWriter(outputStream, encoding);
		} catch (FileNotFoundException | URISyntaxException | UnsupportedEncodingException e) {
			// Checked file, URI and charset failures are rethrown as IOConfigException, so callers
			// handle a single exception type.
			throw new IOConfigException(e);
		}
	}

	private JsonSaxWriter createSaxWriter(Writer w, JsonWriterConfig jsonConfig, Schema schema) {
		// The backward-compatible flag alone picks the implementation; both receive the same
		// Writer, config and schema.
		if (jsonConfig.isWriterBackwardCompatible()) {
			return new JsonSaxWriterCompat(schema, w, jsonConfig);
		} else {
			return new JsonSaxWriter(schema, w, jsonConfig);
		}
	}
}
