package org.talend.transform.io;

/**
 * The entry point of a representation plug-in: the host loads it by class name and creates the
 * factories it names.
 */
public interface RepSaxFactoryProvider {

    String getRepName();

    /**
     * A class name the host loads and instantiates to get the factory.
     */
    String getReaderFactoryClassName();

    String getWriterFactoryClassName();
}
