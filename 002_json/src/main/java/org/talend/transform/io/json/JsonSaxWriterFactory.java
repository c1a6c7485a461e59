/*
 * Builds a JsonSaxWriter for an Avro schema and a JAXP Result, accepting only ObjectResult or
 * StreamResult. The output target is taken from the Result in order of preference: byte stream,
 * file named by the system id, then Writer. Every failure surfaces as IOConfigException.
 */
package org.talend.transform.io.json;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

public class JsonSaxWriterFactory implements SaxWriterFactory {

    @Override
    public SaxWriter get(ElementIOConfig elemIOConfig, Schema schema, Result result) {
        // Rejects unsupported types, including null, before any stream or writer is looked up.
        checkResult(result);
        OutputStream outputStream = StreamResultUtils.getOutputStream(result);
        String systemId = result.getSystemId();
        // A byte stream takes precedence over a Writer. When there is neither, the system id is
        // read as a file URI and opened for writing. A malformed URI or a file that cannot be
        // opened is rethrown as IOConfigException.
        if (outputStream == null && systemId != null && StreamResultUtils.getWriter(result) == null) {
            try {
                outputStream = new FileOutputStream(new File(new URI(systemId)));
            } catch (FileNotFoundException | URISyntaxException e) {
                throw new IOConfigException(e);
            }
        }
        if (outputStream != null) {
            return new JsonSaxWriter(schema, outputStream);
        } else {
            Writer writer = StreamResultUtils.getWriter(result);
            // Reached only when there is no byte stream and no usable system id; without a Writer
            // either, no output target remains.
            if (writer != null) {
                return new JsonSaxWriter(schema, writer);
            } else {
                throw new IOConfigException(Messages.getMessage("Json.SaxWriter.UsupportedResult"));
            }
        }
   }

    private static void checkResult(Result result) throws IOConfigException {
        // A null result fails both instanceof checks, and its class is reported as null in the
        // message.
        if (!(result instanceof ObjectResult) && !(result instanceof StreamResult)) {
            throw new IOConfigException(
                    Messages.getMessage("Json.SaxWriter.UsupportedResultType",
                            result == null ? null : result.getClass()));
        }
    }
}
