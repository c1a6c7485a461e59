package org.talend.transform.io.json;

import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.json.input.JsonSaxReaderFactory;
import org.talend.transform.io.json.output.JsonSaxWriterFactory;

/**
 * Json Sax Factories provider
 */
public class JsonSaxFactoryProvider implements RepSaxFactoryProvider {

    /**
     * Get the rep name
     *
     * @return the rep name
     */
    public String getRepName() {
        // The returned name identifies this representation; the two factory getters below return
        // class names rather than instances.
        return "Json";
    }

    /**
     * Json reader factory
     *
     * @return the Json reader factory class name
     */
    public String getReaderFactoryClassName() {
        // The fully qualified class name is returned, not an instance.
        return JsonSaxReaderFactory.class.getName();
    }

    /**
     * Json writer factory
     *
     * @return the Json writer factory class name
     */
    public String getWriterFactoryClassName() {
        return JsonSaxWriterFactory.class.getName();
    }

}
