package org.talend.transform.io;

import javax.xml.transform.Result;

/**
 * A Result holding the output as an object, such as a Writer or an OutputStream.
 */
public class ObjectResult implements Result {

    private final Object _object;

    private String _systemId;

    /**
     * The object is held as given, unchecked. StreamResultUtils takes it only if it is a Writer or
     * an OutputStream.
     */
    public ObjectResult(Object object) {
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
