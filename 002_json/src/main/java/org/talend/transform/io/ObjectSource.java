package org.talend.transform.io;

import javax.xml.transform.Source;

/**
 * A Source holding the input as an object, such as a Reader, an InputStream or bytes.
 */
public class ObjectSource implements Source {

    private final Object _object;

    private String _systemId;

    /**
     * The object is held as given, with no check of its type. The reader decides what it accepts.
     */
    public ObjectSource(Object object) {
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    @Override
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
