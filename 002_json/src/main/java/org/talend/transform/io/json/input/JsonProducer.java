package org.talend.transform.io.json.input;

/**
 * Defines json event handlers.
 * Order of events is
 *
 * produceStart(name)
 *      [start event coming from json node with local part of name]
 *      or
 * produceStartNull(name)
 *      [start of null xml element]
 *  produceValue(name, value)
 *      [value associated with a previous start event]
 * produceEnd(name)
 *      [end of a previous start event]
 *
 */
public interface JsonProducer {

    /**
     * Occurs when a null tag is seen.
     *
     * @param name
     */
    void produceStartNull(String name);

    /**
     * The flag tells whether the null element is an array.
     */
    void produceStartNull(String name, boolean isArray);

    /**
     * Occurs when a new json element is seen.
     *
     * @param name
     */
    void produceStart(String name);

    /**
     * The flag tells whether the element opens an array, so consumers can tell arrays from single
     * elements with the same name.
     */
    void produceStart(String name, boolean isArray);

    /**
     * Occurs when an end xml element mark is seen.
     * @param name
     */
    void produceEnd(String name);

    /**
     * Occurs when a non null (string) tag is seen.
     * @param name
     * @param value
     */
    void produceValue(String name, Object value);
}
